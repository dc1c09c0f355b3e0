/*
 * Lets the user find people to add as friends and send them friend requests, either by a paged
 * server search on account, nickname or unit name, or by matching the phone's address book against
 * the server. onCreate reads the mode from the intent and starts the first load. Every server or
 * contact-reading result comes back as a message to one handler, keyed by `what`: 0 is a search
 * page, 2 is the address-book match and 4 is the phone numbers that were read. The handler fills
 * the shared `users` list behind the adapter, and tapping a row's button goes through
 * sendFriendRequest.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.widget.EaseAlertDialog;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.UserAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.ContactsHelper;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索好友列表
 */
public class AddContactListActivity extends BaseActivity implements View.OnClickListener, XListView.XListViewListener {

  private TextView titleView;
  private ImageView backView;

  /**
   * Set to the newest instance in onCreate, so other code can reach the live screen.
   */
  public static AddContactListActivity instance = null;

  XListView listView;
  UserAdapter adapter;
  LinearLayout loadingLayout;

  /**
   * This same list object backs the adapter, so every change to it must be followed by
   * notifyDataSetChanged.
   */
  List<User> users = new ArrayList<User>();

  // 当前分页
  int pageIndex = 1;

  /**
   * Picks the parameter name that searchText is sent under: 0 is username, 1 is nickname and 2 is
   * unitName. Any other value sends neither, so the request carries only the ids and the paging.
   */
  int searchType = 0;
  String searchText = "";

  int addType = 0;// 添加好友的方式 0：按帐号、昵称或单位名称搜索 1：手机通讯录添加

