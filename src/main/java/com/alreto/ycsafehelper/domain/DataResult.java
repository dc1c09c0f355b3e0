/*
 * Extends BaseResult with a typed list, so a reply carries msg, result and a dataList of T.
 */
package com.alreto.ycsafehelper.domain;

import java.util.List;

public class DataResult<T> extends BaseResult {
    public List<T> dataList;
}
