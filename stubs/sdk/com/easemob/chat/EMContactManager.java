// Stand-in for the Easemob chat SDK 2.x (EMContactManager): contacts kept in memory for the whole process.
// With no other party to ask, a contact request is accepted at once: both users list each other, and the contact
// listener hears of it on the caller's thread.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {
    static EMContactManager instance = new EMContactManager();

    private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    private EMContactListener contactListener;

    public static EMContactManager getInstance() {
        return instance;
    }

    /** The reason would go with the request; the stand-in accepts at once, so it is not kept. */
    public void addContact(String username, String reason) throws EaseMobException {
        String me = EMChatManager.getInstance().getCurrentUser();
        if (me == null) {
            throw new EaseMobException("未登录");
        }
        if (username == null || username.equals(me)) {
            throw new EaseMobException("不能添加自己");
        }
        EMContactListener listener;
        synchronized (this) {
            contactsOf(me).add(username);
            contactsOf(username).add(me);
            listener = contactListener;
        }
        if (listener != null) {
            listener.onContactAdded(Collections.singletonList(username));
        }
    }

    /** The logged-in user's contacts. */
    public List<String> getContactUserNames() {
        String me = EMChatManager.getInstance().getCurrentUser();
        synchronized (this) {
            return me == null ? new ArrayList<String>() : new ArrayList<String>(contactsOf(me));
        }
    }

    /** Nothing in the app blacklists anyone, so the list is empty. */
    public List<String> getBlackListUsernames() {
        return new ArrayList<String>();
    }

    public synchronized void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }

    private Set<String> contactsOf(String user) {
        Set<String> set = contacts.get(user);
        if (set == null) {
            set = new LinkedHashSet<String>();
            contacts.put(user, set);
        }
        return set;
    }
}
