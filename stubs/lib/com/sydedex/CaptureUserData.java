// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): the chat user's details.
package com.sydedex;

import java.util.HashMap;

public class CaptureUserData {

    private final String userUniqueKey;
    private final String fullName;
    private final String email;
    private final String phoneNumber;
    private final double latitude;
    private final double longitude;
    private final HashMap<String, String> customAttributes;

    private CaptureUserData(Builder builder) {
        this.userUniqueKey = builder.userUniqueKey;
        this.fullName = builder.fullName;
        this.email = builder.email;
        this.phoneNumber = builder.phoneNumber;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.customAttributes = builder.customAttributes;
    }

    public static class Builder {
        private String userUniqueKey;
        private String fullName;
        private String email;
        private String phoneNumber;
        private double latitude;
        private double longitude;
        private HashMap<String, String> customAttributes = new HashMap<>();

        public Builder userUniqueKey(String userUniqueKey) {
            this.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder customAttributes(HashMap<String, String> customAttributes) {
            this.customAttributes = customAttributes;
            return this;
        }

        public CaptureUserData build() {
            return new CaptureUserData(this);
        }
    }
}
