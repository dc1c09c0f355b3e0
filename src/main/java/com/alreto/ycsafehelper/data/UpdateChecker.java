package com.alreto.ycsafehelper.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.util.Log;

import com.alreto.ycsafehelper.service.DownloadService;
import com.alreto.ycsafehelper.util.HttpClientHelper;
import com.alreto.ycsafehelper.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

	Activity activity;
	public int statusOk = 0;
	public int statusFailed = 1;
	public int statusIdle = 0;
	UpdateListener listener;
	
	public UpdateChecker(Activity activity){
		this.activity = activity;
	}

	public interface UpdateListener {
		void onUpdateResult(int status, String msg);
	}

	String versionName = "";
	int versionCode = 1;

	public static String getVersionName(Context context) {
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		try {
			versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	public void checkUpdate(UpdateListener listener) {
		this.listener = listener;
		// 获取当前版本号
		PackageManager packageManager = activity.getPackageManager();
		try {
			PackageInfo pi = packageManager.getPackageInfo(activity.getPackageName(), 0);
			versionName = pi.versionName;
			versionCode = pi.versionCode;
			new CheckUpdateTask().execute(new Integer[]{100});
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	class CheckUpdateTask extends AsyncTask {

		protected String fetchUpdateInfo(Integer... params) {
			List<NameValuePair> mParams = new ArrayList<NameValuePair>();
			mParams.add(new BasicNameValuePair("versionNum", versionName));
			mParams.add(new BasicNameValuePair("versionCode", versionCode + ""));

			HttpClientHelper client = new HttpClientHelper(activity);
			Logger.info("", ">>>>>>>>url:https://updates.example/app/android/login/checkUpdate" + mParams);
			String result = client.doPost("https://updates.example/app/android/login/checkUpdate", mParams);
			Logger.info("", ">>>>>>>>result:" + result);
			return result;

		}

		protected void showUpdateResult(String result) {
			try {
				final JSONObject jsonObject = new JSONObject(result);
				String jsonresult = jsonObject.getString("result");
				String msg = jsonObject.getString("msg");
				Log.d("", "====jsonstr====" + jsonObject.toString());
				if ("ok".equals(jsonresult)) {
					final String updateUrl = jsonObject.getString("updateUrl");
					String currentVersion = jsonObject.getString("currentVersion");
					boolean isForced = false;
					if(jsonObject.has("isForced") && "1".equals(jsonObject.getString("isForced"))){
						isForced = true;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("版本更新").setMessage(msg)
							.setPositiveButton("更新", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(activity, DownloadService.class);
									intent.putExtra("DownloadUrl", updateUrl);
									intent.putExtra("Msg", "版本更新");
									activity.startService(intent);
								}
							});
					if(!isForced){
						builder.setNegativeButton("取消", null);
					}
					AlertDialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();
				}else{
					if(listener!=null){
						listener.onUpdateResult(statusFailed, msg);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchUpdateInfo((Integer[])params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showUpdateResult((String)result);
		}
		
	}
}
