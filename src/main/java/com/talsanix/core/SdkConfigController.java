/*
 * Keeps a single process-wide SdkConfig, set through setConfig, and answers policy questions from
 * it: job attempt limits, monitor report and activation intervals, country blocking and version
 * disabling. Each check has its own fallback when the config, or one of its fields, is missing.
 * With no config, the SDK is treated as enabled, no job limit or monitor report is due, activation
 * uses a 12-hour interval, and country checks use the built-in DefaultDisabledCountries map.
 */
package com.talsanix.core;

import com.talsanix.client.PlacerLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class SdkConfigController {

    /**
     * The instance is volatile so that the unsynchronized fast-path read in getInstance sees a
     * fully constructed object.
     */
    private static volatile SdkConfigController instance;

    /**
     * Null until setConfig is called. Each query method below handles the null case separately.
     */
    private SdkConfig config = null;

    private SdkConfigController() {}

    /**
     * Uses double-checked locking: the lock is taken only while no instance exists, and the second
     * null check keeps two racing threads from creating two instances.
     */
    public static SdkConfigController getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (SdkConfigController.class) {
            if (instance == null) {
                instance = new SdkConfigController();
            }

            return instance;
        }
    }

    public void setConfig(SdkConfig config) {
        this.config = config;
    }

    public boolean hasReachedMaxJobAttempts(int attemptCount) {
        if (config == null) {
            // With no config, no attempt count is ever treated as too many.
            return false;
        }

        final int maxJobAttempts = config.getMaxJobScheduleAttempts() == null ?
            5 :
            config.getMaxJobScheduleAttempts();

        // The limit counts as reached when the count equals it. For example, with the default of
        // 5, attempt 5 returns true and attempt 4 returns false.
        return attemptCount >= maxJobAttempts;
    }

    public boolean isMonitorReportDue(long lastCallUtcTime) {
        if (config == null) {
            // With no config, a report is never due. isActivationCallDue, by contrast, falls back
            // to a default.
            return false;
        }

        final int minHoursBetweenReportAttempts = config.getMinHoursBetweenMonitorReportAttempts() == null ?
            4 :
            config.getMinHoursBetweenMonitorReportAttempts();

        // The default of 4 hours is 14,400,000 ms. A report last attempted 3 hours ago is not yet
        // due.
        return System.currentTimeMillis() - lastCallUtcTime >=
            TimeUnit.HOURS.toMillis(minHoursBetweenReportAttempts);
    }

    public boolean isCountryDisabled(String isoCode) {
        // The built-in map is used only when there is no config at all. A config whose country map
        // is null disables no country.
        Map<String, String> countries = config == null ?
            DefaultDisabledCountries.defaultDisabledCountries :
            config.getDisabledCountries();

        // Lookup is an exact, case-sensitive key match, so "de" does not match "DE".
        return countries != null && countries.containsKey(isoCode);
    }

    /** @return true if config was already set, false otherwise. */
    public boolean hasConfig() {
        return config != null;
    }

    public boolean isActivationCallDue(long lastCallUtcTime) {
        // This falls back to 12 hours both when there is no config and when the field is null. For
        // example, a call made 13 hours ago, which is more than 43,200,000 ms, is due.
        final int minHoursBetweenActivationCalls = config == null || config.getMinHoursBetweenPlacerActivationCalls() == null ?
            12 :
            config.getMinHoursBetweenPlacerActivationCalls();

        return System.currentTimeMillis() - lastCallUtcTime >=
            TimeUnit.HOURS.toMillis(minHoursBetweenActivationCalls);
    }

    public boolean isSdkDisabled(String sdkVersion) {
        // Without a config the SDK is treated as enabled
        if (config == null) {
            return false;
        }

        // A missing or false isSdkEnabled value disables the SDK
        if (config.getSdkEnabled() == null || !config.getSdkEnabled()) {
            PlacerLogger.d("SdkConfigController: isSdkDisabled: SDK config value for isSdkEnabled = false");
            return true;
        }

        // With no version list, only the enabled flag can disable the SDK.
        if (config.getDisabledSdkVersions() == null) {
            return false;
        }

        // Each entry is compared with sdkVersion position by position. Positions holding '.' or
        // '*' in the entry are skipped, and every other character must equal the character at the
        // same index in sdkVersion.
        for (String disabledSdkVersion : config.getDisabledSdkVersions()) {
            char[] disabledSdkVersions = disabledSdkVersion.toCharArray();
            char[] currentSdkVersion = sdkVersion.toCharArray();
            boolean isVersionMatched = false;

            for (int i = 0; i < disabledSdkVersions.length; i++) {
                boolean isSeparator = disabledSdkVersions[i] == '.' | disabledSdkVersions[i] == '*';
                if (isSeparator) {
                    continue;
                }

                isVersionMatched = i < currentSdkVersion.length && disabledSdkVersions[i] == currentSdkVersion[i];
                if (!isVersionMatched) {
                    break;
                }
            }

            // An entry made only of separators, or an empty entry, leaves the result false and so
            // never matches.
            if (isVersionMatched) {
                return true;
            }
        }

        return false;
    }

    // Countries that are disabled while no config has been set
    interface DefaultDisabledCountries {
        @SuppressWarnings({"rawtypes", "unchecked"})
        Map<String, String> defaultDisabledCountries = ((Supplier<Map>) SdkConfigController.DefaultDisabledCountries::createDefaultDisabledCountries).get();

        @SuppressWarnings({"rawtypes", "unchecked"})
        static Map createDefaultDisabledCountries() {
            Map<String, String> result = new HashMap<>(34);
            result.put("AT", "DisabledCountriesDefaultConfigurationValue");
            result.put("BE", "DisabledCountriesDefaultConfigurationValue");
            result.put("BG", "DisabledCountriesDefaultConfigurationValue");
            result.put("HR", "DisabledCountriesDefaultConfigurationValue");
            result.put("CY", "DisabledCountriesDefaultConfigurationValue");
            result.put("CZ", "DisabledCountriesDefaultConfigurationValue");
            result.put("DK", "DisabledCountriesDefaultConfigurationValue");
            result.put("EE", "DisabledCountriesDefaultConfigurationValue");
            result.put("FI", "DisabledCountriesDefaultConfigurationValue");
            result.put("FR", "DisabledCountriesDefaultConfigurationValue");
            result.put("DE", "DisabledCountriesDefaultConfigurationValue");
            result.put("GR", "DisabledCountriesDefaultConfigurationValue");
            result.put("HU", "DisabledCountriesDefaultConfigurationValue");
            result.put("IE", "DisabledCountriesDefaultConfigurationValue");
            result.put("IT", "DisabledCountriesDefaultConfigurationValue");
            result.put("LV", "DisabledCountriesDefaultConfigurationValue");
            result.put("LT", "DisabledCountriesDefaultConfigurationValue");
            result.put("LU", "DisabledCountriesDefaultConfigurationValue");
            result.put("MT", "DisabledCountriesDefaultConfigurationValue");
            result.put("NL", "DisabledCountriesDefaultConfigurationValue");
            result.put("PL", "DisabledCountriesDefaultConfigurationValue");
            result.put("PT", "DisabledCountriesDefaultConfigurationValue");
            result.put("RO", "DisabledCountriesDefaultConfigurationValue");
            result.put("SK", "DisabledCountriesDefaultConfigurationValue");
            result.put("SI", "DisabledCountriesDefaultConfigurationValue");
            result.put("ES", "DisabledCountriesDefaultConfigurationValue");
            result.put("SE", "DisabledCountriesDefaultConfigurationValue");
            result.put("GB", "DisabledCountriesDefaultConfigurationValue");
            result.put("IS", "DisabledCountriesDefaultConfigurationValue");
            result.put("LI", "DisabledCountriesDefaultConfigurationValue");
            result.put("NO", "DisabledCountriesDefaultConfigurationValue");
            result.put("GP", "DisabledCountriesDefaultConfigurationValue");
            result.put("GF", "DisabledCountriesDefaultConfigurationValue");
            result.put("MQ", "DisabledCountriesDefaultConfigurationValue");
            result.put("YT", "DisabledCountriesDefaultConfigurationValue");

            return result;
        }
    }
}
