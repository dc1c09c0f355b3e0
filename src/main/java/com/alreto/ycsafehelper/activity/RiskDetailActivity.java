/*
 * Shows one hazard record passed in the launching Intent under "Hidden" and lets permitted users
 * close it out or abolish it. onCreate reads the Risk, turns its two comma-separated file lists
 * into full image URLs, then calls initViews, which wires the title bar, decides which action
 * buttons appear, builds both photo grids and ends with fillViews copying the record into the text
 * views. Abolishing posts userid and riskId through a RequestThread that reports to the handler
 * installed at the end of onCreate. The static currentActivity is set first because initViews,
 * dialogs and the handler use it as their Context.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

//隐患详情
public class RiskDetailActivity extends BaseActivity {
	/**
	 * Static handle to the latest created instance, used as the Context for user prefs, dialogs
	 * and toasts; it must be assigned before initViews runs.
	 */
	public static RiskDetailActivity currentActivity = null;
	
	MyGridView photoGrid;//照片列表
	MyGridView finishPhotoGrid;//销号后的照片列表
	ImageUrlAdapter photoAdapter;
	ImageUrlAdapter finishPhotoAdapter;
	
	TextView titleText;
	ImageView backIcon;

	Button cancelButton;//销号按钮
	
	Button abolishButton;//废除按钮
	/**
	 * Deserialized from the "Hidden" extra in onCreate; every view and both buttons read it, and
	 * the close button forwards it unchanged to RiskRemoveActivity.
	 */
	Risk risk;
	//隐患信息项
	TextView unitName;//单位名称
	TextView checkUnitName;//检查单位名称
	TextView typeName;//隐患类型名称
	TextView processWay;//处理方式
	TextView reservedText;
	TextView detailText;//隐患描述
	TextView checkPersonText;//检查人
	TextView processDay;//处理期限
	TextView managePerson;//管理人员
	TextView riskTitle;//隐患标题
	TextView leadPerson;//负责人
	TextView gradeText;//风险等级
	TextView addDay;//填报日期
	TextView stateText;//状态标签
	TextView finishDetailText;//整改情况描述
	TextView finishDayText;//整改日期
	TextView abolishTypeText;//废除状态
	LinearLayout finishDetailLayout;//整改情况描述
	LinearLayout finishDayLayout;//完成的时间
	LinearLayout photoLayout;//照片列表
	
	/**
	 * Full photo URLs, filled in onCreate before initViews hands this same list to its adapter and
	 * later to the gallery Intent.
	 */
	ArrayList<String>photoUrls=new ArrayList<String>();
	/**
	 * Photos of the finished rectification, built from fileUrl1 and shown in the second grid.
	 */
	ArrayList<String>finishPhotoUrls=new ArrayList<String>();
	
	/**
	 * Must run after risk and currentActivity are set, since the button rules below read both.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.titleNameTV);
		backIcon = (ImageView) findViewById(R.id.titleBackIV);
		titleText.setText(getIntent().getStringExtra("titleName"));

		backIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		cancelButton= (Button) findViewById(R.id.titleRightBtn);
		// Shown only when abolish is not "1", riskstate is not "9" (the value fillViews labels
		// 已销号), and the record's adding unit equals the user's schoolid; otherwise visibility
		// stays as the layout declares it, though the click listener is attached either way.
		cancelButton.setText("销号");
		//如果 没有被废除，没有被销号，并且是本单位的人，才显示
		if (!"1".equals(risk.abolish)&&!"9".equals(risk.riskstate)&&risk.riskaddunitid.equals(UserPrefs.getUser(context).schoolid)) {
			cancelButton.setVisibility(View.VISIBLE);
		}
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				//隐患销号
				Intent intent = new Intent();
				intent.setClass(context,RiskRemoveActivity.class);
				intent.putExtra("titleName", "隐患销号");
				intent.putExtra("Hidden", risk);
				startActivity(intent);
			}
		});
		// The abolish button gets its text, visibility and listener only inside the condition
		// below: the record is not abolished and was added by the logged-in userid.
		abolishButton= (Button) findViewById(R.id.titleRightBtn1);
		//如果没有被废除，并且是当前的账号登记的, 添加监听
		if (!"1".equals(risk.abolish) && risk.riskAddPersonId.equals(UserPrefs.getUser(currentActivity).userid)) {
			abolishButton.setText("废除");
			abolishButton.setVisibility(View.VISIBLE);
			abolishButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					//废除隐患
					if (UserPrefs.getUser(currentActivity).hasUKey.equals("1")) {
						// Only a hasUKey value of "1" reaches this confirm dialog that calls
						// abolishRisk; any other value gets a dialog whose positive button calls
						// Navigator.openGoodShopping instead.
						new AlertDialog.Builder(currentActivity).setMessage("\n您确认将该隐患废除吗？废除后该隐患将标记为无效隐患\n")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								abolishRisk();
							}
						}).setNegativeButton("取消", null).show();
					} else {
						new AlertDialog.Builder(currentActivity).setMessage("\nU盾授权用户可废除隐患！\n")
						.setPositiveButton("去购买U盾", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Navigator.openGoodShopping(currentActivity);
							}
						}).setNegativeButton("取消", null).show();
					}
				}
			});
		}
		
		unitName = (TextView) findViewById(R.id.unitname);
		checkUnitName = (TextView) findViewById(R.id.checkunitname);
		typeName = (TextView) findViewById(R.id.typename);
		processWay = (TextView) findViewById(R.id.riskprocessway);
		reservedText = (TextView) findViewById(R.id.reserved1);
		detailText = (TextView) findViewById(R.id.riskdetail);
		checkPersonText = (TextView) findViewById(R.id.riskcheckperson);
		processDay = (TextView) findViewById(R.id.riskprocessday);
		managePerson = (TextView) findViewById(R.id.riskmanageperson);
		riskTitle = (TextView) findViewById(R.id.risktitle);
		leadPerson = (TextView) findViewById(R.id.riskleadperson);
		gradeText = (TextView) findViewById(R.id.riskgrade);
		addDay = (TextView) findViewById(R.id.riskaddday);
		stateText = (TextView) findViewById(R.id.riskState);
		abolishTypeText = (TextView) findViewById(R.id.abolishType);
		finishDetailText = (TextView) findViewById(R.id.riskFinishDetail);
		finishDayText = (TextView) findViewById(R.id.riskfinishday);
		finishDayLayout = (LinearLayout) findViewById(R.id.riskfinishdayLL);
		finishDetailLayout = (LinearLayout) findViewById(R.id.riskFinishDetailLL);
		photoLayout = (LinearLayout) findViewById(R.id.imgGridView1LL);
		
		//照片列表
		progressDialog = new ProgressDialog(currentActivity);
		photoGrid = (MyGridView) findViewById(R.id.imgGridView);
		// Cell width for four columns: saved screen width (720 if none) minus 20dp of margin and
		// five 2dp gaps, divided by 4. If dp2px yields 40 and 4 on a 720 screen, w = 680 and
		// photoWidth = (680 - 20) / 4 = 165.
		int screenW = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720);
		int wdp = CommonUtils.dp2px(context, 20.0F);
		int w = screenW - wdp;
		int intervalHdp = CommonUtils.dp2px(context, 2.0F);
		int photoWidth = (w - intervalHdp * 5) / 4;
		photoAdapter = new ImageUrlAdapter(context,photoUrls,photoWidth);
		photoGrid.setAdapter(photoAdapter);
		// Passes the tapped position and the whole URL list, so the gallery opens at that photo
		// and can page through the rest.
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", photoUrls);
				startActivity(intent);
			}
		});
		finishPhotoGrid = (MyGridView) findViewById(R.id.imgGridView1);
		// Reuses photoWidth so both grids have the same thumbnail size.
		finishPhotoAdapter = new ImageUrlAdapter(context,finishPhotoUrls,photoWidth);
		finishPhotoGrid.setAdapter(finishPhotoAdapter);
		finishPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", finishPhotoUrls);
				startActivity(intent);
			}
		});
		
		// Runs last because it writes into the views looked up above.
		fillViews();
	}
	

	//废除隐患
	private void abolishRisk() {
		// Uses the progress dialog created in initViews; it stays up until the handler dismisses
		// it on any message.
		progressDialog.setMessage("正在废除，请稍后.....");
		progressDialog.show();
		ArrayList<NameValuePair> para = new ArrayList<NameValuePair>();
		para.add(new BasicNameValuePair("userid", UserPrefs.getUser(currentActivity).userid));
		para.add(new BasicNameValuePair("riskId", risk.id));//隐患id
		// The what value 0 must match case 0 in the handler, which onCreate assigns before any
		// click can reach this method.
		RequestThread thread = new RequestThread(this,handler,0,"https://risk-platform.example/aqyh/android/risk/abolish", para);
		thread.start();
	}

	/**
	 * Copies the record's fields into the text views and shows or hides the finish section from
	 * riskstate.
	 */
	private void fillViews(){
		unitName.setText(risk.unitname);
		checkUnitName.setText(risk.checkunitname);
		// Joins first-level name and type name, e.g. "Fire" and "Exits" show as "Fire--Exits".
		typeName.setText(risk.riskfirstname+"--"+risk.typename);
		processWay.setText(risk.riskprocessway);
		reservedText.setText(risk.reserved1);
		detailText.setText(risk.riskdetail);
		checkPersonText.setText(risk.riskcheckperson);
		processDay.setText(risk.riskprocessday);
		managePerson.setText(risk.riskmanageperson);
		riskTitle.setText(risk.risktitle);
		leadPerson.setText(risk.riskleadperson);
		gradeText.setText(risk.riskgrade);
 		addDay.setText(risk.riskaddday);
 		// Only riskstate "9" shows 已销号 and reveals the finish day, finish detail and finish photo
 		// sections; any other value, null included, hides all three.
 		if ("9".equals(risk.riskstate)) {
 			stateText.setText("已销号");
 			finishDayLayout.setVisibility(View.VISIBLE);
 			finishDetailLayout.setVisibility(View.VISIBLE);
 			photoLayout.setVisibility(View.VISIBLE);
		} else {
			stateText.setText("未销号");
			finishDayLayout.setVisibility(View.GONE);
 			finishDetailLayout.setVisibility(View.GONE);
 			photoLayout.setVisibility(View.GONE);
		}
 		// Only abolish "1" shows 已废除; every other value shows 正常.
 		if ("1".equals(risk.abolish)) {
			abolishTypeText.setText("已废除");
 		} else {
 			abolishTypeText.setText("正常");
 		}
 		
 		// Filled regardless of riskstate; the layouts above decide whether they are seen.
 		finishDetailText.setText(risk.riskfinishdetail);
 		finishDayText.setText(risk.riskfinishday);
 		
	}
	
	/**
	 * Order matters: currentActivity and risk are set before the URL lists are built and initViews
	 * reads them; the handler is installed afterward but before any button can send a request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_detail);	
		currentActivity = this;
		// Same key the close button uses when passing the record on to RiskRemoveActivity.
		risk = (Risk)getIntent().getSerializableExtra("Hidden");
		//两组图片是否为空
		if (!CommonUtils.isEmpty(risk.fileUrl)) {
			// Each comma-separated path gets the server prefix, e.g. "a.jpg,b.jpg" adds two URLs;
			// an empty value leaves the list empty, and split drops trailing empty pieces.
			String picpaths[] = risk.fileUrl.split(",");
			for (int i = 0; i < picpaths.length; i++) {
				photoUrls.add("http://risk-platform.example/aqyh/"+picpaths[i]);
			}
		}
		
		if (!CommonUtils.isEmpty(risk.fileUrl1)) {
			String picpaths[] = risk.fileUrl1.split(",");
			for (int i = 0; i < picpaths.length; i++) {
				finishPhotoUrls.add("http://risk-platform.example/aqyh/"+picpaths[i]);
			}
		}
		
		
		
		initViews();
		
		// Receives the RequestThread result: dismisses the progress dialog for every message, then
		// parses the reply for what 0.
		handler = new ToastHandler(currentActivity){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0://提交结果
					String jsonStr = (String)msg.obj;
					try {
						JSONObject jo = new JSONObject(jsonStr);
						// getString throws JSONException when "result" or "msg" is missing, which
						// lands in the catch and shows the parse-error toast.
						String result = jo.getString("result");
						String message = jo.getString("msg");
						// On "ok" the list screen, if one exists, refreshes so the abolished
						// record's new state appears, then this screen closes; any other result
						// only shows the server's msg and stays open.
						if (result.equals("ok")) {
							Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
							if (RiskListActivity.instance != null) {
								RiskListActivity.instance.onRefresh();
							}
							finish();
						} else {
							Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(currentActivity, "解析数据出错", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};

	}
}
