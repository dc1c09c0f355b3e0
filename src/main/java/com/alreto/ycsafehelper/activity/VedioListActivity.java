/*
 * Shows live video from the cameras that the server lists for the user's school, with two-way
 * talk, through the HCNetSDK device API. onCreate initialises the SDK and then posts the school
 * id; the handler turns the reply into one VedioInfo per device channel, logs into the first one
 * and fills the grid. A grid tap stops the current preview and talk, logs out and logs into the
 * chosen entry; a successful login starts preview on its channel, which in turn starts talk. SDK
 * handles live in loginId, playId and playbackId, with -1 meaning none, and onDestroy releases
 * them before NET_DVR_Cleanup, which pairs with the NET_DVR_Init in initSdk.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.hikvision.netsdk.ExceptionCallBack;
import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_PREVIEWINFO;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.VedioAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.VedioInfo;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.vedio.PlaySurfaceView;
import com.alreto.ycsafehelper.vedio.TalkController;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VedioListActivity extends BaseActivity {
    TextView titleView;
    ImageView backView;
	private EditText deviceIpEdit = null;
	private EditText devicePortEdit = null;
	private EditText deviceUserEdit = null;
	private EditText devicePwdEdit = null;
	private NET_DVR_DEVICEINFO_V30 deviceInfo = null;
	/**
	 * Handle from NET_DVR_Login_V30, or -1 when logged out; toggleLogin uses its sign to choose
	 * between logging in and logging out.
	 */
	private int loginId = -1;
	/**
	 * Real-play handle; -1 means no preview is running, which stopPreview checks before calling
	 * the SDK.
	 */
	private int playId  = -1;
	private int playbackId = -1;
	/**
	 * Set at login from the device info but only logged by startPreview, which plays the channel
	 * number from the server instead.
	 */
	private int startChannel = 0;
	private Button stopButton;
	private Button talkButton;
	private static SurfaceView surfaceView;
	private static PlaySurfaceView[] playSurfaces = new PlaySurfaceView[4];
	Button rightButton;
	/**
	 * Drives both the talk button icon and whether toggleTalk starts or stops talk.
	 */
	private boolean talking = false;//是否开始对讲
	private MyGridView gridView;//设备列表gridview。。。
	private VedioAdapter deviceAdapter;
	private List<VedioInfo> vedioInfos;
	private final String logTag = "VedioListActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vediolist);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// If the SDK fails to initialise, the activity finishes without building the handler or
		// the views.
		if (!initSdk()) {
			finish();
		}else {
			initHandler();
			initViews();
			loadDeviceList();
		}
	}
	/**
	 * 从服务端请求设备列表
	 */
	private void loadDeviceList(){
		List<NameValuePair> postList = new ArrayList<NameValuePair>();
		// The saved user's schoolid selects the devices; the reply comes back as message code 2.
		postList.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		PostThread thread = new PostThread(context, handler, 2, "https://server.example/oka_center/alarmApi/getDeviceList", postList);
		thread.start();
		talkButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleTalk();				
			}
		});
		gridView.setHorizontalSpacing(3);
		gridView.setVerticalSpacing(3);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				deviceAdapter.setSelectedPosition(position);
				// Teardown runs in order: preview, then talk, then the device session, and loginId
				// is reset so toggleLogin below takes its login branch instead of logging out.
				stopPreview();
				if (talking) toggleTalk();
				HCNetSDK.getInstance().NET_DVR_Logout_V30(loginId);
				loginId = -1;
				toggleLogin(vedioInfos.get(position).getDeviceIp(),
						vedioInfos.get(position).getDevicePort(),
						vedioInfos.get(position).getDeviceUsername(),
						vedioInfos.get(position).getDevicePassword(),
						vedioInfos.get(position).getChannelId());
				// Redraws the grid so the newly selected position shows.
				deviceAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * 对讲开始、停止按钮点击事件
	 */
	private void toggleTalk(){
		try{
			if (!talking) {
				// A non-negative result means talk started; a negative one leaves the flag and the
				// icon as they were.
				int result = TalkController.startTalk(loginId);
				if (result >= 0) {
					talking = true;
					talkButton.setBackgroundResource(R.drawable.vedio_stop);
				}
			}else {
				if (TalkController.stopTalk()) {
					talking = false;
					talkButton.setBackgroundResource(R.drawable.vedio_open);
				}				
			}
		}catch (Exception e) {
			// An exception is only logged and leaves talking unchanged.
			Log.e(logTag, "error: "+e.toString());
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops preview, talk and the device session, then cleans up the SDK, using whatever
		// handles are stored, including -1.
		HCNetSDK.getInstance().NET_DVR_StopRealPlay(playId);
		TalkController.stopTalk();
		HCNetSDK.getInstance().NET_DVR_Logout_V30(loginId);
		HCNetSDK.getInstance().NET_DVR_Cleanup();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Only the preview is stopped when the activity is hidden; the login and talk stay open.
		HCNetSDK.getInstance().NET_DVR_StopRealPlay(playId);
	}
	/*
	 * 登录设备，成功返回登录句柄，失败返回-1。
	 */
	private int loginDevice(String sDeviceIP, int iDevicePort, String strUsername, String strPassword) {
		deviceInfo = new NET_DVR_DEVICEINFO_V30();
		if (deviceInfo == null) {
			Log.e(logTag, "HKNetDvrDeviceInfoV30 new is failed!");
			return -1;
		}
		// The SDK fills deviceInfo during login; a negative id means failure, and the SDK's last
		// error is logged.
		int iLogID = HCNetSDK.getInstance().NET_DVR_Login_V30(sDeviceIP, iDevicePort, strUsername, strPassword, deviceInfo);
		if (iLogID < 0) {
			Log.e(logTag, "NET_DVR_Login is failed!Err:"+HCNetSDK.getInstance().NET_DVR_GetLastError());
			return -1;
		}

		// Analog channels take priority: a device that reports byChanNum 0 and byIPChanNum 8 gets
		// its start channel from byStartDChan.
		if (deviceInfo.byChanNum > 0) {
			startChannel = deviceInfo.byStartChan;
		}else if (deviceInfo.byIPChanNum > 0) {
			startChannel = deviceInfo.byStartDChan;
		}
		Log.i(logTag, "NET_DVR_Login is Successful!");

		return iLogID;
	}

	private void startPreview(String channelId) {
		// Preview is refused while a playback handle is held.
		if (playbackId >= 0) {
			Log.i(logTag, "Please stop palyback first");
			return;
		}
		Log.i(logTag, "m_iStartChan:"+startChannel);
		NET_DVR_PREVIEWINFO previewInfo = new NET_DVR_PREVIEWINFO();
		// The server's channel string is used as the SDK channel number; a non-numeric value
		// throws NumberFormatException, which the catch in toggleLogin logs.
		previewInfo.lChannel = Integer.parseInt(channelId);
		previewInfo.dwStreamType = 0; 
		previewInfo.bBlocked = 1; 
		// Video is rendered into the activity's SurfaceView through its holder.
		previewInfo.hHwnd = surfaceView.getHolder();
		playId = HCNetSDK.getInstance().NET_DVR_RealPlay_V40(loginId, previewInfo, null);
		// A failed real-play shows a user-check toast and leaves playId negative.
		if (playId < 0) {
			ToastHelper.showLongToast(getApplicationContext(), "用户验证失败！");
			Log.e(logTag, "NET_DVR_RealPlay is failed!Err:"+HCNetSDK.getInstance().NET_DVR_GetLastError());
			return;
		}else {
			// toggleTalk flips the state; grid taps stop any running talk before reaching here, so
			// this call starts talk.
			toggleTalk();
			Log.i(logTag, "NetSdk Play sucess ***********************3***************************");
		}
	}

	private void stopPreview() {
		if (playId < 0) {
			Log.e(logTag, "m_iPlayID < 0");
			return;
		}
		// playId keeps its value when the SDK refuses to stop.
		if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(playId)) {
			Log.e(logTag, "StopRealPlay is failed!Err:"+HCNetSDK.getInstance().NET_DVR_GetLastError());
			return;
		}
		playId = -1;
	}

	private void toggleLogin(String deviceIp,int devicePort,String username,String password,String channelId) {
		try {
			// With no session this logs in, starts preview and installs the exception callback;
			// with a session it only logs out, so a second call turns the session off.
			if (loginId < 0) {

				// call NET_DVR_Login_v30 to login on
				loginId = loginDevice(deviceIp, devicePort, username, password);
				if (loginId < 0) {
					Log.e(logTag, "This device logins failed!");
					return;
				}else{
					// Preview starts before the exception callback is set, so a failed preview
					// still leaves the device logged in and the callback installed.
					startPreview(channelId);
					System.out.println("m_iLogID="+loginId);
					// set exception callback which is used to process
					// exceptions
					ExceptionCallBack oexceptionCbf = createExceptionCallBack();
					if (oexceptionCbf == null) {
						Log.e(logTag, "ExceptionCallBack object is failed!");
						return;
					}
					if (!HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(oexceptionCbf)) {
						Log.e(logTag, "NET_DVR_SetExceptionCallBack is failed!");
						return;
					}
					Log.i(logTag, "Login sucess ****************************1***************************");
				}
			} else {
				// whether we have logout
				if (!HCNetSDK.getInstance().NET_DVR_Logout_V30(loginId)) {
					Log.e(logTag, " NET_DVR_Logout is failed!");
					return;
				}
				loginId = -1;
			}
		} catch (Exception err) {
			Log.e(logTag, "error: " + err.toString());
		}
	}
	
	private boolean initSdk() {
		// Must succeed before any other HCNetSDK call; a failure makes onCreate finish.
		if (!HCNetSDK.getInstance().NET_DVR_Init()) {
			Log.e(logTag, "HCNetSDK init is failed!");
			return false;
		}
		HCNetSDK.getInstance().NET_DVR_SetLogToFile(3, "/mnt/sdcard/sdklog/", true);
		return true;
	}
	private ExceptionCallBack createExceptionCallBack() {
		return new ExceptionCallBack() {
			@Override
			public void fExceptionCallBack(int iType, int iUserID, int iHandle) {
				// SDK exceptions are only printed; no handle or view state is changed.
				System.out.println("recv exception, type:" + iType);
			}
		};
	}
	/**
	 * 把服务器返回的密码用base64解码
	 */
	private String decodePassword(String psw){
		// Decodes with commons-codec and builds the string in the platform default charset, so
		// "YWJj" becomes "abc".
		byte[] b = Base64.decodeBase64(psw.getBytes());
		return new String(b);
	}
	/**
	 * 初始化控件，及事件监听
	 */
	private void initViews(){
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载，请稍后....");
		progressDialog.setCanceledOnTouchOutside(false);
		// Shown at once and dismissed by the handler on the first reply, whatever its code.
		progressDialog.show();
		stopButton = (Button) findViewById(R.id.btn_stop);
		talkButton = (Button) findViewById(R.id.btn_talk);
		surfaceView = (SurfaceView) findViewById(R.id.view_Player);
		gridView = (MyGridView) findViewById(R.id.vedio_mGridView);		
		titleView = (TextView)findViewById(R.id.titleNameTV);
		backView = (ImageView)findViewById(R.id.titleBackIV);
		rightButton = (Button) findViewById(R.id.titleRightBtn);
		titleView.setText("视频监控");
		backView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 消息处理
	 */
	private void initHandler(){
		handler = new ToastHandler(context){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every message, success or failure, closes the loading dialog first.
				progressDialog.dismiss();
				JSONArray jsonArray = null;
				try {
					// A body that is not valid JSON or lacks a field only prints the exception and
					// leaves jsonArray null, so the switch still runs with no data; a reply whose
					// result is not "ok" toasts its msg and returns before the switch.
					JSONObject jsonObject = new JSONObject((String)msg.obj);
					String isOK = jsonObject.getString("result");
					String message = jsonObject.getString("msg");
					if (!isOK.equals("ok")) {
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
						return;
					}
					jsonArray = jsonObject.getJSONArray("data");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// The list is replaced on every message before the switch runs.
				vedioInfos = new ArrayList<VedioInfo>();
				switch (msg.what) {
				case -999:
					ToastHelper.showLongToast(getApplicationContext(), "网络请求失败，请稍后再试！");
					break;
				case 2:
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							try {
								// Each device gives one VedioInfo per channel, all sharing its IP,
								// port, user name and decoded password; two devices with three and
								// two channels give five grid items.
								JSONObject deviceInfoJSON = jsonArray.getJSONObject(i);
								JSONArray channels = deviceInfoJSON.getJSONArray("a_channels");
								String deviceIp = deviceInfoJSON.getString("c_ip");
								int devicePort = Integer.parseInt(deviceInfoJSON.getString("i_port"));
								String username = deviceInfoJSON.getString("c_user_name");
								String password = decodePassword(deviceInfoJSON.getString("c_user_pwd"));
								for (int j = 0; j < channels.length(); j++) {
									VedioInfo vedioInfo = new VedioInfo();
									vedioInfo.setDeviceIp(deviceIp);
									vedioInfo.setDevicePort(devicePort);
									vedioInfo.setDeviceUsername(username);
									vedioInfo.setDevicePassword(password);
									JSONObject channelInfo = channels.getJSONObject(j);
									String channelId = channelInfo.getString("i_channel_no");
									String channelName = channelInfo.getString("c_name");
									vedioInfo.setChannelId(channelId);
									vedioInfo.setChannelName(channelName);
									vedioInfos.add(vedioInfo);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The first entry is logged into and previewed at once and marked selected, so
					// the grid matches the playing channel.
					if (!vedioInfos.isEmpty()) {
						toggleLogin(vedioInfos.get(0).getDeviceIp(),
									vedioInfos.get(0).getDevicePort(),
								    vedioInfos.get(0).getDeviceUsername(),
								    vedioInfos.get(0).getDevicePassword(),
								    vedioInfos.get(0).getChannelId());
						deviceAdapter = new VedioAdapter(getApplication(), vedioInfos);
						gridView.setAdapter(deviceAdapter);
						deviceAdapter.setSelectedPosition(0);
						deviceAdapter.notifyDataSetChanged();
					}else {
						ToastHelper.showLongToast(getApplicationContext(), "暂无视频设备！");
					}
					break;

				default:
					break;
				}
			}
		};
	}
}
