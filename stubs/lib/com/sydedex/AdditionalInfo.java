// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): chat screen options.
package com.sydedex;

public class AdditionalInfo {

    private final boolean hasChannelPager;
    private final boolean hasCreateNewChat;
    private final boolean replyOnFeedback;

    private AdditionalInfo(Builder builder) {
        this.hasChannelPager = builder.hasChannelPager;
        this.hasCreateNewChat = builder.hasCreateNewChat;
        this.replyOnFeedback = builder.replyOnFeedback;
    }

    public static class Builder {
        private boolean hasChannelPager;
        private boolean hasCreateNewChat;
        private boolean replyOnFeedback;

        public Builder hasChannelPager(boolean hasChannelPager) {
            this.hasChannelPager = hasChannelPager;
            return this;
        }

        public Builder hasCreateNewChat(boolean hasCreateNewChat) {
            this.hasCreateNewChat = hasCreateNewChat;
            return this;
        }

        public Builder replyOnFeedback(boolean replyOnFeedback) {
            this.replyOnFeedback = replyOnFeedback;
            return this;
        }

        public AdditionalInfo build() {
            return new AdditionalInfo(this);
        }
    }
}
