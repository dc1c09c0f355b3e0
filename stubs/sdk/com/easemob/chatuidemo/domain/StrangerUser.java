// Stand-in for the Easemob demo module (StrangerUser): a chat user who is not a contact, kept by DemoHelper.
package com.easemob.chatuidemo.domain;

import com.easemob.easeui.domain.EaseUser;

public class StrangerUser extends EaseUser {
    public StrangerUser(String username) {
        super(username);
    }
}
