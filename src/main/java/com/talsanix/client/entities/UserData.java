package com.talsanix.client.entities;

import java.util.Map;

/**
 * User data entries added to the user info sent to the server (see PlatformUtils.getUserInfo).
 */
public class UserData {

    private final Map<String, String> data;

    public UserData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
