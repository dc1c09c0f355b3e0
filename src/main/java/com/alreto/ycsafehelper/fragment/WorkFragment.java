package com.alreto.ycsafehelper.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.MenuAdapter;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.RankingListActivity;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.CustomMenu;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CircleTransformation;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkFragment extends BaseFragment {

	public static WorkFragment instance = null;

	ProgressDialog progressDialog;
	ToastHandler responseHandler;

	TextView titleText;
	ImageView logoImage;

	LinearLayout headLayout;
	TextView unitNameText;
	TextView unitFatherText;
	TextView rankingText;
	TextView riskNumView;

	TextView dataTimeText;

	User user;

	MyGridView gridView;
	MenuAdapter menuAdapter;
	List<CustomMenu> menus;

	private int unDealCount;

	private void initViews(View view) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		titleText = (TextView) view.findViewById(R.id.titleNameTV);
		logoImage = (ImageView) view.findViewById(R.id.mainLogoImg);
		titleText.setText(R.string.main_tab_work);
		logoImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (MainActivity.instance != null) {
					MainActivity.instance.toggleDrawer();
				}
			}
		});
		Glide.with(getActivity()).load("http://app-server.example" + UserPrefs.getUser(getActivity()).faceImagePath)
				.transform(new CircleTransformation(getActivity())).dontAnimate().placeholder(R.drawable.avatar_default_circle).into(logoImage);

		headLayout = (LinearLayout) view.findViewById(R.id.head_top);
		headLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), RankingListActivity.class).putExtra("titleName", getString(R.string.ranking_list_title)));
			}
		});
		unitNameText = (TextView) view.findViewById(R.id.unitName);
		unitFatherText = (TextView) view.findViewById(R.id.unitFather);
		rankingText = (TextView) view.findViewById(R.id.ranking);
		riskNumView = (TextView) view.findViewById(R.id.riskNum);

		dataTimeText = (TextView) view.findViewById(R.id.dataTime);

		unitNameText.setText(user.unitName);
		unitFatherText.setText(user.unitFatherName);

		menus = new ArrayList<CustomMenu>();
		gridView = (MyGridView) view.findViewById(R.id.mGridView);
		menuAdapter = new MenuAdapter(getActivity(), menus);
		gridView.setAdapter(menuAdapter);
		refreshMenus();
	}

	private void initResponseHandler() {
		responseHandler = new ToastHandler(getActivity()) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();

				String jsonString = null;
				JSONObject jsonObject = null;

				// what 0: first page summary, what 2: user case count
				switch (msg.what) {

				case 0:
					jsonString = (String) msg.obj;
					try {
						jsonObject = new JSONObject(jsonString);
						String result = jsonObject.getString("result");
						String message = jsonObject.getString("msg");

						if ("ok".equals(result)) {
							clueCount = jsonObject.getString("clueCount");
							sort = jsonObject.getString("sort");
							unDealed = jsonObject.getString("unDealed");
							isReport = jsonObject.getString("isReport");
							riskCount = jsonObject.getString("riskCount");
							pinNum = jsonObject.getString("pinNum");
							date = jsonObject.getString("date");
							riskNum = jsonObject.getString("riskNum");

							if (jsonObject.has("hasUKey")) {
								User localUser = UserPrefs.getUser(getActivity());
								localUser.hasUKey = jsonObject.getString("hasUKey");
								UserPrefs.saveUser(getActivity(), localUser);
							}

							updateHeader();

						} else {
							Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					jsonString = (String) msg.obj;
					try {
						jsonObject = new JSONObject(jsonString);
						String result = jsonObject.getString("result");
						String message = jsonObject.getString("msg");

						if ("ok".equals(result)) {

							if (jsonObject.has("data")) {
								unDealCount = jsonObject.getInt("data");
							}

							refreshMenus();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}

		};
	}

	String clueCount = "0";
	String sort = "0";
	String unDealed = "0";
	String isReport = "0";
	String riskCount = "0";
	String pinNum = "0";
	String date = "";
	String riskNum = "0";

	private void updateHeader() {
		rankingText.setText(sort);
		dataTimeText.setText("当前数据更新时间：" + date);
		riskNumView.setText(riskNum);

		refreshMenus();
	}

	private void refreshMenus() {
		menus.clear();

		if (user.roleid == 3 || user.roleid == 5) {
			CustomMenu menu = new CustomMenu();
			menu.title = "我的巡查";
			menu.imgId = R.drawable.tabwork_mycheck_bg;
			menu.status = "1";
			menu.tag = 1;
			menus.add(menu);

			menu = new CustomMenu();
			menu.title = "巡查处理";
			menu.count = unDealed;
			menu.imgId = R.drawable.tabwork_inspectionprocess_bg;
			menu.tag = 2;
			menu.unDealCount = unDealCount;
			menus.add(menu);

			if (user.roleid == 3) {
				menu = new CustomMenu();
				menu.title = "整改通知";
				menu.imgId = R.drawable.tabwork_noticefix_bg;
				menu.tag = 5;
				menus.add(menu);
			}
			menu = new CustomMenu();
			menu.title = "统计";
			menu.imgId = R.drawable.tabwork_statistic_bg;
			menu.tag = 6;
			menu.toNext = "http://app-server.example/aqyh/android/workStationStatistics/statisticsPage?userid="
					+ UserPrefs.getUser(getActivity()).userid;
			menu.isWeb = true;
			menus.add(menu);
		}

		if (user.roleid == 4) {
			CustomMenu menu = new CustomMenu();
			menu.title = "我的巡查";
			menu.imgId = R.drawable.tabwork_mycheck_bg;
			menu.status = "1";
			menu.tag = 1;
			menus.add(menu);

		}

		if (user.roleid == 2) {
			CustomMenu menu = new CustomMenu();
			menu.title = "整改通知";
			menu.imgId = R.drawable.tabwork_noticefix_bg;
			menu.tag = 5;
			menus.add(menu);

			menu = new CustomMenu();
			menu.title = "统计";
			menu.imgId = R.drawable.tabwork_statistic_bg;
			menu.tag = 6;
			menu.toNext = "http://app-server.example/aqyh/android/workStationStatistics/statisticsPage?userid="+ UserPrefs.getUser(getActivity()).userid;
			menu.isWeb = true;
			menus.add(menu);
		}



		if (ObjectPrefs.getBoolean4(getActivity(), "IS_VIEW_ALARM", false)) {
			CustomMenu menu = new CustomMenu();
			menu.title = "报警列表";
			menu.context = "....";
			menu.imgId = R.drawable.tabwork_alarmlist_bg;
			menu.tag = 8;
			menu.toNext = "http://app-server.example/oka_center/alarmApi/listAlarmPage?userId=" + UserPrefs.getUser(getActivity()).userid;
			menu.isWeb = true;
			menus.add(menu);

		}
		if (ObjectPrefs.getBoolean4(getActivity(), "IS_SEND_ALARM", false)) {
			CustomMenu menu = new CustomMenu();
			menu.title = "一键报警";
			menu.imgId = R.drawable.tabwork_alarm_bg;
			menu.tag = 9;
			menus.add(menu);
		}
		if (ObjectPrefs.getBoolean4(getActivity(), "IS_VIEW_ALARM", false)) {
			CustomMenu menu = new CustomMenu();
			menu.title = "视频监控";
			menu.imgId = R.drawable.tabwork_vedio_bg;
			menu.tag = 10;
			menus.add(menu);
		}

		menuAdapter.notifyDataSetChanged();
	}

	public void loadFirstPage() {
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		postParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));

		new PostThread(getActivity(), responseHandler, 0, "http://app-server.example/aqyh/android/login/firstPage", postParams).start();
	}

	public void setUnreadBadge(int userUnReadCount) {
		if (isAdded()) {

			if (userUnReadCount > 0) {
				getView().findViewById(R.id.unread_mine_number).setVisibility(View.VISIBLE);
			} else {
				getView().findViewById(R.id.unread_mine_number).setVisibility(View.INVISIBLE);
			}
		}
	}

	public void loadUserCase() {
		ArrayList<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		postParams.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));

		new PostThread(getActivity(), responseHandler, 2, "http://app-server.example/aqyh/android/yhcj/getUserCase", postParams).start();
	}

	public void refreshUserInfo() {
		user.unitName = UserPrefs.getUser(getActivity()).unitName;
		user.name = UserPrefs.getUser(getActivity()).name;
		unitNameText.setText(user.unitName);
		unitFatherText.setText(user.unitFatherName);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		instance = this;
		initResponseHandler();

		EventBus.getDefault().register(this);

		user = UserPrefs.getUser(getActivity());

		initViews(getView());
		loadFirstPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		return inflater.inflate(R.layout.fragment_main_work, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEventMainThread(EventBus_Event event) {
		switch (event.getWhat()) {
		case 1:
			refreshMenus();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.info("HomeFragment", "onResume");
		loadUserCase();
	}
}
