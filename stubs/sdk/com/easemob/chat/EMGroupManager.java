// Stand-in for the Easemob chat SDK 2.x (EMGroupManager): groups kept in memory for the whole process. The app's
// own server creates the chat groups, so the stand-in learns a group on its first use (a rename or a message):
// the first user becomes its owner, and every user who uses it becomes a member. Listeners hear of changes on the
// caller's thread.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMGroupManager {
    static EMGroupManager instance = new EMGroupManager();

    private final Map<String, EMGroup> groups = new LinkedHashMap<String, EMGroup>();
    private final List<GroupChangeListener> listeners = new ArrayList<GroupChangeListener>();

    public static EMGroupManager getInstance() {
        return instance;
    }

    /** The groups are in memory already. */
    public void loadAllGroups() {
    }

    /** The groups the logged-in user is a member of. */
    public List<EMGroup> getAllGroups() {
        String me = EMChatManager.getInstance().getCurrentUser();
        List<EMGroup> mine = new ArrayList<EMGroup>();
        synchronized (this) {
            for (EMGroup group : groups.values()) {
                if (group.members.contains(me)) {
                    mine.add(group);
                }
            }
        }
        return mine;
    }

    /** Null if the group was never used. */
    public synchronized EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public void changeGroupName(String groupId, String newName) throws EaseMobException {
        String me = EMChatManager.getInstance().getCurrentUser();
        if (me == null) {
            throw new EaseMobException("未登录");
        }
        List<GroupChangeListener> targets;
        synchronized (this) {
            groupFor(groupId, me).groupName = newName;
            targets = new ArrayList<GroupChangeListener>(listeners);
        }
        for (GroupChangeListener listener : targets) {
            listener.onGroupChanged(groupId);
        }
    }

    public synchronized void addGroupChangeListener(GroupChangeListener listener) {
        listeners.add(listener);
    }

    synchronized List<String> membersFor(String groupId, String user) {
        return groupFor(groupId, user).getMembers();
    }

    private EMGroup groupFor(String groupId, String user) {
        EMGroup group = groups.get(groupId);
        if (group == null) {
            group = new EMGroup(groupId, user);
            groups.put(groupId, group);
        } else if (!group.members.contains(user)) {
            group.members.add(user);
        }
        return group;
    }
}
