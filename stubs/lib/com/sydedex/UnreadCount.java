// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): unread-count listener.
package com.sydedex;

public interface UnreadCount {
    void count(int count);

    void unreadCountFor(int channelId);

    void unreadAnnouncementsCount(int count);
}
