package com.alreto.ycsafehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.alreto.ycsafehelper.util.HttpClientHelper;

@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
	@Test
	public void anHttpAndAnHttpsRequestReachTheServerThroughTheProxySettings() throws Exception {
		AppDriver.server();
		HttpClientHelper client = new HttpClientHelper(RuntimeEnvironment.getApplication());

		List<NameValuePair> login = new ArrayList<NameValuePair>();
		login.add(new BasicNameValuePair("loginName", "leader"));
		login.add(new BasicNameValuePair("loginPwd", "123456"));
		JSONObject user = new JSONObject(client.doPost("http://server.example/aqyh/android/login/login", login));
		assertEquals("王校长", user.getString("name"));

		List<NameValuePair> search = new ArrayList<NameValuePair>();
		search.add(new BasicNameValuePair("userid", "1001"));
		search.add(new BasicNameValuePair("username", "patrol"));
		JSONObject found = new JSONObject(client.doPost("https://api.example/aqyh/android/user/getUserByName", search));
		assertEquals("赵巡查", found.getJSONArray("dataList").getJSONObject(0).getString("OTHERNAME"));
	}

	/** A custom view reads the wrong attribute when the ids written in AttrIds differ from the resources'. */
	@Test
	public void attrIdsAreTheIdsOfTheDeclaredAttributes() throws Exception {
		for (Field written : AttrIds.Styleable.class.getFields()) {
			Object declared = R.styleable.class.getField(written.getName()).get(null);
			if (declared instanceof int[]) {
				assertArrayEquals(written.getName(), (int[]) declared, (int[]) written.get(null));
			} else {
				assertEquals(written.getName(), declared, written.get(null));
			}
		}
	}
}
