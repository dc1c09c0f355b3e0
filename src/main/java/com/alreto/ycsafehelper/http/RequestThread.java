/*
 * Worker thread that performs one GET with name-value parameters and reports through a Handler.
 * With no network it sends what = -999 and no obj. Otherwise it logs the url and params, calls
 * doGet, and sends the response string as obj under the caller's what code. The receiving handler
 * runs on its own thread, so the blocking request never runs there.
 */
package com.alreto.ycsafehelper.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alreto.ycsafehelper.util.HttpClientHelper;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NetworkUtils;

import java.util.List;

import org.apache.http.NameValuePair;

public class RequestThread extends Thread {

	Context context;
	Handler handler;
	List<NameValuePair> params;
	int what;
	String url;



	public RequestThread(Context context, Handler handler, int what, String url,
			List<NameValuePair> params) {
		super();
		this.context = context;
		this.handler = handler;
		this.what = what;
		this.url = url;
		this.params = params;
	}


	@Override
	public void run() {
		super.run();
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// The offline message carries only the -999 code, so the handler must not read obj for
			// it.
			Message msg = handler.obtainMessage();
			msg.what = -999;
			handler.sendMessage(msg);
			
		}else {
			Message msg = handler.obtainMessage();
			msg.what = what;
			HttpClientHelper client = new HttpClientHelper(context);
			Logger.info("", ">>>>>>>>url:" + url +params);
			// Blocks until doGet returns; its result, whatever it is, goes straight into msg.obj.
			String result = client.doGet(url, params);
			Logger.info("", ">>>>>>>>result:" + result);
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

}
