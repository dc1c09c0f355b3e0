// Stand-in for the Easemob demo module (DemoHelper): glue between the app and the in-memory chat stand-in. It keeps
// the contacts (from EMContactManager; their nicks and avatars fetched through the app's UserInfoHelper, as the
// app's own demo module does) and strangers as EaseUsers, and turns contact and group changes into the
// local broadcasts "action_contact_changed" / "action_group_changed" that the app listens for; a contact request
// waiting for the user becomes the local broadcast "com.alreto.main_add_cantact" (extra "username"), on which the
// app's main screen asks whether to add the requester. Registering the listeners tells the SDK the app is inited.
package com.easemob.chatuidemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.alreto.ycsafehelper.data.UserInfoHelper;
import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactListener;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.GroupChangeListener;
import com.easemob.chatuidemo.domain.StrangerUser;
import com.easemob.chatuidemo.parse.UserProfileManager;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.easeui.model.EaseNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DemoHelper {
    private static final DemoHelper instance = new DemoHelper();

    private Context appContext;
    private boolean listenersRegistered;
    private final Map<String, EaseUser> contactList = Collections.synchronizedMap(new HashMap<String, EaseUser>());
    private final Map<String, EaseUser> strangers = Collections.synchronizedMap(new HashMap<String, EaseUser>());
    private final EaseNotifier notifier = new EaseNotifier();
    private UserProfileManager userProfileManager = new UserProfileManager();

    public static DemoHelper getInstance() {
        return instance;
    }

    /** Starts a fresh in-memory chat store, as a new process would. */
    public synchronized void init(Context context) {
        appContext = context;
        EMChat.getInstance().init(context);
        listenersRegistered = false;
        contactList.clear();
        strangers.clear();
        userProfileManager = new UserProfileManager();
    }

    public synchronized void registerGroupAndContactListener() {
        if (!listenersRegistered) {
            registerListeners();
        }
        EMChat.getInstance().setAppInited();
    }

    private void registerListeners() {
        listenersRegistered = true;
        EMContactManager.getInstance().setContactListener(new EMContactListener() {
            @Override
            public void onContactAdded(List<String> usernameList) {
                broadcast("action_contact_changed");
            }

            @Override
            public void onContactInvited(String username, String reason) {
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.alreto.main_add_cantact").putExtra("username", username));
            }
        });
        EMGroupManager.getInstance().addGroupChangeListener(new GroupChangeListener() {
            @Override
            public void onGroupChanged(String groupId) {
                broadcast("action_group_changed");
            }
        });
    }

    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        EMChatManager.getInstance().logout(unbindDeviceToken, callback);
        contactList.clear();
    }

    /** EMChatManager already knows the logged-in user from login. */
    public void setCurrentUserName(String username) {
    }

    /** The logged-in user's contacts, by user name. */
    public Map<String, EaseUser> getContactList() {
        List<String> names = EMContactManager.getInstance().getContactUserNames();
        List<String> added = new ArrayList<String>();
        synchronized (contactList) {
            contactList.keySet().retainAll(names);
            for (String name : names) {
                if (!contactList.containsKey(name)) {
                    contactList.put(name, new EaseUser(name));
                    added.add(name);
                }
            }
        }
        if (!added.isEmpty()) {
            fetchContactInfos(added);
        }
        return contactList;
    }

    /** New contacts' nicks and avatars come from the app's server through the app's UserInfoHelper. */
    private void fetchContactInfos(List<String> names) {
        UserInfoHelper.getInstance().getContactInfos(names, new EMValueCallBack<List<EaseUser>>() {
            @Override
            public void onSuccess(List<EaseUser> users) {
                for (EaseUser user : users) {
                    if (contactList.containsKey(user.getUsername())) {
                        contactList.put(user.getUsername(), user);
                    }
                }
            }

            @Override
            public void onError(int code, String error) {
            }
        });
    }

    /** A contact or saved stranger, or null. */
    public EaseUser getUserInfoOne(String username) {
        EaseUser user = getContactList().get(username);
        return user != null ? user : strangers.get(username);
    }

    public void saveStranger(StrangerUser user) {
        strangers.put(user.getUsername(), user);
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public synchronized UserProfileManager getUserProfileManager() {
        return userProfileManager;
    }

    /** The demo tracks these for its notifier; the stand-in's notifier needs no foreground tracking. */
    public void pushActivity(Activity activity) {
    }

    public void popActivity(Activity activity) {
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
    }
}
