/*
 * Region record holding names, person and user ids, grade and coverage as strings, together with a
 * distribution flag, a list of MeshItem entries and an Integer-to-Integer map. Every field is
 * initialised, so none is null on a new instance.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * @ClassName: MeshRegion
 * @Description: 区域
 * 
 */
public class MeshRegion implements Serializable {

	/**
	 * name
	 */
	public String name = "";
	/**
	 * person
	 */
	public String person = "";
	/**
	 * personid
	 */
	public String personid = "";
	/**
	 * personUserIds
	 */
	public String userIds = "";
	/**
	 * grade
	 */
	public String grade = "";
	/**
	 * coverage
	 */
	public String coverage = "";
	/**
	 * A single string kept alongside the meshItems list; this class does not sync the two.
	 */
	public String meshItem = "";
	/**
	 * id
	 */
	public String id = "";
	/**
	 * isDistribute
	 */
	public boolean isDistribute = false;
	/**
	 * meshItems
	 */
	public ArrayList<MeshItem> meshItems = new ArrayList<MeshItem>();

	/**
	 * A HashMap with boxed keys and values; it is serialized along with the region, since HashMap
	 * and Integer are both Serializable.
	 */
	public Map<Integer, Integer> ids = new HashMap<Integer, Integer>();
	
}
