/*
 * Plain holder that pairs one video channel with the device connection details needed to reach it;
 * it has no behavior beyond getters and setters.
 */
package com.alreto.ycsafehelper.domain;

/**
 * 监控视频的一个通道：所属设备的登录信息和通道号、通道名。
 */
public class VedioInfo {

    private String deviceIp; // 设备IP
    /**
     * The port is an int, so it is 0 until set, while every string field here is null until set.
     */
    private int devicePort; // 设备端口
    private String deviceUsername; // 设备登录用户名
    private String devicePassword; // 设备登录密码
    /**
     * The channel id is kept as a string, not a number, next to its display name.
     */
    private String channelId; // 通道号
    private String channelName; // 通道名称

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public int getDevicePort() {
        return devicePort;
    }

    public void setDevicePort(int devicePort) {
        this.devicePort = devicePort;
    }

    public String getDeviceUsername() {
        return deviceUsername;
    }

    public void setDeviceUsername(String deviceUsername) {
        this.deviceUsername = deviceUsername;
    }

    public String getDevicePassword() {
        return devicePassword;
    }

    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }
}
