// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): identifies a one-to-one chat.
package com.sydedex;

import java.util.ArrayList;

public class ChatByUniqueIdAttributes {

    private final String transactionId;
    private final String userUniqueKey;
    private final ArrayList<String> otherUserUniqueKeys;
    private final String channelName;
    private final ArrayList<String> tags;

    private ChatByUniqueIdAttributes(Builder builder) {
        this.transactionId = builder.transactionId;
        this.userUniqueKey = builder.userUniqueKey;
        this.otherUserUniqueKeys = builder.otherUserUniqueKeys;
        this.channelName = builder.channelName;
        this.tags = builder.tags;
    }

    public static class Builder {
        private String transactionId;
        private String userUniqueKey;
        private ArrayList<String> otherUserUniqueKeys = new ArrayList<>();
        private String channelName;
        private ArrayList<String> tags = new ArrayList<>();

        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        public Builder setUserUniqueKey(String userUniqueKey) {
            this.userUniqueKey = userUniqueKey;
            return this;
        }

        public Builder setOtherUserUniqueKeys(ArrayList<String> otherUserUniqueKeys) {
            this.otherUserUniqueKeys = otherUserUniqueKeys;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setTags(ArrayList<String> tags) {
            this.tags = tags;
            return this;
        }

        public ChatByUniqueIdAttributes build() {
            return new ChatByUniqueIdAttributes(this);
        }
    }
}
