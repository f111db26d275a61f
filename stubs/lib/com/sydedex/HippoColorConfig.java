// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): chat colour theme.
package com.sydedex;

import java.util.LinkedHashMap;
import java.util.Map;

public class HippoColorConfig {

    private final Map<String, String> colors;

    private HippoColorConfig(Builder builder) {
        this.colors = new LinkedHashMap<>(builder.colors);
    }

    public static class Builder {
        private final Map<String, String> colors = new LinkedHashMap<>();

        public Builder hippoActionBarBg(String color) {
            colors.put("hippoActionBarBg", color);
            return this;
        }

        public Builder hippoActionBarText(String color) {
            colors.put("hippoActionBarText", color);
            return this;
        }

        public Builder hippoBgMessageYou(String color) {
            colors.put("hippoBgMessageYou", color);
            return this;
        }

        public Builder hippoBgMessageFrom(String color) {
            colors.put("hippoBgMessageFrom", color);
            return this;
        }

        public Builder hippoPrimaryTextMsgYou(String color) {
            colors.put("hippoPrimaryTextMsgYou", color);
            return this;
        }

        public Builder hippoMessageRead(String color) {
            colors.put("hippoMessageRead", color);
            return this;
        }

        public Builder hippoPrimaryTextMsgFrom(String color) {
            colors.put("hippoPrimaryTextMsgFrom", color);
            return this;
        }

        public Builder hippoSecondaryTextMsgYou(String color) {
            colors.put("hippoSecondaryTextMsgYou", color);
            return this;
        }

        public Builder hippoSecondaryTextMsgFrom(String color) {
            colors.put("hippoSecondaryTextMsgFrom", color);
            return this;
        }

        public Builder hippoTextColorPrimary(String color) {
            colors.put("hippoTextColorPrimary", color);
            return this;
        }

        public Builder hippoChannelDateText(String color) {
            colors.put("hippoChannelDateText", color);
            return this;
        }

        public Builder hippoChatBg(String color) {
            colors.put("hippoChatBg", color);
            return this;
        }

        public Builder hippoBorderColor(String color) {
            colors.put("hippoBorderColor", color);
            return this;
        }

        public Builder hippoChatDateText(String color) {
            colors.put("hippoChatDateText", color);
            return this;
        }

        public Builder hippoThemeColorPrimary(String color) {
            colors.put("hippoThemeColorPrimary", color);
            return this;
        }

        public Builder hippoThemeColorSecondary(String color) {
            colors.put("hippoThemeColorSecondary", color);
            return this;
        }

        public Builder hippoTypeMessageBg(String color) {
            colors.put("hippoTypeMessageBg", color);
            return this;
        }

        public Builder hippoTypeMessageHint(String color) {
            colors.put("hippoTypeMessageHint", color);
            return this;
        }

        public Builder hippoTypeMessageText(String color) {
            colors.put("hippoTypeMessageText", color);
            return this;
        }

        public Builder hippoChannelBg(String color) {
            colors.put("hippoChannelBg", color);
            return this;
        }

        public HippoColorConfig build() {
            return new HippoColorConfig(this);
        }
    }
}
