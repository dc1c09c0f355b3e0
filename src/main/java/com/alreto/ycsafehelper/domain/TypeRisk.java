/*
 * Serializable holder of an id and a name, both starting as empty strings.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class TypeRisk implements Serializable{

	public String id = "";
	public String name = "";
}
