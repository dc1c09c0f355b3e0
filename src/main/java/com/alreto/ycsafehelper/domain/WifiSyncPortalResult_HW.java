/*
 * Serializable holder for a portal sync reply: a result code, a login date, a portal auth status
 * and a portal error code. The fields are package-private, so code outside this package reaches
 * them only through the getters and setters. The ints start at 0 and loginDate starts at null.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class WifiSyncPortalResult_HW implements Serializable {

	int resultCode;
	String loginDate;
	int portalAuthStatus;
	int portalErrorCode;
	public int getResultCode() {
		return resultCode;
	}
	public String getLoginDate() {
		return loginDate;
	}
	public int getPortalAuthStatus() {
		return portalAuthStatus;
	}
	public int getPortalErrorCode() {
		return portalErrorCode;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}
	public void setPortalAuthStatus(int portalAuthStatus) {
		this.portalAuthStatus = portalAuthStatus;
	}
	public void setPortalErrorCode(int portalErrorCode) {
		this.portalErrorCode = portalErrorCode;
	}

	/**
	 * Prints all four fields. A fresh object gives resultCode=0, loginDate=null,
	 * portalAuthStatus=0, portalErrorCode=0.
	 */
	@Override
	public String toString() {
		return "WifiSyncPortalResult_HW [resultCode=" + resultCode
				+ ", loginDate=" + loginDate + ", portalAuthStatus="
				+ portalAuthStatus + ", portalErrorCode=" + portalErrorCode
				+ "]";
	}
}
