package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

/**
 * 
 * @ClassName: MeshItem
 * @Description: 微格信息
 * 
 */
public class MeshItem implements Serializable {

	/**
	 * name 姓名
	 */
	public String name = "";
	
}
