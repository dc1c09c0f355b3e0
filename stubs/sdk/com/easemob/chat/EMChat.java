// Stand-in for the Easemob chat SDK 2.x (EMChat): init starts a fresh in-memory chat store, as a new process
// would, and keeps only the logged-in user name across restarts (the real SDK's saved session).
package com.easemob.chat;

import android.content.Context;
import android.content.SharedPreferences;

public class EMChat {
    private static final EMChat instance = new EMChat();
    private SharedPreferences prefs;

    public static EMChat getInstance() {
        return instance;
    }

    public void init(Context context) {
        prefs = context.getSharedPreferences("easemob_stand_in", Context.MODE_PRIVATE);
        EMChatManager.instance = new EMChatManager();
        EMContactManager.instance = new EMContactManager();
        EMGroupManager.instance = new EMGroupManager();
        EMChatManager.instance.setCurrentUser(prefs.getString("user", null));
    }

    /** The app has registered its listeners and receivers: the requests waiting for the user go to them. */
    public void setAppInited() {
        EMContactManager.instance.deliverInvitations();
    }

    void saveUser(String username) {
        if (prefs != null) {
            prefs.edit().putString("user", username).apply();
        }
    }
}
