// Stand-in for the maker's Hippo chat SDK (not available; chat is unreachable here): init result callback.
package com.sydedex;

public interface HippoInitCallback {
    void onPutUserResponse();

    void hasData();

    void onErrorResponse();
}
