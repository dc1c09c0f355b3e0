// Stand-in for the Easemob demo module's add-contact screen, which opens the app's AddContactListActivity: a plain
// screen built in code with a search field, the three search types the app's list reads (account, nickname, unit
// name) and the phone-book choice.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alreto.ycsafehelper.activity.AddContactListActivity;

public class AddContactActivity extends Activity {
    private static final String[] TYPES = {"帐号", "昵称", "单位名称"};

    private EditText searchEdit;
    private RadioGroup typeGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        searchEdit = new EditText(this);
        searchEdit.setHint("帐号、昵称或单位名称");
        root.addView(searchEdit);
        typeGroup = new RadioGroup(this);
        typeGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < TYPES.length; i++) {
            RadioButton typeButton = new RadioButton(this);
            typeButton.setId(i + 1);
            typeButton.setText(TYPES[i]);
            typeGroup.addView(typeButton);
        }
        typeGroup.check(1);
        root.addView(typeGroup);
        root.addView(button("查找", 0));
        root.addView(button("手机通讯录", 1));
        setContentView(root);
    }

    private Button button(String text, final int addType) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddContactActivity.this, AddContactListActivity.class);
                intent.putExtra("titleName", "添加好友");
                intent.putExtra("addType", addType);
                intent.putExtra("searchStr", searchEdit.getText().toString().trim());
                intent.putExtra("typeSearch", typeGroup.getCheckedRadioButtonId() - 1);
                startActivity(intent);
            }
        });
        return button;
    }
}
