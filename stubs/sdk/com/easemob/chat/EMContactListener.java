// Stand-in for the Easemob chat SDK 2.x (EMContactListener): told when the in-memory contact list grows, and of the
// contact requests waiting for the logged-in user.
package com.easemob.chat;

import java.util.List;

/**
 * The SDK's listener also reports deleted, agreed and refused contacts; this stub has only these
 * two methods.
 */
public interface EMContactListener {
    void onContactAdded(List<String> usernameList);

    void onContactInvited(String username, String reason);
}
