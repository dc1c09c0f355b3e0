/*
 * Shows one inspection risk record fetched from the server and offers status actions that depend
 * on the user's role and on the record's status. onCreate builds the handler, binds the views and
 * then posts a detail request. The reply arrives on the handler as message 0 and is parsed into a
 * Risk and two image URL lists. These then drive bindRiskData, which fills in the step timeline,
 * and updateActionButtons, which sets up the available actions. Each action either opens another
 * screen with the Risk or calls changeStatus, whose reply (message 7) refreshes a list screen and
 * closes this one.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlGridAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 巡查
 * 
 */
public class RiskClueDetailWithDealActivity extends BaseActivity {
	ImageView titleBackView;
	TextView titleNameView, rectifyPeopleView, rectifyRemarkView, rectifyTimeEndView, qrxxView,
			confirmView;
	private TextView qrrNameView, qrTimeView;
	private TextView processNameView, processTimeView;
	private TextView reportNameView, reportTimeView;
	private TextView assignNameView, confirmNameView, assignTimeView, reportRemarkView;
	private View qrrStepLayout, processStepLayout;
	LinearLayout riskClueLayout;
	LinearLayout dealBtnLayout;
	Button submitButton, upButton, closeButton;

	TextView riskCheckPersonView, riskAddDayView, riskTitleView, companyNameView;
	MyGridView imgGridView, rectifyImgGridView;

	/**
	 * Id copied from the XcBean passed in the intent; used only as the "riskid" parameter of the
	 * detail request.
	 */
	private long riskId;

	ImageUrlGridAdapter imageAdapter, rectifyImageAdapter;

	View step2Layout;
	View step3Layout;
	View step4Layout;
	ImageView step2Icon, step3Icon, step4Icon;
	private View reportStepView;

	/**
	 * These two lists are the same instances handed to the grid adapters and to GalleryActivity,
	 * so they are refilled in place and never replaced.
	 */
	ArrayList<String> riskImagePaths = new ArrayList<String>();
	ArrayList<String> rectifyImagePaths = new ArrayList<String>();
	/**
	 * Stays null until the first successful detail reply; changeStatus and every button listener
	 * dereference it, which works only because the listeners are attached after parsing.
	 */
	Risk risk;

	/**
	 * Needs the "Hidden" extra to be a non-null XcBean and needs progressDialog, which is created
	 * in initViews. The reply is delivered to the handler with what 0.
	 */
	private void loadRiskDetail() {
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		XcBean taskBean = (XcBean) getIntent().getSerializableExtra("Hidden");
		riskId = taskBean.getId();
		ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		valuePairs.add(new BasicNameValuePair("riskid", riskId + ""));

		new PostThread(context, handler, 0, "http://server.example/aqyh/android/yhcj/info", valuePairs).start();
	}

	/**
	 * Assigned in onCreate so other screens can reach the latest open detail screen.
	 */
	public static RiskClueDetailWithDealActivity instance = null;

	/**
	 * Posts a status change for the loaded record. It sends risk.lid as "id" and risk.id as
	 * "riskid", plus user ids and names read from ObjectPrefs, each defaulting to "" when unset.
	 * For example, confirming rectification calls changeStatus("11").
	 */
	private void changeStatus(String status) {
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		valuePairs.add(new BasicNameValuePair("id", risk.lid + ""));
		valuePairs.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		valuePairs.add(new BasicNameValuePair("status", status));
		valuePairs.add(new BasicNameValuePair("riskid", risk.id + ""));
		valuePairs.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		valuePairs.add(new BasicNameValuePair("wgUserId",
				ObjectPrefs.getString(this, "xuncha_userid", "")));
		valuePairs.add(new BasicNameValuePair("wgUserName", ObjectPrefs.getString(this,
				"xuncha_username", "")));
		valuePairs.add(new BasicNameValuePair("safeUserId",
				ObjectPrefs.getString(this, "safe_userid", "")));
		valuePairs.add(new BasicNameValuePair("safeUserName", ObjectPrefs.getString(this,
				"safe_username", "")));
		valuePairs.add(new BasicNameValuePair("ldUserId",
				ObjectPrefs.getString(this, "ld_userid", "")));
		valuePairs.add(new BasicNameValuePair("ldUserName", ObjectPrefs.getString(this,
				"ld_uername", "")));
		// The reply comes back to the handler as what 7.
		new PostThread(context, handler, 7, "http://server.example/aqyh/android/yhcl/change", valuePairs).start();
	}

