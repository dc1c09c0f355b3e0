// Stand-in for EaseUI (EaseNotifier): the real one rings and posts a notification for a new message; the
// in-memory chat stand-in delivers no message while its receiver is logged in, so there is nothing to announce.
package com.easemob.easeui.model;

import com.easemob.chat.EMMessage;

public class EaseNotifier {
    public void onNewMsg(EMMessage message) {
    }
}
