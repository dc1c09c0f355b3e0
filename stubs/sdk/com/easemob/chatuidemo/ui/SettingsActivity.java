// Stand-in for the Easemob demo module's chat settings: a plain screen built in code that shows the logged-in chat
// account of the in-memory chat stand-in; it has no settings to change.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.domain.EaseUser;

public class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setTextSize(18);
        titleView.setText("聊天设置");
        root.addView(titleView);
        TextView accountView = new TextView(this);
        EaseUser me = DemoHelper.getInstance().getUserProfileManager().getCurrentUserInfo();
        accountView.setText("当前聊天账号：" + EMChatManager.getInstance().getCurrentUser()
                + (me != null ? "（" + me.getNick() + "）" : ""));
        root.addView(accountView);
        setContentView(root);
    }
}
