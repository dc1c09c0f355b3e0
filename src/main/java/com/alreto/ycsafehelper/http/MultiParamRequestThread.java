/*
 * Worker thread that sends one multipart POST built from two parameter lists and hands the reply
 * to a Handler. With no network it sends a message with what = -999 and no obj. Otherwise it calls
 * postMultipart, logs the url and result, and sends a message carrying the caller's what code and
 * the response string in obj. Handlers must check for -999 before reading obj.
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

public class MultiParamRequestThread extends Thread {

	Context context;
	Handler handler;
	List<NameValuePair> params;
	List<NameValuePair> params2;
	int what;
	String url;
	
	
	
	public MultiParamRequestThread(Context context, Handler handler, int what,
			String url, List<NameValuePair> params, List<NameValuePair> params2) {
		this.context = context;
		this.handler = handler;
		this.what = what;
		this.params = params;
		this.params2 = params2;
		this.url = url;
	}



	@Override
	public void run() {
		super.run();
		
		if (!NetworkUtils.isNetworkAvailable(context)) {
			Message msg = handler.obtainMessage();
			msg.what = -999;
			handler.sendMessage(msg);
			
		}else {
			Message msg = handler.obtainMessage();
			msg.what = what;
			HttpClientHelper client = new HttpClientHelper(context);
			Logger.info("", ">>>>>>>>url:" + url +params+params2);
			// Blocks this thread until postMultipart returns. params and params2 are passed in the
			// order they were given to the constructor.
			String result = client.postMultipart(context, url, params,params2);
			Logger.info("", ">>>>>>>>result:" + result);
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

}