  /**
   * Each call posts one page, and the reply comes back to the handler as what 0. The page number
   * is passed as a string because every form parameter is a string.
   */
  private void searchUsersByPage(String page_index) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid));
    params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid));
    switch (searchType) {
      case 0: // 安全帮帐号查询
        params.add(new BasicNameValuePair("username", searchText));
        break;
      case 1: // 昵称查询
        params.add(new BasicNameValuePair("nickname", searchText));
        break;
      case 2: // 单位名称查询
        params.add(new BasicNameValuePair("unitName", searchText));
        break;
    }

    // 分页时传递参数
    params.add(new BasicNameValuePair("page", page_index));
    // The size of 10 must match the "fewer than 10 rows" check in the what 0 branch, which decides
    // whether load-more stays on.
    params.add(new BasicNameValuePair("pageSize", "10"));
    PostThread t =
        new PostThread(this, handler, 0, "https://api.example/aqyh/android/user/getUserByName", params);
    t.start();
  }

  /**
   * Sends the mobiles string from ContactsHelper.readMobiles unchanged, and the reply arrives as
   * what 2.
   */
  private void loadAddressBook(String mobiles) {
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid));
    params.add(new BasicNameValuePair("userid", UserPrefs.getUser(this).userid));
    params.add(new BasicNameValuePair("mobiles", mobiles));
    PostThread t =
        new PostThread(this, handler, 2, "https://api.example/aqyh/android/user/getAddressBookList", params);
    t.start();
  }

  private void initViews() {

    // Touching outside can't cancel the spinner, so it stays up until the handler or the
    // friend-request thread dismisses it.
    progressDialog = new ProgressDialog(activity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCanceledOnTouchOutside(false);

    titleView = (TextView) this.findViewById(R.id.titleNameTV);
    backView = (ImageView) this.findViewById(R.id.titleBackIV);
    titleView.setText(getIntent().getStringExtra("titleName"));

    backView.setOnClickListener(this);

    listView = (XListView) findViewById(R.id.xListView);
    adapter = new UserAdapter(this, users);
    adapter.setOnItemClickListener(new UserAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(User user, int position, Button button) {
        sendFriendRequest(user.userid, user.name);
      }
    });
    listView.setAdapter(adapter);
    // Both pull gestures start off. Load-more is turned on only after a search page returns a full
    // 10 rows.
    listView.setPullLoadEnable(false);
    listView.setPullRefreshEnable(false);
    listView.setXListViewListener(this);
    // The empty view is added to the list's parent so that setEmptyView can show it while `users`
    // is empty. Its progressBarLL child is the loading indicator, shown at start and hidden when a
    // successful or server-rejected reply is handled.
    View emptyView = LayoutInflater.from(activity).inflate(R.layout.empty_view, null);
    loadingLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
    ((ViewGroup) listView.getParent()).addView(emptyView,
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    listView.setEmptyView(emptyView);
  }

  /**
   * Runs for every handler message, so the list's loading header and footer stop whether the reply
   * succeeded or not.
   */
  private void onLoadFinished() {
    listView.stopLoadMore();// 加载更多完成
    listView.stopRefresh();// 刷新完成
    listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
  }

  /**
   * Address-book mode loads everything in one request. Search mode restarts at page 1, so later
   * onLoadMore calls count up from there.
   */
  private void loadFirstPage() {
    if (addType == 1) {
      loadPhoneContacts();
    } else {
      pageIndex = 1;
      searchUsersByPage(String.valueOf(pageIndex));
    }
  }

  /**
   * Reading contacts happens off the main thread. The result is posted as what 4, and the handler
   * then decides whether to query the server.
   */
  private void loadPhoneContacts() {
    new Thread() {
      @Override
      public void run() {
        String mobiles = ContactsHelper.readMobiles(AddContactListActivity.this);
        Message message = handler.obtainMessage();
        message.obj = mobiles;
        message.what = 4;
        handler.sendMessage(message);
      }
    }.start();
  }

  @Override
  public void onRefresh() {
    // Clearing first is needed because search replies append to `users` instead of replacing it.
    users.clear();
    loadFirstPage();
  }

  /**
   * 申请添加好友
   */
  public void sendFriendRequest(final String username, final String reason) {
    // The checks run in this order: the user's own account, then an existing contact, and only
    // then a real request.
    if (EMChatManager.getInstance().getCurrentUser().equals(username)) {
      new EaseAlertDialog(this, R.string.not_add_myself).show();
      return;
    }

    // For an existing contact, being on the blacklist picks a different alert than an ordinary
    // friend.
    if (DemoHelper.getInstance().getContactList().containsKey(username)) {
      // 如果已经是好友
      if (EMContactManager.getInstance().getBlackListUsernames().contains(username)) {
        new EaseAlertDialog(this, R.string.user_already_in_contactlist).show();
        return;
      }
      new EaseAlertDialog(this, R.string.This_user_is_already_your_friend).show();
      return;
    }

    String st1 = getResources().getString(R.string.Is_sending_a_request);
    progressDialog.setMessage(st1);
    progressDialog.show();
    // addContact runs on a background thread. Both outcomes return through runOnUiThread because
    // the dialog and toasts must be touched on the UI thread.
    new Thread(new Runnable() {
      public void run() {

        try {
          String s = getResources().getString(R.string.Add_a_friend);
          // The request text is Add_a_friend, plus the current user's unitName in full-width
          // brackets when that name is not empty, giving for example "…（来自：unit）".
          if (CommonUtils.isEmpty(UserPrefs.getUser(activity).unitName)) {
            EMContactManager.getInstance().addContact(username, s);
          } else {
            EMContactManager.getInstance().addContact(username, s + "（来自：" + UserPrefs.getUser(activity).unitName + "）");
          }
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.dismiss();
              String s = getResources().getString(R.string.send_successful);
              Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
            }
          });
        } catch (final Exception e) {
          runOnUiThread(new Runnable() {
            public void run() {
              progressDialog.dismiss();
              String s2 = getResources().getString(R.string.Request_add_buddy_failure);
              // The exception's message is appended directly to the failure text.
              Toast.makeText(getApplicationContext(), s2 + e.getMessage(), Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }).start();
  }

  @Override
  public void onLoadMore() {
    // Example: after the first page (pageIndex 1), each pull-up asks for page 2, then 3, and so
    // on. Only loadFirstPage resets the count.
    pageIndex += 1;
    searchUsersByPage(String.valueOf(pageIndex));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.titleBackIV:
        finish();
        break;

      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.xlistview_layout1);
    instance = this;
    // Only addType 0 reads the search extras. In mode 1, searchText stays "" and is never sent,
    // because that mode doesn't call searchUsersByPage.
    addType = getIntent().getIntExtra("addType", 0);
    if (addType == 0) {
      searchText = getIntent().getStringExtra("searchStr");
      searchType = getIntent().getIntExtra("typeSearch", 0);
    }
    // Every reply dismisses the progress dialog and stops the list spinners before being
    // dispatched on `what`.
    handler = new ToastHandler(this) {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        onLoadFinished();
        progressDialog.dismiss();
        switch (msg.what) {
          case 0:// 搜索结果
            String result0 = (String) msg.obj;
            try {
              JSONObject json0 = new JSONObject(result0);
              String result = json0.getString("result");
              String msgStr = json0.getString("msg");
              // Rows are appended, so the pages pile up in `users`. This endpoint uses upper-case
              // keys.
              if ("ok".equals(result)) {
                JSONArray dataList = json0.getJSONArray("dataList");
                for (int i = 0, size = dataList.length(); i < size; i++) {
                  JSONObject userJson = dataList.getJSONObject(i);
                  User user = new User();
                  user.name = userJson.getString("OTHERNAME");
                  user.userid = userJson.getString("USERID");
                  user.unitName = userJson.getString("UNITNAME");
                  user.faceImagePath = userJson.getString("FACEIMAGEPATH");
                  users.add(user);
                }
                // Example: a page of 10 rows keeps load-more on, and 7 rows turn it off. A last
                // page of exactly 10 leaves it on, and the next page then comes back with 0 rows
                // and turns it off.
                if (dataList.length() < 10) {// 当前页不足10条，没有更多数据了，关闭自动加载更多
                  listView.setPullLoadEnable(false);
                } else {
                  listView.setPullLoadEnable(true);
                }
                loadingLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
              } else {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException e0) {
              e0.printStackTrace();
            }
            break;
          case 2:// 手机通讯录联系人查询结果
            String result2 = (String) msg.obj;
            try {
              JSONObject json2 = new JSONObject(result2);
              String result = json2.getString("result");
              String msgStr = json2.getString("msg");
              // The address-book result replaces the list. The list is cleared before the result
              // is checked, so a rejected reply also leaves it empty.
              users.clear();
              if ("ok".equals(result)) {
                JSONArray dataList = json2.getJSONArray("dataList");
                for (int i = 0, size = dataList.length(); i < size; i++) {
                  JSONObject userJson = dataList.getJSONObject(i);
                  User user = new User();
                  user.name = userJson.getString("othername");
                  user.userid = userJson.getString("userid");
                  // This endpoint uses camel-case keys, unlike the search reply, and it also fills
                  // in mobile.
                  user.unitName = userJson.getString("unitName");
                  user.mobile = userJson.getString("mobile");
                  user.faceImagePath = userJson.getString("faceImagePath");
                  users.add(user);
                }
                loadingLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
              } else {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(activity, msgStr, Toast.LENGTH_SHORT).show();
              }
            } catch (JSONException e0) {
              e0.printStackTrace();
            }
            break;
          case 4:// 读取手机通讯录完成
            String mobiles = (String) msg.obj;
            // An empty number string shows an alert and skips the server call.
            if (TextUtils.isEmpty(mobiles)) {
              new EaseAlertDialog(AddContactListActivity.this, "没有获取到手机联系人").show();
            } else {
              loadAddressBook(mobiles);
            }
            break;
        }
      }
    };

    initViews();

    // This must follow initViews, which creates progressDialog and loadingLayout.
    String st1 = getResources().getString(R.string.loadingSearchMessage);
    progressDialog.setMessage(st1);
    progressDialog.show();
    loadingLayout.setVisibility(View.VISIBLE);
    loadFirstPage();
  }
}
