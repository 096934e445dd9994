/*
 * Stores the user ID under "user_id" and a string-to-string user info map under "user_info" in the
 * SdkPreferences instance for storageType. The map is kept as a JSON object string:
 * toUserInfoString builds it and parseUserInfoString reads it back. setUserInfo reads the stored
 * string, merges the new entries into it with mergeUserInfo and writes the result back. Repeated
 * calls therefore add keys instead of replacing the whole map.
 */
package com.talsanix.core.dao;

import android.content.Context;

import com.talsanix.client.PlacerLogger;
import com.talsanix.client.StringUtils;
import com.talsanix.core.SdkPreferences;
import com.talsanix.core.SdkProcess;
import com.talsanix.support.AndroidProcessInfoProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDao extends BaseDao {

    public UserDao(Context context, SdkProcess storageType) {
        super(context, storageType);
    }

    /**
     * Returns null, meaning nothing is written, when newValues is empty. Example: stored
     * {"a":"1","b":"2"} merged with {"b":"3","c":null} gives {"a":"1","b":"3"}. A new value wins
     * for its key, and null keys or values are skipped rather than deleting anything.
     */
    private String mergeUserInfo(String existingUserInfo, Map<String, String> newValues) {
        if (newValues.entrySet().isEmpty()) {
            PlacerLogger.w("PersistentData: updateUserInfoStringWithValuesFromMap: newMapValues is empty");
            return null;
        }
        Map<String, String> existingUserInfoMap;
        if (StringUtils.isBlank(existingUserInfo)) {
            existingUserInfoMap = new HashMap<>();
        } else {
            existingUserInfoMap = parseUserInfoString(existingUserInfo);
        }
        // Unparseable stored info is replaced by an empty map, so the result holds only the new
        // entries and the old content is overwritten on write.
        if (existingUserInfoMap == null) {
            // theoretically possible (though unlikely), if user info value was corrupted.
            PlacerLogger.i("PersistentData: updateUserInfoStringWithValuesFromMap: currentMap is null");
            existingUserInfoMap = new HashMap<>();
        }
        for (Map.Entry<String, String> newMapValueEntry : newValues.entrySet()) {
            String key = newMapValueEntry.getKey();
            if (key == null) {
                PlacerLogger.w("PersistentData: updateUserInfoStringWithValuesFromMap: newMapValues contained null key");
                continue;
            }
            String value = newMapValueEntry.getValue();
            if (value == null) {
                PlacerLogger.w("PersistentData: updateUserInfoStringWithValuesFromMap: newMapValues contained null value");
                continue;
            }
            existingUserInfoMap.put(key, value);
        }
        return UserDao.toUserInfoString(existingUserInfoMap);
    }

    public static String toUserInfoString(Map<String, String> map) {
        // The map becomes a JSON object, the same format parseUserInfoString reads back.
        JSONObject jsonObject = new JSONObject(map);
        return jsonObject.toString();
    }

    /**
     * Returns null when the string does not parse as a JSON object. A key whose value getString
     * rejects is logged and left out, so the remaining keys still load.
     */
    public static Map<String, String> parseUserInfoString(String userInfoString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(userInfoString);
        } catch (JSONException e) {
            PlacerLogger.w("UserDao: convertUserInfoStringToMap: failed to create JSONObject - " + e.getMessage());
            return null;
        }
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                String value = jsonObject.getString(key);
                map.put(key, value);
            } catch (JSONException e) {
                PlacerLogger.w("UserDao: convertUserInfoStringToMap: failed to fetch value for key - " + key + ". exception - " + e.getMessage());
            }
        }
        return map;
    }

    @SuppressWarnings("ConstantConditions")
    public String getUserId() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("UserDao: getUserId: processInfoProvider is null");
            return null;
        }
        String userId = SdkPreferences.getInstance(context, storageType, processInfoProvider).getString("user_id");
        PlacerLogger.i("UserDao: getUserId: " + userId);
        return userId;
    }

    public Map<String, String> getUserInfo() {
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("UserDao: getUserInfo: processInfoProvider is null");
            return null;
        }
        // Returns null when nothing is stored, and also when the stored text does not parse as a
        // JSON object.
        String userInfoString = SdkPreferences.getInstance(context, storageType, processInfoProvider).getString("user_info");
        if (StringUtils.isBlank(userInfoString)) {
            return null;
        }
        return UserDao.parseUserInfoString(userInfoString);
    }

    public void setUserId(String userId) {
        PlacerLogger.i("UserDao: setUserId:" + userId);
        // A blank ID is ignored, so this method cannot clear a stored ID.
        if (StringUtils.isBlank(userId)) {
            PlacerLogger.i("UserDao: setUserId: userId is empty, ignore");
            return;
        }
        PlacerLogger.i("UserDao: setUserId:" + userId);

        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("UserDao: setUserId: processInfoProvider is null");
            return;
        }
        SdkPreferences.getInstance(context, storageType, processInfoProvider).putString("user_id", userId);
    }

    public void setUserInfo(Map<String, String> userInfoMap) {
        // Null or empty maps are ignored, so this method never removes stored entries.
        if (userInfoMap == null || userInfoMap.isEmpty()) {
            PlacerLogger.i("UserDao: setUserInfo: userInfo is empty, ignore");
            return;
        }
        PlacerLogger.i("UserDao: setUserInfo:" + userInfoMap);
        AndroidProcessInfoProvider processInfoProvider = AndroidProcessInfoProvider.newInstance(context);
        if (processInfoProvider == null) {
            PlacerLogger.e("UserDao: setUserInfo: processInfoProvider is null");
            return;
        }
        SdkPreferences sdkPreferences = SdkPreferences.getInstance(context, storageType, processInfoProvider);
        // A read-merge-write on one SdkPreferences instance; a missing or blank stored string is
        // treated by mergeUserInfo as an empty map.
        String userInfo = mergeUserInfo(sdkPreferences.getString("user_info"), userInfoMap);
        if (userInfo != null) {
            sdkPreferences.putString("user_info", userInfo);
        }
    }
}
