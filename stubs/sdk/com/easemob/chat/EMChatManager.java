// Stand-in for the Easemob chat SDK 2.x (EMChatManager): the chat server can't be had, so this keeps every
// user's conversations and messages in memory for the whole process. Login always succeeds. A sent message lands
// in the sender's conversation and, unread, in the receiver's (each group member's); such messages wait unread until
// their receiver logs in. A message another user sends from elsewhere reaches the logged-in user through
// receiveMessage, as the chat server would deliver it: unread, with EventNewMessage. Sending and deleting fire
// EventConversationListChanged, events come on the caller's thread; login/logout callbacks come via the main looper.
package com.easemob.chat;

import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {
    static EMChatManager instance = new EMChatManager();

    private String currentUser;
    // owner -> partner (user or group id) -> conversation
    private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
    private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();

    public static EMChatManager getInstance() {
        return instance;
    }

    synchronized void setCurrentUser(String username) {
        currentUser = username;
    }

    /** The logged-in user, or null. */
    public synchronized String getCurrentUser() {
        return currentUser;
    }

    /**
     * The password is never checked here, unlike the real SDK, which fails a wrong one.
     */
    public void login(String username, String password, final EMCallBack callback) {
        setCurrentUser(username);
        EMChat.getInstance().saveUser(username);
        onMainThread(new Runnable() {
            public void run() {
                callback.onSuccess();
            }
        });
    }

    /**
     * unbindDeviceToken is ignored here. The real SDK unbinds the push token with it.
     */
    public void logout(boolean unbindDeviceToken, final EMCallBack callback) {
        setCurrentUser(null);
        EMChat.getInstance().saveUser(null);
        if (callback != null) {
            onMainThread(new Runnable() {
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /** The nick is only for push notifications, which the stand-in has none of. */
    public boolean updateCurrentUserNick(String nick) {
        return getCurrentUser() != null;
    }

    /** The conversations are in memory already. */
    public void loadAllConversations() {
    }

    public synchronized Hashtable<String, EMConversation> getAllConversations() {
        return new Hashtable<String, EMConversation>(conversationsOf(currentUser));
    }

    public synchronized EMConversation getConversationByType(String username, EMConversation.EMConversationType type) {
        return conversation(currentUser, username, type);
    }

    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (EMConversation conversation : conversationsOf(currentUser).values()) {
            count += conversation.getUnreadMsgCount();
        }
        return count;
    }

    public boolean deleteConversation(String username, boolean isGroup, boolean deleteMessages) {
        boolean removed;
        synchronized (this) {
            removed = conversationsOf(currentUser).remove(username) != null;
        }
        if (removed) {
            notifyListeners(new EMNotifierEvent(EMNotifierEvent.Event.EventConversationListChanged, null));
        }
        return removed;
    }

    /** Calls back on the caller's thread. */
    public void sendMessage(EMMessage message, EMCallBack callback) {
        String from = getCurrentUser();
        if (from == null) {
            if (callback != null) {
                callback.onError(-1, "未登录");
            }
            return;
        }
        String to = message.getTo();
        List<String> groupMembers = message.getChatType() == EMMessage.ChatType.GroupChat
                ? EMGroupManager.getInstance().membersFor(to, from) : null;
        synchronized (this) {
            message.from = from;
            message.msgTime = System.currentTimeMillis();
            if (groupMembers != null) {
                for (String member : groupMembers) {
                    conversation(member, to, EMConversation.EMConversationType.GroupChat)
                            .addMessage(message.copy(!member.equals(from)));
                }
            } else {
                conversation(from, to, EMConversation.EMConversationType.Chat).addMessage(message.copy(false));
                if (!to.equals(from)) {
                    conversation(to, from, EMConversation.EMConversationType.Chat).addMessage(message.copy(true));
                }
            }
        }
        if (callback != null) {
            callback.onSuccess();
        }
        notifyListeners(new EMNotifierEvent(EMNotifierEvent.Event.EventConversationListChanged, null));
    }

    /** The chat server delivers to the logged-in user a message that another user sent (to the user or a group). */
    public void receiveMessage(String from, EMMessage message) {
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        synchronized (this) {
            message.from = from;
            message.msgTime = System.currentTimeMillis();
            message.unread = true;
            conversation(currentUser, group ? message.getTo() : from, group ? EMConversation.EMConversationType.GroupChat
                    : EMConversation.EMConversationType.Chat).addMessage(message);
        }
        notifyListeners(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
    }

    public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        listeners.put(listener, Arrays.asList(events));
    }

    public synchronized void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(EMNotifierEvent event) {
        List<EMEventListener> targets = new ArrayList<EMEventListener>();
        synchronized (this) {
            for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> entry : listeners.entrySet()) {
                if (entry.getValue().contains(event.getEvent())) {
                    targets.add(entry.getKey());
                }
            }
        }
        for (EMEventListener listener : targets) {
            listener.onEvent(event);
        }
    }

    private Map<String, EMConversation> conversationsOf(String owner) {
        if (owner == null) {
            return new HashMap<String, EMConversation>();
        }
        Map<String, EMConversation> map = conversations.get(owner);
        if (map == null) {
            map = new HashMap<String, EMConversation>();
            conversations.put(owner, map);
        }
        return map;
    }

    private EMConversation conversation(String owner, String partner, EMConversation.EMConversationType type) {
        Map<String, EMConversation> map = conversationsOf(owner);
        EMConversation conversation = map.get(partner);
        if (conversation == null) {
            conversation = new EMConversation(partner, type);
            map.put(partner, conversation);
        }
        return conversation;
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
