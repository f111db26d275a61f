// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): a chat conversation handed over in a notification Bundle.
package com.sydedex.model;

import com.google.gson.annotations.SerializedName;

public class FuguConversation {

    @SerializedName("channel_id")
    private Long channelId = -1L;
    @SerializedName("label_id")
    private Long labelId = -1L;
    @SerializedName("en_user_id")
    private String enUserId;
    @SerializedName("user_id")
    private Long userId;
    @SerializedName("label")
    private String label;
    @SerializedName("disable_reply")
    private int disableReply;
    @SerializedName("open_chat")
    private boolean openChat;
    @SerializedName("start_channels_activity")
    private boolean startChannelsActivity;

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public Long getLabelId() {
        return labelId;
    }

    public void setLabelId(Long labelId) {
        this.labelId = labelId;
    }

    public void setEnUserId(String enUserId) {
        this.enUserId = enUserId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDisableReply(int disableReply) {
        this.disableReply = disableReply;
    }

    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }

    public void setStartChannelsActivity(boolean startChannelsActivity) {
        this.startChannelsActivity = startChannelsActivity;
    }
}
