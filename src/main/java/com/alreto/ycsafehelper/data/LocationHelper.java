/*
 * Wraps an AMap location client that reports position continuously and forwards each fix to a
 * caller's callback. The constructor builds and configures the client. startLocation attaches a
 * fresh listener and starts the client, stopLocation pauses it, and onDestroy releases it. Fixes
 * with error code 0 go to onLocationSuccess, other fixes are logged and go to onLocationError, and
 * null fixes are dropped. The client and listener are public fields shared across these calls.
 */
package com.alreto.ycsafehelper.data;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.alreto.ycsafehelper.util.Logger;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * 定位助手类
 */
public class LocationHelper {

	private final String tag = getClass().getSimpleName();

	Context context;

	public AMapLocationClient locationClient = null;
	public AMapLocationListener locationListener = null;
	public AMapLocationClientOption clientOption = null;

	/**
	 * Both methods receive the raw fix from the AMap listener; on error, its error code and error
	 * info describe the failure.
	 */
	public static interface LocationCallback{

		public void onLocationSuccess(AMapLocation aMapLocation);

		public void onLocationError(AMapLocation aMapLocation);
	}

	public LocationHelper(Context context){

		this.context = context;

		// The client is built at construction, so startLocation reuses it unless onDestroy has
		// cleared it.
		initLocation();

	}

	private void initLocation(){
		Logger.info(tag, "initLocation()");
		locationClient = new AMapLocationClient(context);

		clientOption = new AMapLocationClientOption();

		AMapLocationClientOption.AMapLocationMode mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
		clientOption.setLocationMode(mode);

		// 配置定位参数
		clientOption.setNeedAddress(true);

		// Continuous mode: combined with the 2000 ms interval below, a fix arrives about every two
		// seconds until stopLocation or onDestroy is called.
		clientOption.setOnceLocation(false);

		clientOption.setWifiActiveScan(true);

		// Mock locations are not accepted as fixes.
		clientOption.setMockEnable(false);

		clientOption.setInterval(2000L);

		locationClient.setLocationOption(clientOption);

	}

	public void stopLocation(){
		Logger.info(tag, "stopLocation()");
		// Stopping keeps the client, so a later startLocation restarts it without rebuilding or
		// reconfiguring.
		if(locationClient!=null){
			locationClient.stopLocation();
		}

	}

	public void startLocation(final LocationCallback callback){
		Logger.info(tag, "startLocation()");
		if(locationClient==null){
			initLocation();
		}

		// Each call replaces the listener, so only the most recent callback receives fixes.
		locationListener = new AMapLocationListener() {

			@Override
			public void onLocationChanged(AMapLocation amapLocation) {

				if (amapLocation != null) {
					if (amapLocation.getErrorCode() == 0) {

						String country = amapLocation.getCountry();
						double lat = amapLocation.getLatitude(); // 获取纬度
						double lon = amapLocation.getLongitude(); // 获取经度
						float accuracy = amapLocation.getAccuracy(); // 获取精度信息
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(amapLocation.getTime());
						String locationTime = df.format(date);

						String cityCode = amapLocation.getCityCode();
						String adCode = amapLocation.getAdCode();
						String province = amapLocation.getProvince();
						String city = amapLocation.getCity();
						String district = amapLocation.getDistrict();
						String address = amapLocation.getAddress();
						String street = amapLocation.getStreet();

						if(callback!=null){
							callback.onLocationSuccess(amapLocation);
						}
					} else {

						Logger.logError(
								tag,
								"AmapError_location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:"
										+ amapLocation.getErrorInfo());

						if(callback!=null){
							callback.onLocationError(amapLocation);
						}
					}
				}
			}
		};

		locationClient.setLocationListener(locationListener);
		//启动定位
		locationClient.startLocation();

		locationClient.startAssistantLocation();
	}

	/**
	 * After this the client is null, and a later startLocation builds a new one.
	 */
	public void onDestroy(){
		Logger.info(tag, "onDestroy()");
		if (locationClient != null) {
			locationClient.onDestroy();
		}
		locationClient = null;
	}

}
