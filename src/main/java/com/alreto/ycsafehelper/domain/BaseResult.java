/*
 * Common reply shape with a message and a result string, both null until set.
 */
package com.alreto.ycsafehelper.domain;

import java.io.Serializable;

public class BaseResult implements Serializable {
    public String msg;
    public String result;
}
