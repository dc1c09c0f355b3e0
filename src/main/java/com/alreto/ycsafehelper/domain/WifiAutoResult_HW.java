/*
 * Serializable result object for a login or session reply. It holds result and status codes, a
 * session id, user name and IP, password and account remaining days and expiry times, a portal
 * flag, timeout and heartbeat periods, and a message. Every field is public and also has a plain
 * getter and setter, so direct access and accessor calls read and write the same value. No field
 * is initialised, so ints start at 0 and Strings at null until set.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class WifiAutoResult_HW implements Serializable{
	/**
	 * A fresh object reports 0 here, so an unset code cannot be told apart from a real 0.
	 */
	public int resultCode;
	public int statusCode;
	public String sessionId;
	public String userName;
	public String ip;
	/**
	 * The remaining-day counts are ints, while the matching expiry times on the next lines are
	 * kept as unparsed Strings.
	 */
	public int pwdRemainDays;
	public String pwdexpiredTime;
	public int accountRemainDays;
	public String accountexpiredTime;
	public String loginDate;
	/**
	 * Held as a String rather than a boolean, so it can be null, and its accessor pair is
	 * getIsPortalAuth and setIsPortalAuth.
	 */
	public String isPortalAuth;
	public int webPortalOvertimePeriod;
	public int webHeartbeatPeriod;
	public String message;
	public int getAccountRemainDays() {
		return accountRemainDays;
	}
	public String getAccountexpiredTime() {
		return accountexpiredTime;
	}
	public String getIp() {
		return ip;
	}
	public String getIsPortalAuth() {
		return isPortalAuth;
	}
	public String getLoginDate() {
		return loginDate;
	}
	public String getMessage() {
		return message;
	}
	public int getPwdRemainDays() {
		return pwdRemainDays;
	}
	public String getPwdexpiredTime() {
		return pwdexpiredTime;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getSessionId() {
		return sessionId;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public String getUserName() {
		return userName;
	}
	public int getWebHeartbeatPeriod() {
		return webHeartbeatPeriod;
	}
	public int getWebPortalOvertimePeriod() {
		return webPortalOvertimePeriod;
	}
	public void setAccountRemainDays(int accountRemainDays) {
		this.accountRemainDays = accountRemainDays;
	}
	public void setAccountexpiredTime(String accountexpiredTime) {
		this.accountexpiredTime = accountexpiredTime;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public void setIsPortalAuth(String isPortalAuth) {
		this.isPortalAuth = isPortalAuth;
	}
	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public void setPwdRemainDays(int pwdRemainDays) {
		this.pwdRemainDays = pwdRemainDays;
	}
	public void setPwdexpiredTime(String pwdexpiredTime) {
		this.pwdexpiredTime = pwdexpiredTime;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public void setWebHeartbeatPeriod(int webHeartbeatPeriod) {
		this.webHeartbeatPeriod = webHeartbeatPeriod;
	}
	public void setWebPortalOvertimePeriod(int webPortalOvertimePeriod) {
		this.webPortalOvertimePeriod = webPortalOvertimePeriod;
	}
	/**
	 * Joins all fourteen fields into one bracketed line. Null Strings print as the text null, so a
	 * fresh object shows resultCode=0, statusCode=0, sessionId=null and so on.
	 */
	@Override
	public String toString() {
		return "WifiAutoResult_HW [resultCode=" + resultCode + ", statusCode="
				+ statusCode + ", sessionId=" + sessionId + ", userName="
				+ userName + ", ip=" + ip + ", pwdRemainDays=" + pwdRemainDays
				+ ", pwdexpiredTime=" + pwdexpiredTime + ", accountRemainDays="
				+ accountRemainDays + ", accountexpiredTime="
				+ accountexpiredTime + ", loginDate=" + loginDate
				+ ", isPortalAuth=" + isPortalAuth + ", webPortalOvertimePeriod="
				+ webPortalOvertimePeriod + ", webHeartbeatPeriod="
				+ webHeartbeatPeriod + ", message=" + message + "]";
	}
	
}
