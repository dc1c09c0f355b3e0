/*
 * Runs the form for creating, editing, switching between and deleting a duty card. The titleName
 * extra picks the mode: if it equals the add-card string the form starts blank; otherwise the form
 * copies the card list held by the running DutyFragmentManager and loads the card at the "index"
 * extra. Save, update and delete each post their parameters on a PostThread that answers the
 * shared handler with what code 5. An "ok" result sets result code 1 and closes the screen so the
 * caller reloads; any other result shows the server's msg text. Whether currentCard is null
 * decides between save and update.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.GroupDao;
import com.alreto.ycsafehelper.data.MsgNoticeDao;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.DutyCard;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加、编辑值班卡
 */
public class DutyCardAddActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static reference set in onCreate; the dialogs and toasts below use it as their context.
     */
    public static DutyCardAddActivity activityInstance = null; //静态实例

    //页具
    TextView titleText; //标题
    ImageView titleBackIcon; //标题返回
    EditText nameEdit; //名称
    EditText cardIdEdit; //卡号
    EditText groupEdit;  //群组
    Button submitButton; //提交按钮
    Button titleRightButton; //标题删除按钮
    Button switchButton; //切换按钮
    /**
     * Stays null in add mode, and submit relies on that null to call saveCard instead of
     * updateCard.
     */
    DutyCard currentCard; //编辑当前卡

    MsgNoticeDao<Group> msgNoticeDao;
    /**
     * Source of the groupId parameter; a freshly built Group with no fields set stands for "no
     * group", which the clear button in the group picker restores.
     */
    Group selectedGroup = new Group();
    /**
     * Replaced from GroupDao each time the group picker opens, so it reflects the stored groups at
     * that moment.
     */
    List<Group> groupList = new ArrayList<Group>(); //群组列表
    String stuNameInput, cardIdInput; //输入文本
    /**
     * Filled from the manager's list in the same order, so the "index" extra from the manager's
     * tabs picks the same card here.
     */
    private List<DutyCard> cardList = new ArrayList<DutyCard>(); //卡列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_duty_card_add);
        activityInstance = this;
        // Every request from this screen posts with what code 5, so only that case is handled once
        // the spinner is dismissed.
        handler = new ToastHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss(); //结束
                }
                switch (msg.what) {
                    case 5:
                        String json = (String) msg.obj; //返回数据
                        try {
                            JSONObject jo = new JSONObject(json);
                            // A missing result or msg key throws JSONException, which is caught
                            // below and leaves the screen open with no toast.
                            String result = jo.getString("result");

                            //读取message字段的内容
                            String msgStr = jo.getString("msg");

                            if ("ok".equals(result)) {
                                //结果码1通知列表重新加载
                                Intent intent = new Intent();
                                // Code 1 is the value DutyFragmentManager.onActivityResult checks
                                // before reloading its cards.
                                setResult(1, intent);
                                finish();
                            } else {
                                Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        initViews();
    }

    private void initViews() {
        //进度条设置
        progressDialog = new ProgressDialog(activityInstance);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        //标题栏
        titleText = (TextView) findViewById(R.id.titleNameTV);
        titleBackIcon = (ImageView) findViewById(R.id.titleBackIV);

        // Callers must pass extras with titleName; getExtras() is dereferenced directly.
        titleText.setText(getIntent().getExtras().getString("titleName")); //Title Name

        //返回按钮
        titleBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //删除按钮
        titleRightButton = (Button) findViewById(R.id.titleRightBtn);
        titleRightButton.setText("删除");

        //控件
        nameEdit = (EditText) findViewById(R.id.nameET);
        cardIdEdit = (EditText) findViewById(R.id.cardIdET);
        groupEdit = (EditText) findViewById(R.id.groupET);

        //按钮
        submitButton = (Button) findViewById(R.id.submitBtn);
        switchButton = (Button) findViewById(R.id.switchBtn);

        //设置事件
        submitButton.setOnClickListener(this);
        titleRightButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        groupEdit.setOnClickListener(this);
        switchButton.setVisibility(View.GONE);

        //判断新建或编辑模式
        if (getString(R.string.duty_card_add).equals(getIntent().getExtras().getString("titleName"))) {
            //新建模式
            titleRightButton.setVisibility(View.GONE);
        } else {
            //编辑模式
            titleRightButton.setVisibility(View.VISIBLE);
            // Edit mode needs the manager screen alive with at least one card; otherwise a toast
            // is shown and the screen closes without a form.
            if (DutyFragmentManager.activityInstance != null && DutyFragmentManager.activityInstance.cardList != null &&
                    DutyFragmentManager.activityInstance.cardList.size() > 0) {
                //设置值班卡
                cardList.addAll(DutyFragmentManager.activityInstance.cardList);
                // The index defaults to 0; for example, a manager with three cards and selectedTab
                // 2 opens the third card.
                currentCard = cardList.get(getIntent().getIntExtra("index", 0));
                fillFields(); //填充值
                // Switching only has a target when there are two or more cards.
                if (cardList.size() > 1) {
                    switchButton.setVisibility(View.VISIBLE); //显示切换
                }
            } else {
                //没有卡可编辑
                Toast.makeText(activityInstance, "没有可编辑的卡", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Labels for the switch dialog, in cardList order, so the dialog's chosen position is also the
     * list index.
     */
    private String[] getCardNames() {
        String[] items = new String[cardList.size()];
        for (int i = 0; i < cardList.size(); i++) {
            items[i] = cardList.get(i).stuName;
        }
        return items;
    }

    /**
     * Reloads the groups first so the returned names and groupList line up index for index when a
     * dialog item is picked.
     */
    private String[] getGroupNames() {
        loadGroups(); //显示之前加载列表
        String[] groups = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            groups[i] = groupList.get(i).groupName;
        }
        return groups;
    }

    private void loadGroups() {
        if (msgNoticeDao == null) {
            msgNoticeDao = new MsgNoticeDao<Group>(activityInstance);
        }
        // Assigns a new list rather than appending, so opening the picker repeatedly does not
        // duplicate groups.
        groupList = GroupDao.getInstance().findAll();
    }

    /**
     * Rebuilds selectedGroup from the card's groupId and groupName so that submitting without
     * opening the group picker keeps the card's current group.
     */
    private void fillFields() {
        nameEdit.setText(currentCard.stuName);  //姓名
        cardIdEdit.setText(currentCard.cardId);  //卡号
        selectedGroup = new Group();
        selectedGroup.id = currentCard.groupId; //群组id
        selectedGroup.groupName = currentCard.groupName;  //群组
        groupEdit.setText(selectedGroup.groupName);
    }

    /**
     * Sends the current card's id with the trimmed inputs; stuNameInput and cardIdInput must
     * already be set, as the submit branch of onClick does.
     */
    public void updateCard() {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(); //参数
        requestParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid)); //add userid
        requestParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid)); //add schoolid
        requestParams.add(new BasicNameValuePair("id", currentCard.id)); //id
        requestParams.add(new BasicNameValuePair("cardId", cardIdInput)); //卡号
        requestParams.add(new BasicNameValuePair("stuName", stuNameInput)); //姓名
        requestParams.add(new BasicNameValuePair("groupId", selectedGroup.id)); //群组
        // The type parameter is always "1" for both save and update.
        requestParams.add(new BasicNameValuePair("type", "1")); //type
        String url = "http://api.example/aqyh/android/card/update";
        PostThread thread = new PostThread(this, handler, 5, url, requestParams);
        thread.start();
    }

    /**
     * Same parameters as updateCard but without an id, so the request describes a new card.
     */
    public void saveCard() {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(); //参数
        requestParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid)); //add userid
        requestParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid)); //add schoolid
        requestParams.add(new BasicNameValuePair("cardId", cardIdInput)); //卡号
        requestParams.add(new BasicNameValuePair("stuName", stuNameInput)); //姓名
        requestParams.add(new BasicNameValuePair("groupId", selectedGroup.id)); //群组
        requestParams.add(new BasicNameValuePair("type", "1")); //type
        String url = "http://api.example/aqyh/android/card/save";
        PostThread thread = new PostThread(this, handler, 5, url, requestParams);
        thread.start();
    }

    /**
     * Needs only the card id plus user and school; the reply goes through the same case 5 path, so
     * a successful delete also closes the screen with result 1.
     */
    public void deleteCard() {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(); //参数
        requestParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid)); //add userid
        requestParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid)); //add schoolid
        requestParams.add(new BasicNameValuePair("id", currentCard.id)); //id
        String url = "http://api.example/aqyh/android/card/delete";
        PostThread thread = new PostThread(this, handler, 5, url, requestParams);
        thread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitBtn:
                // Trimming makes a whitespace-only entry count as empty in the checks below.
                stuNameInput = nameEdit.getText().toString().trim();
                cardIdInput = cardIdEdit.getText().toString().trim();
                if (TextUtils.isEmpty(stuNameInput)) {
                    Toast.makeText(activityInstance, "姓名不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (TextUtils.isEmpty(cardIdInput)) {
                    Toast.makeText(activityInstance, "卡号不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The group is not checked; whatever selectedGroup holds is sent, including the
                // empty Group after "置空".
                if (currentCard == null) {
                    saveCard();
                } else {
                    updateCard();
                }
                break;
            case R.id.titleRightBtn: //删除
                // Asks for confirmation before deleting; this button is visible only in edit mode,
                // where currentCard has been set.
                new AlertDialog.Builder(activityInstance)
                        .setTitle(getString(R.string.prompt))
                        .setMessage("确定要删除" + currentCard.stuName + "的卡吗？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCard(); //删除卡
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                break;
            case R.id.switchBtn:
                // Repeats the rule that decided the button's visibility, so fewer than two cards
                // never opens an empty picker.
                if (cardList.size() <= 1) {
                    Toast.makeText(activityInstance, "没有其他可选卡", Toast.LENGTH_SHORT).show();
                    break;
                }
                new AlertDialog.Builder(activityInstance).setTitle("选择卡")
                        .setItems(getCardNames(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                nameEdit.setText(cardList.get(which).stuName); //显示姓名
                                nameEdit.setTag(cardList.get(which)); //设置tag
                                // fillFields then overwrites the name and also loads the card
                                // number and group from the chosen card.
                                currentCard = cardList.get(which);  //切换当前卡
                                fillFields();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                break;
            case R.id.groupET: //选择群组
                // Called before the size check because getGroupNames is what refreshes groupList.
                String[] groups = getGroupNames();
                if (groupList.size() <= 0) {
                    Toast.makeText(activityInstance, "请先加入群组后再关联", Toast.LENGTH_SHORT).show();
                    break;
                }
                new AlertDialog.Builder(activityInstance).setTitle("选择群组")
                        .setItems(groups, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                groupEdit.setText(groupList.get(which).groupName); //显示群组
                                groupEdit.setTag(groupList.get(which)); //设置tag
                                selectedGroup = groupList.get(which); //保存选中群组
                            }
                        })
                        .setPositiveButton("置空", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                groupEdit.setText(""); //清空文本
                                groupEdit.setTag(null); //置空tag
                                selectedGroup = new Group();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                break;
            default:
                break;
        }
    }


}
