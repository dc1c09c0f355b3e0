// Stand-in for the Easemob chat SDK 2.x (EMGroup): an in-memory chat group with owner, name and members.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {
    private final String groupId;
    String groupName;
    private final String owner;
    final List<String> members = new ArrayList<String>();

    EMGroup(String groupId, String owner) {
        this.groupId = groupId;
        this.groupName = groupId;
        this.owner = owner;
        members.add(owner);
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getOwner() {
        return owner;
    }

    public List<String> getMembers() {
        return new ArrayList<String>(members);
    }
}
