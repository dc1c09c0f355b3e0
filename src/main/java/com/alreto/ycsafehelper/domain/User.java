/*
 * Serializable bag of public fields for one user account: login name, password and token, unit
 * details, contact and region data, a face image path and several flags. Values that look numeric,
 * such as unitGrade, hasUKey and integral, are kept as strings.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class User implements Serializable{
	public String msg = "";
	public boolean isRememberPwd = false;
	public boolean isAuto = true;

	public String name = "";
	public String loginName = "";
	public String loginPwd = "";
	public String token = "";
	public String schoolid = "";
	public String unitName = "";
	public String unitCode = "";
	public String unitFatherName = "";
	public String unitAddress = "";
	public String userid = "";//人员id
	public String mobile = "";
	public String area = "";
	public String meshRegion = "";
	public String faceImagePath = "";
	public boolean hasBind = true;//是否绑定
	/**
	 * Left without an initializer, so it is null until set. Every other String field here starts
	 * non-null.
	 */
	public String gbmb;
	public String unitGrade = "0";
	public int isHasSon = 0; // 是否有子单位
	/**
	 * Defaults to 4 until a caller sets it.
	 */
	public int roleid = 4;
	public int hasApply = 0;//0表示没申请过，1表示申请过了
	public String hasUKey = "0";
	public String integral = "0";

	public boolean isSelected = false; //是否选中
}
