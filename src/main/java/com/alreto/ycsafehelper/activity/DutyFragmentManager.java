/*
 * Shows the user's duty cards as one tab and one DutyFragment page per card, with a pop-up menu
 * for adding or editing a card. loadCards posts a list request with what code 0; the handler
 * rebuilds cardList from dataList and calls updateTabs, which rebuilds the tab buttons and
 * fragments and moves the selection back to the first card. Add and edit open DutyCardAddActivity
 * with request code 0. That screen reads cardList through the static activityInstance, and a
 * result code of 1 triggers a reload. selectedTab is shared by tab clicks, page swipes and edit
 * launches, and it decides which card the edit screen opens.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.MainPagerAdapter;
import com.alreto.ycsafehelper.base.BaseFragmentActivity;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.DutyCard;
import com.alreto.ycsafehelper.fragment.DutyFragment;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 值班个人卡
 */
public class DutyFragmentManager extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Static reference set in onCreate; DutyCardAddActivity reads cardList through it.
     */
    public static DutyFragmentManager activityInstance = null; //静态实例
    /**
     * Static, so the value carries across instances of this screen; true shows the menu layer and
     * hides the show button.
     */
    private static Boolean editMode = false; //编辑模式

    //页具
    TextView titleText; //标题
    ImageView titleBackIcon; //标题返回
    ProgressDialog progressDialog; //进度条
    Handler messageHandler; //消息处理

    View menusLayout;
    TextView textNew;
    ImageButton menusShowButton;
    ImageView menuEditIcon;
    ImageView menuNewIcon;
    TextView textEdit;
    Button emptyButton;
    DutyFragment currentFragment;

    private RadioGroup tabsGroup;
    private RadioButton[] tabButtons;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;

    /**
     * Public because the edit screen copies it; position i matches tab button i and pager page i.
     */
    public List<DutyCard> cardList = new ArrayList<DutyCard>(); //卡列表
    /**
     * selectedTab is the index of the highlighted tab and current page, and is passed as "index"
     * when editing.
     */
    private int tabIndex = 0, selectedTab = 0; //Tab序号、选中
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duty_manager);
        activityInstance = this;
        messageHandler = new ToastHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss(); //结束
                }
                switch (msg.what) {

                    case 0: {
                        String json = (String) msg.obj; //返回数据
                        try {
                            JSONObject jo = new JSONObject(json);
                            String result = jo.getString("result");

                            //读取message字段的内容
                            String msgStr = jo.getString("msg");

                            // The list is cleared before result is checked, so a non-ok reply
                            // leaves it empty and updateTabs then shows the empty view.
                            cardList.clear(); //清空
                            if ("ok".equals(result)) {
                                // Each item must carry every key read below; a missing one throws,
                                // skipping updateTabs while cardList holds only the items read so
                                // far.
                                JSONArray dataArray = jo.getJSONArray("dataList");
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject item = dataArray.getJSONObject(i);
                                    DutyCard card = new DutyCard();
                                    card.cardId = item.getString("cardId");
                                    card.groupId = item.getString("groupId");
                                    card.groupName = item.getString("groupName");
                                    card.id = item.getString("id");
                                    card.stuName = item.getString("stuName");
                                    card.type = item.getString("type");
                                    card.userid = item.getString("userid");
                                    cardList.add(card); //添加列表
                                }
                            } else {
                                //卡列表为空
                                findViewById(R.id.dutyCardLayout).setVisibility(cardList.size() > 0 ? View.VISIBLE : View.GONE);
                                findViewById(R.id.emptyView).setVisibility(cardList.size() > 0 ? View.GONE : View.VISIBLE);
                            }
                            updateTabs();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // A code 5 reply that is "ok" triggers a fresh list request; otherwise the
                    // server's msg text is shown.
                    case 5: {
                        String json = (String) msg.obj; //返回数据
                        try {
                            JSONObject jo = new JSONObject(json);
                            String result = jo.getString("result");

                            //读取message字段的内容
                            String msgStr = jo.getString("msg");

                            if ("ok".equals(result)) {
                                loadCards(); //重新加载
                            } else {
                                Toast.makeText(DutyFragmentManager.this, msgStr, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }
        };
        initViews();
        loadCards();

        // A touch-down anywhere on the menu layer closes it; returning false leaves the touch
        // unconsumed so it continues through normal dispatch.
        menusLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        editMode = false; //关闭菜单
                        updateMenuVisibility();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        //标记软件角标已读取了消息
        MsgNoticeDaoProvider.getDao(this).cancelMsgNotice("msg_duty_mine_id");
    }

    private void initViews() {
        //进度条设置
        progressDialog = new ProgressDialog(activityInstance);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        //标题栏
        titleText = (TextView) findViewById(R.id.titleNameTV);
        titleBackIcon = (ImageView) findViewById(R.id.titleBackIV);

        titleText.setText(getIntent().getExtras().getString("titleName")); //Title Name

        //返回按钮
        titleBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //TabGroup
        tabsGroup = (RadioGroup) findViewById(R.id.mTabsGroup);
        viewPager = (ViewPager) findViewById(R.id.mViewPager);

        //默认预加载两个页面
        viewPager.setOffscreenPageLimit(2);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
        //设置Adatper
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        //各类按钮设置
        emptyButton = (Button) findViewById(R.id.emptyBtn);
        menusLayout = findViewById(R.id.menusLayout);

        menusShowButton = (ImageButton) findViewById(R.id.menusShow);
        menuEditIcon = (ImageView) findViewById(R.id.menuEdit);
        menuNewIcon = (ImageView) findViewById(R.id.menuNew);
        textNew = (TextView) findViewById(R.id.textNew);
        textEdit = (TextView) findViewById(R.id.textEdit);

        menusShowButton.setOnClickListener(this);
        menuEditIcon.setOnClickListener(this);
        menuNewIcon.setOnClickListener(this);
        textEdit.setOnClickListener(this);
        textNew.setOnClickListener(this);
        emptyButton.setOnClickListener(this);

        updateMenuVisibility(); //更新显示
    }

    /**
     * The show button and the menu layer are never visible together.
     */
    private void updateMenuVisibility() {
        if (editMode) {
            menusShowButton.setVisibility(View.GONE);
            menusLayout.setVisibility(View.VISIBLE);
        } else {
            menusShowButton.setVisibility(View.VISIBLE);
            menusLayout.setVisibility(View.GONE);
        }
    }

    private void toggleMenu() {
        if (editMode) {
            editMode = false; //关闭
        } else {
            editMode = true; //开启
        }
        updateMenuVisibility();
    }

    /**
     * Rebuilds all tabs and pages from cardList, so it must run after every change to the list.
     */
    private void updateTabs() {
        //根据列表是否为空切换显示
        findViewById(R.id.dutyCardLayout).setVisibility(cardList.size() > 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.emptyView).setVisibility(cardList.size() > 0 ? View.GONE : View.VISIBLE);

        // A new list object is created each time; it is handed to the adapter below, and
        // onNewIntent iterates this same field.
        fragments = new ArrayList<Fragment>();
        tabsGroup.removeAllViews();
        tabButtons = new RadioButton[cardList.size()]; //新建
        for (int i = 0; i < cardList.size(); i++) {
            // tag_first carries the card and tag_second the index that onTabClick reads back.
            tabButtons[i] = (RadioButton) LayoutInflater.from(activityInstance).inflate(R.layout.item_duty_card_tab, null);
            tabButtons[i].setText(cardList.get(i).stuName);
            tabButtons[i].setTag(R.id.tag_first, cardList.get(i));
            tabButtons[i].setTag(R.id.tag_second, i);
            tabsGroup.addView(tabButtons[i]);

            currentFragment = DutyFragment.newInstance(cardList.get(i));
            fragments.add(currentFragment);
        }
        // The adapter is not updated once the activity is finishing.
        if (!isFinishing()) {
            //刷新
            pagerAdapter.setFragments(fragments); //重设Fragment，关键！
        }
        //更新选项
        if (cardList.size() > 0) {
            if (selectedTab < cardList.size() - 1) {
                tabButtons[selectedTab].setSelected(false);
            }
            // The selection always returns to the first card after a rebuild, for example after
            // editing the third card.
            selectedTab = 0;
            viewPager.setCurrentItem(selectedTab);
            tabButtons[selectedTab].setSelected(true);
        }
    }


    /**
     * The spinner shown here is dismissed by the handler when the reply arrives.
     */
    public void loadCards() {
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(); //参数
        requestParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid)); //add user id
        requestParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid)); //school id

        String url = "http://api.example/aqyh/android/card/list";
        PostThread thread = new PostThread(this, messageHandler, 0, url, requestParams);
        thread.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the card screen reported success with code 1 for request 0.
        if (resultCode == 1 && requestCode == 0) {
            //重新加载卡
            loadCards();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menusShow://增加，编辑
                toggleMenu();
                break;
            case R.id.menuEdit:
                startCardActivity(false);
                break;
            case R.id.menuNew:
                startCardActivity(true);
                break;
            case R.id.textNew:
                startCardActivity(true);
                break;
            case R.id.textEdit:
                startCardActivity(false);
                break;
            case R.id.emptyBtn:
                startCardActivity(true);
                break;
            default:
                break;
        }
    }

    /**
     * Edit passes selectedTab as the card index; the card screen tells add from edit only by the
     * titleName string.
     */
    private void startCardActivity(boolean addNew) {
        Intent cardIntent = new Intent(DutyFragmentManager.this, DutyCardAddActivity.class);
        if (addNew) {
            cardIntent.putExtra("titleName", getString(R.string.duty_card_add)); //新增卡
        } else {
            cardIntent.putExtra("titleName", getString(R.string.duty_card_edit));
            cardIntent.putExtra("index", selectedTab); //编辑卡
        }
        startActivityForResult(cardIntent, 0);
        // The menu is closed after each launch so it is hidden on return.
        editMode = false; //关闭
        updateMenuVisibility();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The what extra defaults to 0, which is ignored; 1 asks every page to refresh.
        int what = intent.getIntExtra("what", 0);
        switch (what) {
            case 1://刷新各页
                for (int i = 0; i < fragments.size(); i++) {
                    // The cast holds because updateTabs fills fragments only with DutyFragment
                    // instances.
                    DutyFragment fragment = (DutyFragment) fragments.get(i);
                    if (fragment != null) {
                        fragment.onRefresh();
                    }
                }
                break;
        }
    }

    /**
     * Clears the old highlight, reads the new index from tag_second, then moves the pager and
     * highlights the clicked tab.
     */
    public void onTabClick(View v) {
        tabButtons[selectedTab].setSelected(false);
        selectedTab = (Integer) v.getTag(R.id.tag_second);
        viewPager.setCurrentItem(selectedTab);
        tabButtons[selectedTab].setSelected(true);
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeps the tab highlight in step with swipes; position indexes tabButtons, which has
            // one entry per page.
            if (selectedTab != position) {
                tabButtons[selectedTab].setSelected(false);
            }
            tabButtons[position].setSelected(true);
            selectedTab = position;
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

}
