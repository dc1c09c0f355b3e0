// Stand-in for the Easemob demo module (InviteMessgeDao): invitations come from other users' clients, and none
// runs beside the in-memory chat stand-in (a contact request there is accepted at once), so there are none.
package com.easemob.chatuidemo.db;

import android.content.Context;

public class InviteMessgeDao {
    public InviteMessgeDao(Context context) {
    }

    public int getUnreadMessagesCount() {
        return 0;
    }

    public void deleteMessage(String from) {
    }
}
