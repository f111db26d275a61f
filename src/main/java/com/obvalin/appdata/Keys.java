package com.obvalin.appdata;

public interface Keys {

    /**
     * User settings kept by {@link AppManager#getSetting} / {@link AppManager#saveSetting}, each
     * with the value it reads as until it is first saved.
     */
    enum Setting {
        NOTIFICATIONS(true),
        REPEAT_NOTIFICATIONS(false),
        TRAFFIC_ON_MAP(false),
        POWER_SAVING(false);

        public final boolean defaultValue;

        Setting(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        String getKey() {
            return "setting_" + name().toLowerCase(java.util.Locale.ENGLISH);
        }
    }
}
