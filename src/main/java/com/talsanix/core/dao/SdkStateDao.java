/*
 * Persists the SdkState under "sdk_state" as the string from getValue and decodes it back with
 * SdkState.fromValue. getState returns null, with a log, in any of three cases: no process info
 * provider, a blank stored value, or a value fromValue does not map to a state. Callers cannot
 * tell these cases apart from the result.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.StringUtils;
import com.talsanix.client.entities.SdkState;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.support.AndroidProcessInfoProvider;

public class SdkStateDao extends BaseDao {

    public SdkStateDao(Context context, SdkProcess storageType) {
        super(context, storageType);
    }

    @SuppressWarnings("ConstantConditions")
    public SdkState getState() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("SdkStateDao: getState: processInfoProvider is null");
            return null;
        }
        String stateValue = SdkPreferences.getInstance(context, storageType, processInfoProvider).getString("sdk_state");
        // Missing and blank values are treated alike.
        if (StringUtils.isBlank(stateValue)) {
            PlacerLogger.w("SdkStateDao: getState: No SdkState was found");
            return null;
        }
        SdkState state = SdkState.fromValue(stateValue);
        if (state == null) {
            PlacerLogger.e("SdkStateDao: getState: Invalid SdkState was found locally: " + stateValue);
            return null;
        }
        return state;
    }

    @SuppressWarnings("ConstantConditions")
    public void setState(SdkState state) {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("SdkStateDao: setState: processInfoProvider is null");
            return;
        }
        // state must be non-null, since getValue is called on it; a null throws
        // NullPointerException here rather than clearing the stored value.
        SdkPreferences.getInstance(context, storageType, processInfoProvider).putString("sdk_state", state.getValue());
    }
}
