/*
 * Wraps a WifiManager, taken once from the application context, to report Wi-Fi state, the last
 * scan results, the current connection and its IPv4 address and SSID.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前设备的Wifi信息
 */
public class DeviceInfo {

    private WifiManager wifiManager;

    public DeviceInfo(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * @return WifiManager.WIFI_STATE_*，3 为已开启
     */
    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    /**
     * 最近一次扫描到的Wifi列表，没有时为空列表
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null) {
            // Replaced by an empty list so callers can iterate without a null check.
            results = new ArrayList<ScanResult>();
        }
        return results;
    }

    public WifiInfo getWifiInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * 当前Wifi连接的IPv4地址，如 "192.168.1.10"
     */
    public String getIpAddress() {
        int ip = getWifiInfo().getIpAddress();
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /**
     * 当前连接的Wifi名称（可能带引号），未连接时为 ""
     */
    public String getSsid() {
        String ssid = getWifiInfo().getSSID();
        return ssid == null ? "" : ssid;
    }
}