	private void initHandler() {
		handler = new ToastHandler(context) {
			@SuppressWarnings("deprecation")
			public void handleMessage(android.os.Message msg) {
				// The dialog is dismissed for every message, whatever its code, before the reply
				// is parsed.
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:// 加载详情
					String response = (String) msg.obj;
					JSONObject object = null;
					String resultStatus = null;
					String resultMsg = null;
					try {
						object = new JSONObject(response);
						resultStatus = object.getString("result");
						resultMsg = object.getString("msg");
						// Any result other than "ok" shows the server's msg and stops, leaving the
						// detail layout hidden.
						if (!"ok".equals(resultStatus)) {
							Toast.makeText(context, resultMsg, Toast.LENGTH_SHORT).show();
							return;
						}
						JSONObject json = object.getJSONObject("datalist");
						// A local Risk is filled first and copied to the field only after all keys
						// parse, so a JSONException part way through leaves the previous record
						// untouched.
						Risk risk = new Risk();

						// getString throws JSONException when a key is absent, which ends parsing
						// in the catch below. The keys read without a has() check are therefore
						// required in every reply.
						risk.id = json.getString("id");
						risk.risktitle = json.getString("risktitle");
						risk.riskaddday = json.getString("riskaddday");
						risk.image = json.getString("image");
						if (json.has("norisk"))
							risk.noRisk = json.getString("norisk");
						// When norisk is "1", qymc comes from base2; otherwise it comes from qymc.
						// In both cases a JSON null leaves the field unchanged.
						if (json.has("norisk") && "1".equals(risk.noRisk)) {
							if (!json.isNull("base2"))
								risk.qymc = json.getString("base2");
						} else {
							if (!json.isNull("qymc"))
								risk.qymc = json.getString("qymc");
						}
						// Reassigns qymc whenever the key is present and noRisk is not "1", after
						// the null-checked read above.
						if (json.has("qymc") && !"1".equals(risk.noRisk))
							risk.qymc = json.getString("qymc");
						risk.qyid = json.getString("qyid");
						risk.riskdetail = json.getString("riskdetail");
						risk.riskcheckperson = json.getString("othername");
						risk.status = json.getString("status");
						risk.userid = json.getString("userid");
						risk.qrxx = json.getString("qrxx");
						risk.rectifyPeople = json.getString("rectifypeople");
						risk.rectifyuserid = json.getString("rectifyuserid");
						// Keys checked with has() are optional; when one is absent the Risk field
						// keeps whatever value it was constructed with.
						if (json.has("rectifytime"))
							risk.rectifytime = json.getString("rectifytime");
						if (json.has("assigntime"))
							risk.assigntime = json.getString("assigntime");
						if (json.has("rectifyremark"))
							risk.rectifyRemark = json.getString("rectifyremark");
						if (json.has("rectifyimg"))
							risk.rectifyImg = json.getString("rectifyimg");
						if (json.has("qrrid")) {
							risk.qrrid = json.getString("qrrid");
						}
						if (json.has("next")) {
							risk.next = json.getString("next");
						}
						if (json.has("status_cn")) {
							risk.status_cn = json.getString("status_cn");
						}
						if (json.has("lid")) {
							risk.lid = json.getString("lid");
						}
						if (json.has("unitname")) {
							risk.unitname = json.getString("unitname");
						}
						if (json.has("qrr")) {
							risk.qrr = json.getString("qrr");
						}
						if (json.has("qrrtime")) {
							risk.qrrtime = json.getString("qrrtime");
						}
						if (json.has("qrrname")) {
							risk.qrrname = json.getString("qrrname");
						}
						if (json.has("reportname")) {
							risk.reportname = json.getString("reportname");
						}
						if (json.has("reporttime")) {
							risk.reporttime = json.getString("reporttime");
						}
						if (json.has("reportRemark")) {
							risk.reportRemark = json.getString("reportRemark");
						}

						RiskClueDetailWithDealActivity.this.risk = risk;
						if (!CommonUtils.isEmpty(RiskClueDetailWithDealActivity.this.risk.image)) {
							String[] strings = RiskClueDetailWithDealActivity.this.risk.image
									.split(",");
							// Cleared before refilling, so a repeated load does not append
							// duplicates to the list the adapter is showing.
							if (riskImagePaths.size() > 0) {
								riskImagePaths.clear();
							}
							// Each comma-separated path gets the server prefix; for example
							// "a.jpg,b.jpg" becomes two full URLs in the same order.
							for (int i = 0; i < strings.length; i++) {
								riskImagePaths.add("http://server.example/aqyh/" + strings[i]);
							}
						}
						// When rectifyImg is empty, this list keeps its previous contents; on a
						// first load it stays empty, so step 3 then depends only on rectifyPeople.
						if (!CommonUtils.isEmpty(risk.rectifyImg)) {
							String[] strings = risk.rectifyImg.split(",");
							if (rectifyImagePaths.size() > 0) {
								rectifyImagePaths.clear();
							}
							for (int i = 0; i < strings.length; i++) {
								rectifyImagePaths.add("http://server.example/aqyh/" + strings[i]);
							}
						}
						// The layout is revealed before binding; bindRiskData and
						// updateActionButtons both read the field risk that was just set.
						riskClueLayout.setVisibility(View.VISIBLE);
						bindRiskData();
						updateActionButtons();
					} catch (JSONException e) {
						// On a parse failure the dialog is already gone and the detail layout
						// stays hidden as set in initViews.
						e.printStackTrace();
					}
					break;
				case 5:
					response = (String) msg.obj;
					JSONObject actionObject = null;
					String actionResult = null;
					String actionMsg = null;
					try {
						actionObject = new JSONObject(response);
						actionResult = actionObject.getString("result");
						actionMsg = actionObject.getString("msg");
						// On "ok", RiskCluesListActivity and WorkFragment are refreshed if they
						// exist, and then this screen finishes.
						if ("ok".equals(actionResult)) {
							try {
								if (RiskCluesListActivity.instance != null)
									RiskCluesListActivity.instance.onRefresh();
								if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
									WorkFragment.instance.loadFirstPage();
								}
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The server message is shown whether or not the action succeeded.
						Toast.makeText(context, actionMsg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 7:
					response = (String) msg.obj;
					JSONObject changeObject = null;
					String changeResult = null;
					String changeMsg = null;
					try {
						changeObject = new JSONObject(response);
						changeResult = changeObject.getString("result");
						changeMsg = changeObject.getString("msg");
						// A successful status change refreshes RiskListActivity only, then closes
						// this screen.
						if ("ok".equals(changeResult)) {
							if (RiskListActivity.instance != null) {
								RiskListActivity.instance.onRefresh();
							}
							finish();
						}
						Toast.makeText(context, changeMsg, Toast.LENGTH_SHORT).show();

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}

		};
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// The dialog cannot be cancelled by the user, so the screen stays blocked until the
		// handler dismisses it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		titleNameView = (TextView) findViewById(R.id.titleNameTV);
		titleBackView = (ImageView) findViewById(R.id.titleBackIV);
		titleNameView.setText(getIntent().getStringExtra("titleName"));
		titleBackView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rectifyTimeEndView = ((TextView) findViewById(R.id.rectifyTimeEnd));

		riskClueLayout = (LinearLayout) findViewById(R.id.risk_clue_lay);
		// Kept hidden until a detail reply has been parsed successfully.
		riskClueLayout.setVisibility(View.GONE);

		step2Layout = findViewById(R.id.step_layout2);
		step3Layout = findViewById(R.id.step_layout3);
		step4Layout = findViewById(R.id.step_layout4);

		qrrStepLayout = findViewById(R.id.step_qrr);
		qrrNameView = (TextView) findViewById(R.id.qrrName);
		qrTimeView = (TextView) findViewById(R.id.qrTime);

		processStepLayout = findViewById(R.id.step_process);
		processNameView = (TextView) findViewById(R.id.processName);
		processTimeView = (TextView) findViewById(R.id.processTime);

		assignNameView = (TextView) findViewById(R.id.assignName);

		reportStepView = findViewById(R.id.step_report);
		reportTimeView = (TextView) findViewById(R.id.report_time);
		reportNameView = (TextView) findViewById(R.id.report_name);
		reportRemarkView = (TextView) findViewById(R.id.reportRemark);
		step2Icon = (ImageView) findViewById(R.id.step2);
		step3Icon = (ImageView) findViewById(R.id.step3);
		step4Icon = (ImageView) findViewById(R.id.step4);

		rectifyPeopleView = ((TextView) findViewById(R.id.rectifyPeople));
		rectifyRemarkView = ((TextView) findViewById(R.id.rectifyRemark));
		qrxxView = ((TextView) findViewById(R.id.qrxx));
		confirmView = ((TextView) findViewById(R.id.confirm));
		confirmNameView = (TextView) findViewById(R.id.confirmName);
		assignTimeView = (TextView) findViewById(R.id.assignTime);

		submitButton = ((Button) findViewById(R.id.submitBtn));
		upButton = ((Button) findViewById(R.id.upBtn));
		closeButton = ((Button) findViewById(R.id.closeBtn));
		dealBtnLayout = (LinearLayout) findViewById(R.id.deal_btn_lay);
		riskCheckPersonView = ((TextView) findViewById(R.id.riskcheckperson));
		riskAddDayView = ((TextView) findViewById(R.id.riskaddday));
		riskTitleView = ((TextView) findViewById(R.id.risktitle));
		companyNameView = ((TextView) findViewById(R.id.qyET));

		imgGridView = ((MyGridView) findViewById(R.id.imgGridView));
		rectifyImgGridView = ((MyGridView) findViewById(R.id.imgGridView_R));

		int screenWidth = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720);
		int itemWidth = (screenWidth * 7 / 8 - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(context, 2.0F) * 4) / 3;

		// The adapter keeps the riskImagePaths reference, so the notifyDataSetChanged call in
		// bindRiskData is enough to show newly loaded images.
		imageAdapter = new ImageUrlGridAdapter(context, riskImagePaths);
		imgGridView.setAdapter(imageAdapter);
		imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the gallery on the tapped image: position goes in "ID", the whole URL list
				// goes in "imgPaths", and isDo is false.
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", riskImagePaths);
				startActivity(intent);
			}
		});

		rectifyImageAdapter = new ImageUrlGridAdapter(context, rectifyImagePaths);
		rectifyImgGridView.setAdapter(rectifyImageAdapter);
		rectifyImgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", rectifyImagePaths);
				startActivity(intent);
			}
		});
	}

	/**
	 * Shows a set of actions chosen by user role and record status. Role 3 with status "0" gets
	 * three buttons. Status "4" gets "整改完成" when the current user is the rectifier, or when role 3
	 * and no rectifier is set. Role 3 with status "3" gets a confirmation. All other cases hide
	 * the actions.
	 */
	private void updateActionButtons() {
		// 保卫处：指派
		if (UserPrefs.getUser(context).roleid == 3 && "0".equals(risk.status)) {
			closeButton.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			upButton.setVisibility(View.VISIBLE);

			submitButton.setText("指派");
			// The close button moves the record to status "1" directly, with no confirmation.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					changeStatus("1");
				}
			});
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueDealActivity.class);
					intent.putExtra("titleName", "巡查指派");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});
			upButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(context, RiskAddActivity.class);
					intent.putExtra("titleName", "上报隐患");
					intent.putExtra("Hidden", risk);
					intent.putExtra("imgStrings", riskImagePaths);
					// Request code 1 is matched in onActivityResult, which closes this screen when
					// the report screen returns result 1.
					startActivityForResult(intent, 1);
				}
			});
		} else if ("4".equals(risk.status)
				&& ((UserPrefs.getUser(context).roleid == 3 && TextUtils.isEmpty(risk.rectifyuserid)) || risk.rectifyuserid
						.equals(UserPrefs.getUser(context).userid))) {
			// Reached for status "4" when the rectifier id equals the current user id, or when the
			// user has role 3 and rectifyuserid is empty.
			submitButton.setVisibility(View.VISIBLE);

			submitButton.setText("整改完成");
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(context, RiskClueDealActivity.class);
					intent.putExtra("titleName", "巡查整改");
					intent.putExtra("Hidden", risk);
					startActivity(intent);
				}
			});
		} else if ("3".equals(risk.status) && UserPrefs.getUser(context).roleid == 3) {
			submitButton.setVisibility(View.VISIBLE);

			submitButton.setText("确认整改");
			submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The status is changed to "11" only after the user accepts the dialog;
					// choosing cancel does nothing.
					new AlertDialog.Builder(context).setTitle(R.string.prompt)
							.setMessage("确认已整改完成吗？")
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									changeStatus("11");
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			});

		} else {
			// In this branch the submit and up buttons and their container are hidden.
			submitButton.setVisibility(View.GONE);
			upButton.setVisibility(View.GONE);
			dealBtnLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the text fields from risk and then decides which timeline steps are visible from the
	 * status and from which fields are non-empty. Must run after both image lists are filled,
	 * because step 3 checks rectifyImagePaths.
	 */
	private void bindRiskData() {
		riskAddDayView.setText(CommonUtils.friendlyTime(risk.riskaddday));
		riskCheckPersonView.setText(risk.riskcheckperson);
		riskTitleView.setText(risk.risktitle);
		companyNameView.setText(risk.qymc);
		rectifyPeopleView.setText(risk.rectifyPeople);
		assignTimeView.setText(CommonUtils.friendlyTime(risk.assigntime));
		rectifyTimeEndView.setText(CommonUtils.friendlyTime(risk.rectifytime));
		assignNameView.setText(risk.qrrname);
		qrxxView.setText("备注：" + risk.qrxx);
		rectifyRemarkView.setText("处理情况：" + risk.rectifyRemark);

		reportNameView.setText(risk.reportname);
		reportTimeView.setText(CommonUtils.friendlyTime(risk.reporttime));
		reportRemarkView.setText(risk.reportRemark);

		imageAdapter.notifyDataSetChanged();
		rectifyImageAdapter.notifyDataSetChanged();

		// Statuses "0" and "2" show no later steps; only "2" turns on the report step.
		if ("0".equals(risk.status) || "2".equals(risk.status)) {
			step2Layout.setVisibility(View.GONE);
			step3Layout.setVisibility(View.GONE);
			qrrStepLayout.setVisibility(View.GONE);
			processStepLayout.setVisibility(View.GONE);
			if ("2".equals(risk.status))
				reportStepView.setVisibility(View.VISIBLE);
		}
		else if ("4".equals(risk.status)) {
			// Status "4" shows the assignment step only.
			step2Layout.setVisibility(View.VISIBLE);
			step3Layout.setVisibility(View.GONE);
			qrrStepLayout.setVisibility(View.GONE);
			processStepLayout.setVisibility(View.GONE);
		} else {
			// Other statuses show each step only when its data exist. For example, with qrrname
			// and assigntime set, rectifyPeople empty, no rectify images, and qrr and qrrtime set:
			// step 2 shows, step 3 hides, and qrr appears in the process step rather than the qrr
			// step.
			if (!TextUtils.isEmpty(risk.qrrname) && !TextUtils.isEmpty(risk.assigntime)) {
				step2Layout.setVisibility(View.VISIBLE);
			} else {
				step2Layout.setVisibility(View.GONE);
			}
			if (TextUtils.isEmpty(risk.rectifyPeople) && rectifyImagePaths.size() <= 0) {
				step3Layout.setVisibility(View.GONE);
			} else {
				step3Layout.setVisibility(View.VISIBLE);
				rectifyImageAdapter.notifyDataSetChanged();
			}

			// The qrr data go into the process step when no rectifier is named, and into the qrr
			// step otherwise, so only one of the two is visible.
			if (TextUtils.isEmpty(risk.qrr) || TextUtils.isEmpty(risk.qrrtime)) {
				qrrStepLayout.setVisibility(View.GONE);
			} else {
				if (TextUtils.isEmpty(risk.rectifyPeople)) {
					processStepLayout.setVisibility(View.VISIBLE);
					qrrStepLayout.setVisibility(View.GONE);
					processNameView.setText(risk.qrr);
					processTimeView.setText(CommonUtils.friendlyTime(risk.qrrtime));
				} else {
					processStepLayout.setVisibility(View.GONE);
					qrrStepLayout.setVisibility(View.VISIBLE);
					qrrNameView.setText(risk.qrr);
					qrTimeView.setText(CommonUtils.friendlyTime(risk.qrrtime));
				}
			}
		}

		confirmView.setText(risk.status_cn);

		// Step 4 is shown only when next is non-empty, with "处理人: " plus next. For status "11"
		// with no next, and in every other empty case, it is hidden.
		if ("11".equals(risk.status) && TextUtils.isEmpty(risk.next)) {
			step4Layout.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(risk.next)) {
			confirmNameView.setText("处理人: " + risk.next);
			step4Layout.setVisibility(View.VISIBLE);
		} else {
			confirmNameView.setText("");
			step4Layout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the report screen started with request code 1 is handled here; result code 1 means
		// the report went through.
		if (requestCode == 1 && resultCode == 1) {
			if (RiskListActivity.instance != null)
				RiskListActivity.instance.onRefresh();
			// finish only schedules closing, so the WorkFragment refresh below still runs.
			finish();
			if (WorkFragment.instance != null && WorkFragment.instance.isAdded())
				WorkFragment.instance.loadFirstPage();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_clue_dedail);
		// The handler must exist before any request is posted, and initViews must create
		// progressDialog before loadRiskDetail shows it, so this order is required.
		initHandler();
		instance = this;
		initViews();
		loadRiskDetail();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
