/*
 * Worker thread that sends one POST of name-value parameters and reports through a Handler. run
 * checks connectivity first. Offline, it sends a message with what = -999 and leaves obj unset.
 * Online, it logs the url and params, calls doPost, and sends the response string as obj under the
 * caller's what code. A caller whose own code is -999 could not tell success from the offline
 * case.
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

public class PostThread extends Thread {

	Context context;
	Handler handler;
	List<NameValuePair> params;
	int what;
	String url;
	
	
	public PostThread(Context context, Handler handler, int what, String url,
			List<NameValuePair> params) {
		super();
		this.context = context;
		this.handler = handler;
		this.what = what;
		this.params = params;
		this.url = url;
	}


	@Override
	public void run() {
		super.run();
		
		if (!NetworkUtils.isNetworkAvailable(context)) {
			// obtainMessage binds the message to this handler, so sendMessage delivers it on the
			// handler's thread, not on this worker.
			Message msg = handler.obtainMessage();
			msg.what = -999;
			handler.sendMessage(msg);
			
		}else {
			Message msg = handler.obtainMessage();
			msg.what = what;
			HttpClientHelper client = new HttpClientHelper(context);
			Logger.info("", ">>>>>>>>url:" + url +params);
			// Blocks this thread; result goes out as msg.obj under the caller's what code.
			String result = client.doPost(url, params);
			Logger.info("", ">>>>>>>>result:" + result);
			msg.obj = result;
			handler.sendMessage(msg);
		}
	}

}
