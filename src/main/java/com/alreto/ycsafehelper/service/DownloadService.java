/*
 * Hands a URL from the start intent to the system DownloadManager, saving into a subfolder of the
 * public Downloads directory, then stores a DownFile describing the download on the application
 * object. Each start request is handled at once and the service then stops, since the system
 * carries out the download.
 */
package com.alreto.ycsafehelper.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.domain.DownFile;
import com.alreto.ycsafehelper.util.Logger;

/**
 * 下载服务：把传入的地址（DownloadUrl）交给系统下载管理器，下载完成由 MyReceiver 提示
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			download(intent.getStringExtra("DownloadUrl"), intent.getStringExtra("Msg"));
		}
		// Passing startId keeps the service alive if a newer start request has already arrived; a
		// null intent is only acknowledged.
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	private void download(String url, String title) {
		Logger.info("DownloadService", "download:" + url);
		try {
			// For example, ".../files/app.apk" gives "app.apk"; a URL without a path gives null,
			// so a fixed name is used.
			String fileName = Uri.parse(url).getLastPathSegment();
			if (fileName == null) {
				fileName = "download.apk";
			}
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setTitle(title);
			request.setDescription(fileName);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
			// 公共目录须为标准目录（Android 10 起），放在“下载”下
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "saveHelper/apk/" + fileName);
			// The returned id is what identifies this download in the DownloadManager, so it is
			// stored in the DownFile.
			long downId = BaseApplication.instance.getDownloadManager().enqueue(request);

			DownFile downFile = new DownFile();
			downFile.downId = downId;
			downFile.fileName = fileName;
			downFile.fileUrl = url;
			// Mirrors the destination set above as a relative path.
			downFile.fileSaveUrl = "/" + Environment.DIRECTORY_DOWNLOADS + "/saveHelper/apk/" + fileName;
			BaseApplication.instance.setCurrentDownFile(downFile);
			Toast.makeText(this, "开始下载" + fileName, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, "下载地址无效！", Toast.LENGTH_SHORT).show();
		}
	}
}
