/*
 * Holds one immutable snapshot of server-side SDK settings, which SdkConfigController reads after
 * setConfig. Every field is a boxed type and may be null; the controller replaces a null with its
 * own default, or treats it as "disabled" for the enabled flag. The constructor's parameter order
 * differs from the field order: the enabled flag and expiration time come before the two interval
 * values and the attempt limit. The map and list are stored as given, so the getters return the
 * same instances that were passed in.
 */
package com.talsanix.core;

import java.util.List;
import java.util.Map;

public final class SdkConfig {
    /**
     * Only the keys are checked, by isCountryDisabled through containsKey. The values are not read
     * there.
     */
    private final Map<String, String> disabledCountries;

    /**
     * Version patterns that SdkConfigController.isSdkDisabled compares with the running version
     * character by character.
     */
    private final List<String> disabledSdkVersions;

    /**
     * A value in hours. When it is null, isActivationCallDue uses 12.
     */
    private final Integer minHoursBetweenPlacerActivationCalls;

    /**
     * A value in hours. When it is null, isMonitorReportDue uses 4.
     */
    private final Integer minHoursBetweenMonitorReportAttempts;

    /**
     * When this is null, hasReachedMaxJobAttempts uses a limit of 5.
     */
    private final Integer maxJobScheduleAttempts;

    /**
     * A null here is treated the same as false, which means the SDK is disabled.
     */
    private final Boolean isSdkEnabled;

    private final Long utcExpirationTime;

    public SdkConfig(Map<String, String> disabledCountries, List<String> disabledSdkVersions, Boolean isSdkEnabled,
                     Long utcExpirationTime, Integer minHoursBetweenMonitorReportAttempts,
                     Integer minHoursBetweenPlacerActivationCalls, Integer maxJobScheduleAttempts) {
        this.disabledCountries = disabledCountries;
        this.disabledSdkVersions = disabledSdkVersions;
        this.isSdkEnabled = isSdkEnabled;
        this.utcExpirationTime = utcExpirationTime;

        this.minHoursBetweenMonitorReportAttempts = minHoursBetweenMonitorReportAttempts;
        this.minHoursBetweenPlacerActivationCalls = minHoursBetweenPlacerActivationCalls;
        this.maxJobScheduleAttempts = maxJobScheduleAttempts;
    }

    public Map<String, String> getDisabledCountries() {
        return disabledCountries;
    }

    public List<String> getDisabledSdkVersions() {
        return disabledSdkVersions;
    }

    public Integer getMaxJobScheduleAttempts() {
        return maxJobScheduleAttempts;
    }

    public Integer getMinHoursBetweenMonitorReportAttempts() {
        return minHoursBetweenMonitorReportAttempts;
    }

    public Integer getMinHoursBetweenPlacerActivationCalls() {
        return minHoursBetweenPlacerActivationCalls;
    }

    public Long getUtcExpirationTime() {
        return utcExpirationTime;
    }

    public Boolean getSdkEnabled() {
        return isSdkEnabled;
    }

    @Override
    public String toString() {
        return "SdkConfig{" +
                "disabledCountries=" + disabledCountries +
                ", disabledSdkVersions=" + disabledSdkVersions +
                ", isSdkEnabled=" + isSdkEnabled +
                ", utcExpirationTime=" + utcExpirationTime +
                ", minHoursBetweenMonitorReportAttempts=" + minHoursBetweenMonitorReportAttempts +
                ", minHoursBetweenPlacerActivationCalls=" + minHoursBetweenPlacerActivationCalls +
                ", maxJobScheduleAttempts=" + maxJobScheduleAttempts +
                '}';
    }
}
