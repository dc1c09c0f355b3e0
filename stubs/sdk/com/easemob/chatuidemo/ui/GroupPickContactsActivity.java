// Stand-in for the Easemob demo module's member picker: a plain screen built in code that lists the logged-in
// user's contacts with check boxes and returns RESULT_OK with the checked user names as String[] "newmembers".
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.domain.EaseUser;

import java.util.ArrayList;
import java.util.List;

public class GroupPickContactsActivity extends Activity {
    private final List<CheckBox> checkBoxes = new ArrayList<CheckBox>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = new TextView(this);
        titleView.setTextSize(18);
        titleView.setText("添加成员：" + getIntent().getStringExtra("groupName"));
        root.addView(titleView);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (EaseUser user : new ArrayList<EaseUser>(DemoHelper.getInstance().getContactList().values())) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(user.getNick());
            checkBox.setTag(user.getUsername());
            checkBoxes.add(checkBox);
            list.addView(checkBox);
        }
        if (checkBoxes.isEmpty()) {
            TextView emptyView = new TextView(this);
            emptyView.setText("暂无联系人");
            list.addView(emptyView);
        }
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        root.addView(scrollView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> picked = new ArrayList<String>();
                for (CheckBox checkBox : checkBoxes) {
                    if (checkBox.isChecked()) {
                        picked.add((String) checkBox.getTag());
                    }
                }
                setResult(RESULT_OK, new Intent().putExtra("newmembers", picked.toArray(new String[0])));
                finish();
            }
        });
        root.addView(okButton);
        setContentView(root);
    }
}
