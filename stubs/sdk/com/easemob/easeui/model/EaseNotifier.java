// Stand-in for EaseUI (EaseNotifier): the real one rings and posts a notification for a new message; the stand-in
// has no sound or notification to give, the app's badges show the message.
package com.easemob.easeui.model;

import com.easemob.chat.EMMessage;

public class EaseNotifier {
    public void onNewMsg(EMMessage message) {
    }
}
