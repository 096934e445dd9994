/*
 * Lists three SDK states, each paired with a lowercase string that fromValue maps back to the
 * constant.
 */
package com.talsanix.client.entities;

public enum SdkState {
    ACTIVE("active"), DEACTIVATED("deactivated"), PAUSED("paused");
    
    private String value;
    
    SdkState(String value) {
        this.value = value;
    }
    
    /**
     * Matching is exact and case-sensitive. Unknown text gives null, and a null argument throws
     * NullPointerException from the string switch.
     */
    public static SdkState fromValue(String v) {
        switch (v) {
            case ("active"): return ACTIVE;
            case ("deactivated"): return DEACTIVATED;
            case ("paused"): return PAUSED;
            default: return null;
        }
    }

    public String getValue() {
        return value;
    }
}
