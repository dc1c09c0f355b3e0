// Stand-in for the Easemob chat SDK 2.x (EMContactManager): contacts kept in memory for the whole process.
// A contact request waits until the other user asks for the requester in turn (accepts): then both users list each
// other, and the contact listener hears of it on the caller's thread. The requests waiting for the logged-in user
// go to the contact listener (onContactInvited) once the app is inited (EMChat.setAppInited).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EMContactManager {
    static EMContactManager instance = new EMContactManager();

    private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
    // invited user -> requester -> reason
    private final Map<String, Map<String, String>> invitations = new HashMap<String, Map<String, String>>();
    private EMContactListener contactListener;

    public static EMContactManager getInstance() {
        return instance;
    }

    /** Accepts the user's waiting request, or sends one that waits for the user. */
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
            if (invitationsTo(me).remove(username) == null) {
                invitationsTo(username).put(me, reason);
                return;
            }
            contactsOf(me).add(username);
            contactsOf(username).add(me);
            listener = contactListener;
        }
        if (listener != null) {
            listener.onContactAdded(Collections.singletonList(username));
        }
    }

    void deliverInvitations() {
        String me = EMChatManager.getInstance().getCurrentUser();
        Map<String, String> waiting;
        EMContactListener listener;
        synchronized (this) {
            waiting = me == null ? new HashMap<String, String>() : new LinkedHashMap<String, String>(invitationsTo(me));
            listener = contactListener;
        }
        if (listener != null) {
            for (Map.Entry<String, String> invitation : waiting.entrySet()) {
                listener.onContactInvited(invitation.getKey(), invitation.getValue());
            }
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
        // Always empty in this stub, unlike the SDK, which returns the blacklist it keeps for the
        // user.
        return new ArrayList<String>();
    }

    public synchronized void setContactListener(EMContactListener listener) {
        contactListener = listener;
    }

    private Map<String, String> invitationsTo(String user) {
        Map<String, String> map = invitations.get(user);
        if (map == null) {
            map = new LinkedHashMap<String, String>();
            invitations.put(user, map);
        }
        return map;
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
