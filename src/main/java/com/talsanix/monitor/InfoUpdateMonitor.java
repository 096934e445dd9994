package com.talsanix.monitor;

import android.content.Context;
import android.content.Intent;

import com.talsanix.client.PlatformUtils;
import com.talsanix.client.entities.MonitorType;
import com.talsanix.client.entities.UserData;
import com.talsanix.core.SdkProcess;
import com.talsanix.core.dao.UserDao;

import org.json.JSONObject;

/**
 * The user id and user info the host app set, as stored by the receiver.
 */
public class InfoUpdateMonitor extends Monitor {

    @Override
    public MonitorType getMonitorType() {
        return MonitorType.InfoUpdate;
    }

    @Override
    public JSONObject getValue(Context context, Intent intent) {
        UserDao userDao = new UserDao(context, SdkProcess.PLACER);
        JSONObject userInfo = PlatformUtils.getUserInfo(context, userDao.getUserId(), new UserData(userDao.getUserInfo()));
        return userInfo.length() > 0 ? userInfo : null;
    }
}
