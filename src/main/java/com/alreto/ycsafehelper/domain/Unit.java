/*
 * Serializable record of an id, a name and a unitFatherName, all starting as empty strings.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class Unit implements Serializable {

	public String id = "";
	public String name = "";
	public String unitFatherName = "";

}
