// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): no chat user is ever signed in, so the user is empty.
package com.sydedex.database;

public class CommonData {

    private static final UserDetails USER_DETAILS = new UserDetails();

    private CommonData() {
    }

    public static UserDetails getUserDetails() {
        return USER_DETAILS;
    }

    public static class UserDetails {
        private final UserData data = new UserData();

        public UserData getData() {
            return data;
        }
    }

    public static class UserData {
        private String enUserId;
        private Long userId;

        public String getEn_user_id() {
            return enUserId;
        }

        public Long getUserId() {
            return userId;
        }
    }
}
