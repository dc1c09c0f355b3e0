// Stand-in for the Easemob demo module (InviteMessgeDao): the stand-in's DemoHelper hands a contact request to the
// app's main screen as it comes (see DemoHelper) and keeps none, so there are none to count.
package com.easemob.chatuidemo.db;

import android.content.Context;

public class InviteMessgeDao {
    public InviteMessgeDao(Context context) {
    }

    public int getUnreadMessagesCount() {
        // Always 0 in this stub, unlike the demo's, which reads the unread count from its
        // database.
        return 0;
    }

    public void deleteMessage(String from) {
    }
}
