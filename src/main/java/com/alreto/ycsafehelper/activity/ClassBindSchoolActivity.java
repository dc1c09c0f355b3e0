/*
 * Searches for a school unit and binds the group passed in the "Group" extra to it. On creation it
 * loads the unit already bound to the group (request 2) and, if that unit has an id, shows it in a
 * separate row with its own bind button. The search button or a pull-to-refresh posts the search
 * box text (request 0) and fills the list. Binding from either the list or that row goes through
 * confirmBind, which asks for confirmation and posts the join (request 5); on success the chosen
 * Unit is returned with result code 1 and the screen closes. One ToastHandler handles all three
 * replies, keyed on msg.what.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.Unit;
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

public class ClassBindSchoolActivity extends BaseActivity implements
		XListView.XListViewListener {

	public static ClassBindSchoolActivity instance = null;

	ImageView backButton;
	Button searchButton;
	EditText searchEdit;

	LinearLayout emptyProgressLayout;

	XListView listView;
	UnitAdapter adapter;

	LinearLayout correlationLayout;
	TextView unitNameView;
	Button bindButton;

	/**
	 * Unit already bound to the group, filled by the request-2 reply; it stays null until that
	 * reply reports "ok".
	 */
	Unit currentUnit;
	/**
	 * Unit about to be bound, set from a list row or from currentUnit just before confirmBind, and
	 * handed back to the caller after a successful bind.
	 */
	Unit selectedUnit;

	/**
	 * Must be non-null, because its id is read by both the bound-school request and the join
	 * request.
	 */
	Group group;

	// 数据
	List<Unit> units = new ArrayList<Unit>();

	private void initViews() {
		// One spinner dialog is shared by loading, searching and binding; touching outside it does
		// not dismiss it, so it stays up until the handler dismisses it on the reply.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);

		backButton = (ImageView) findViewById(R.id.titleBackIV);
		searchEdit = (EditText) findViewById(R.id.searchET);
		searchButton = (Button) findViewById(R.id.titleRightBtn);

		searchButton.setVisibility(View.VISIBLE);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		searchEdit.setVisibility(View.VISIBLE);
		// The hint text comes from the caller's "titleName" extra.
		searchEdit.setHint(getIntent().getStringExtra("titleName"));

		searchButton.setText("搜索");

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});

		correlationLayout = (LinearLayout) findViewById(R.id.correlationSchool);
		unitNameView = (TextView) findViewById(R.id.name);
		bindButton = (Button) findViewById(R.id.indicator);

		bindButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bound-school row's button confirms binding the already-bound unit; if that
				// unit has not been loaded yet, nothing happens.
				selectedUnit = currentUnit;
				if (currentUnit != null) {
					confirmBind();
				}

			}
		});

		// xlistview
		listView = (XListView) findViewById(R.id.xListView);
		adapter = new UnitAdapter(context, units);
		listView.setAdapter(adapter);

		// Only pull-to-refresh is enabled; onRefresh clears the list and repeats the search, and
		// onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		// 设置搜索结果顶部
		TextView resultTV = new TextView(this);
		resultTV.setText("搜索结果");
		resultTV.setTextColor(Color.GRAY);
		resultTV.setPadding(10, 6, 10, 6);
		resultTV.setBackgroundColor(Color.WHITE);
		resultTV.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				 LayoutParams.WRAP_CONTENT));
		resultTV.setTextSize(14);
		listView.addHeaderView(resultTV);

		// 添加空视图
		View emptyView = LayoutInflater.from(context).inflate(
				R.layout.empty_view, null);
		// The empty view's progress bar is kept so the handler can hide it on the first reply of
		// any kind.
		emptyProgressLayout = (LinearLayout) emptyView
				.findViewById(R.id.progressBarLL);
		emptyView.findViewById(R.id.emptyImg).setVisibility(View.GONE);
		TextView emptyTextView = (TextView) emptyView
				.findViewById(R.id.emptyText);
		emptyTextView.setText("您可以搜索关联学校");
		((ViewGroup) listView.getParent()).addView(emptyView,
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The empty view is added to the list's parent first, because it must be in the layout to
		// be shown when the list has no rows.
		listView.setEmptyView(emptyView);

	}

	private void requestUnitSearch() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The same search text is sent as both unit code and unit name, and the school id is sent
		// under two keys.
		params.add(new BasicNameValuePair("unitId", UserPrefs.getUser(context).schoolid));// 学校id
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("unitCode", searchEdit.getText().toString()
				.trim()));
		params.add(new BasicNameValuePair("unitName", searchEdit.getText().toString()
				.trim()));
		// Request code 0 ties this reply to the search case in the handler.
		PostThread unitSearchThread = new PostThread(context, handler,
				0, "http://school-safety.example/aqyh/android/group/toUnitByCode", params);
		unitSearchThread.start();
	}

	private void confirmBind() {
		// Does nothing without a selection; otherwise the join request is posted only after the
		// user confirms.
		if (selectedUnit != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setMessage("确定要绑定" + selectedUnit.name + "吗？")
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									progressDialog.setMessage("正在绑定，请稍候。。。");
									progressDialog.show();
									List<NameValuePair> params = new ArrayList<NameValuePair>();
									params.add(new BasicNameValuePair("userid",
											UserPrefs.getUser(context).userid));
									params.add(new BasicNameValuePair("schoolid",
											UserPrefs.getUser(context).schoolid));
									params.add(new BasicNameValuePair("unitId",
											selectedUnit.id));
									params.add(new BasicNameValuePair(
											"groupId", group.id));

									// Request code 5 routes the reply to the bind case in the
									// handler.
									PostThread thread = new PostThread(
											context, handler,
											5,
											"http://school-safety.example/aqyh/android/group/joinSchool",
											params);
									thread.start();
								}
							}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * Called on every reply, so the pull-to-refresh header always stops whether or not the request
	 * succeeded, and it shows the current time as the last refresh.
	 */
	private void finishRefresh() {
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}

	private void search() {
		progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
		progressDialog.show();
		requestUnitSearch();
	}

	@Override
	public void onRefresh() {
		// Clearing first empties the list on screen while the new search runs; a successful reply
		// clears it again before adding results.
		units.clear();
		adapter.notifyDataSetChanged();
		search();
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Asks for the unit currently bound to the group; the request-2 reply fills currentUnit and
	 * the bound-school row.
	 */
	public void loadBoundSchool() {
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs
				.getUser(context).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs
				.getUser(context).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		PostThread groupDetailThread = new PostThread(context, handler,
				2, "http://school-safety.example/aqyh/android/group/getSchool",
				params);
		groupDetailThread.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_class_bind_school);

		// The handler is built before initViews, but it touches views only when a reply arrives,
		// which can happen only after initViews and the first request have run.
		handler = new ToastHandler(context) {
			@SuppressWarnings("unused")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every reply, of any code, dismisses the dialog, hides the empty view's spinner
				// and stops the refresh header before the per-code handling.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				emptyProgressLayout.setVisibility(View.GONE);
			    finishRefresh();
				JSONObject res;
				String jsonData;
				String result;
				String msgString;
				switch (msg.what) {
				case 0:
					jsonData = (String) msg.obj;
					try {
						res = new JSONObject(jsonData);
						result = res.getString("result");
						msgString = res.getString("msg");
						// Only an "ok" reply replaces the list with dataList; otherwise the
						// previous rows stay and the server message is shown. A reply missing any
						// key read here is caught and only logged.
						if ("ok".equals(result)) {
							JSONArray dataList = res.getJSONArray("dataList");
							units.clear();
							for (int i = 0; i < dataList.length(); i++) {
								JSONObject unitObject = dataList
										.getJSONObject(i);
								Unit unit = new Unit();
								unit.name = unitObject.getString("unitname");
								unit.unitFatherName = unitObject.getString("unitFatherName");
								unit.id = unitObject.getString("id");
								units.add(unit);
							}
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(context, msgString,
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				case 2:
					jsonData = (String) msg.obj;
					try {
						res = new JSONObject(jsonData);
						result = res.getString("result");

						msgString = res.getString("msg");
						if ("ok".equals(result)) {
							currentUnit = new Unit();
							currentUnit.name = res.getString("unitName");
							currentUnit.id = res.getString("unitId");
							// currentUnit is set even when the returned id is empty, but the row
							// is made visible only for a non-empty id.
							if (!TextUtils.isEmpty(currentUnit.id)) {
								unitNameView.setText(currentUnit.name);
								correlationLayout.setVisibility(View.VISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 5:
					jsonData = (String) msg.obj;
					try {
						res = new JSONObject(jsonData);
						result = res.getString("result");
						msgString = res.getString("msg");
						// On success the selected unit goes back to the caller as the "Unit" extra
						// with result code 1; the server message is toasted in both outcomes.
						if ("ok".equals(result)) {
							Intent intent = new Intent();
							intent.putExtra("Unit", selectedUnit);
							setResult(1, intent);
							finish();
						}
						Toast.makeText(context, msgString, Toast.LENGTH_SHORT)
								.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			};

		};
		// Read before initViews and loadBoundSchool, since loadBoundSchool sends group.id.
		group = (Group) getIntent().getSerializableExtra("Group");

		instance = this;
		initViews();
		loadBoundSchool();
	}

	/**
	 * Holds the same list object that the handler clears and refills, so calling
	 * notifyDataSetChanged there is enough to redraw the rows.
	 */
	class UnitAdapter extends BaseAdapter {

		Context context;
		List<?> items;

		public UnitAdapter(Context context, List<?> items) {
			this.context = context;
			this.items = items;

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, final View convertView,
				ViewGroup parent) {
			final ViewHolder vHolder;
			// Rows are recycled: a row is inflated and its child views cached in a ViewHolder tag
			// only when no view is offered for reuse.
			View view = convertView;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.item_search_edit, null);

				vHolder = new ViewHolder();

				vHolder.nameView = (TextView) view.findViewById(R.id.name);
				vHolder.extraView = (TextView) view.findViewById(R.id.extra);
				vHolder.bindButton = (Button) view.findViewById(R.id.indicator);

				view.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) view.getTag();
			}
			// 设置显示数据
			final Unit unit = (Unit) items.get(position);
			vHolder.nameView.setText(unit.name);
			vHolder.extraView.setText("所属机构：" + unit.unitFatherName);
			vHolder.bindButton.setText("绑定");
			// The listener is replaced on every bind, so a recycled row's button always selects
			// the unit that row currently shows.
			vHolder.bindButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectedUnit = unit;
					confirmBind();
				}
			});

			return view;
		}

	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView extraView;
		Button bindButton;
	}

}
