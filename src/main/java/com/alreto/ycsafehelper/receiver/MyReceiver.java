/*
 * Reacts to three system broadcasts: a finished download shows a short toast, a click on the
 * download notification is ignored, and a connectivity change is handed to WifiAutoManager. The
 * toast names the file only when the finished download is the one stored as the application's
 * current DownFile.
 */
package com.alreto.ycsafehelper.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Toast;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.domain.DownFile;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.wifi.WifiAutoManager;

/**
 * 下载完成，显示提示
 */
public class MyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("MyReceiver", "onReceive");

		if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// If the broadcast carries no download id, -1 is used in its place.
			long downId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			// The name stays empty, so the toast reads just "下载完成！", when there is no current
			// DownFile or its downId differs from this broadcast's id.
			String fileName="";
			DownFile downFile = BaseApplication.instance.currentDownFile;
			if(downFile!=null){
				if(downId==downFile.downId){
					// The name is wrapped in 《》 and put in front of the completion text, for
					// example 《a.pdf》下载完成！.
					fileName="《"+downFile.fileName+"》";
				}
			}
			Toast.makeText(context, fileName+"下载完成！", Toast.LENGTH_SHORT).show();

		} else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			// nothing to do when the download notification is clicked

		} else if ( intent.getAction().equals( ConnectivityManager.CONNECTIVITY_ACTION) ) {
			//监听WIFI连接状态变化广播
			WifiAutoManager.onConnectivityChanged(context);
		}
	}

}
