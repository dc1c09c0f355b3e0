// Stand-in for the Easemob demo module (UserProfileManager): keeps the logged-in user's nick and avatar in memory.
package com.easemob.chatuidemo.parse;

import com.easemob.chat.EMChatManager;
import com.easemob.easeui.domain.EaseUser;

public class UserProfileManager {
    private EaseUser currentUserInfo;

    public void setHXCurrentUserInfo(String nick, String avatar) {
        EaseUser user = new EaseUser(EMChatManager.getInstance().getCurrentUser());
        user.setNick(nick);
        user.setAvatar(avatar);
        currentUserInfo = user;
    }

    /** Null until set after login. */
    public EaseUser getCurrentUserInfo() {
        return currentUserInfo;
    }
}
