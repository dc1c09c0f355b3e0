/*
 * Joins the recognized words of a speech result JSON: for each entry of the "ws" array it takes
 * the first candidate in "cw" and appends its "w" text.
 */
package com.alreto.ycsafehelper.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析语音输入的帮助类
 */
public class SpeechResultParser {
    public static String parseResult(String speechString) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(speechString);
            JSONObject joResult=new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On malformed input, the words appended before the failure are returned, possibly an
        // empty string.
        return ret.toString();
    }
}
