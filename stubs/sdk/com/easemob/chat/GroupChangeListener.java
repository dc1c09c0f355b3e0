// Stand-in for the Easemob chat SDK 2.x (GroupChangeListener): the real one reports invitations, removals etc.;
// the one group change the in-memory store has, a rename, is reported here.
package com.easemob.chat;

public interface GroupChangeListener {
    void onGroupChanged(String groupId);
}
