// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): settings passed to HippoConfig.initHippoConfig.
package com.sydedex;

public class HippoConfigAttributes {

    private final String appType;
    private final String resellerToken;
    private final String referenceId;
    private final CaptureUserData captureUserData;
    private final String environment;
    private final String provider;
    private final boolean unreadCount;
    private final String deviceToken;
    private final HippoColorConfig colorConfig;
    private final boolean showLog;
    private final AdditionalInfo additionalInfo;

    private HippoConfigAttributes(Builder builder) {
        this.appType = builder.appType;
        this.resellerToken = builder.resellerToken;
        this.referenceId = builder.referenceId;
        this.captureUserData = builder.captureUserData;
        this.environment = builder.environment;
        this.provider = builder.provider;
        this.unreadCount = builder.unreadCount;
        this.deviceToken = builder.deviceToken;
        this.colorConfig = builder.colorConfig;
        this.showLog = builder.showLog;
        this.additionalInfo = builder.additionalInfo;
    }

    public static class Builder {
        private String appType;
        private String resellerToken;
        private String referenceId;
        private CaptureUserData captureUserData;
        private String environment;
        private String provider;
        private boolean unreadCount;
        private String deviceToken;
        private HippoColorConfig colorConfig;
        private boolean showLog;
        private AdditionalInfo additionalInfo;

        public Builder setAppType(String appType) {
            this.appType = appType;
            return this;
        }

        public Builder setResellerToken(String resellerToken) {
            this.resellerToken = resellerToken;
            return this;
        }

        public Builder setReferenceId(long referenceId) {
            this.referenceId = String.valueOf(referenceId);
            return this;
        }

        public Builder setReferenceId(String referenceId) {
            this.referenceId = referenceId;
            return this;
        }

        public Builder setCaptureUserData(CaptureUserData captureUserData) {
            this.captureUserData = captureUserData;
            return this;
        }

        public Builder setEnvironment(String environment) {
            this.environment = environment;
            return this;
        }

        public Builder setProvider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder setUnreadCount(boolean unreadCount) {
            this.unreadCount = unreadCount;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            this.deviceToken = deviceToken;
            return this;
        }

        public Builder setColorConfig(HippoColorConfig colorConfig) {
            this.colorConfig = colorConfig;
            return this;
        }

        public Builder setShowLog(boolean showLog) {
            this.showLog = showLog;
            return this;
        }

        public Builder setAdditionalInfo(AdditionalInfo additionalInfo) {
            this.additionalInfo = additionalInfo;
            return this;
        }

        public HippoConfigAttributes build() {
            return new HippoConfigAttributes(this);
        }
    }
}
