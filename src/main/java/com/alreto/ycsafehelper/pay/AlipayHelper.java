/*
 * Starts an Alipay payment from order fields and reports the outcome as a Handler message. pay
 * builds a quoted key=value order string and runs the SDK's PayTask on a new thread. It then reads
 * resultStatus from the SDK's reply and maps it to one of two message codes, with a Chinese text
 * in obj. getInstance hands out a single shared instance.
 */
package com.alreto.ycsafehelper.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.alreto.ycsafehelper.util.Logger;

/**
 * 支付宝支付
 * 支付结果通过Handler返回：what=9000 支付成功，what=8999 其他结果（obj为提示文字）
 */
public class AlipayHelper {

    private static final String TAG = "AlipayHelper";

    /** 支付宝分配的合作者身份ID和收款账号 */
    private static final String PARTNER = "YOUR_ALIPAY_PARTNER";
    private static final String SELLER = "YOUR_ALIPAY_SELLER";

    private static final int PAY_SUCCESS = 9000;
    private static final int PAY_RESULT = 8999;

    private static AlipayHelper instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized AlipayHelper getInstance() {
        if (instance == null) {
            instance = new AlipayHelper();
        }
        return instance;
    }

    /**
     * 调用支付宝支付（在子线程中执行），结果发送到handler
     */
    public void pay(Context context, String subject, String body, String total_fee,
            String notify_url, String out_trade_no, final Handler handler) {
        // The context must be an Activity, because PayTask is built from one; any other Context
        // throws ClassCastException here.
        final Activity activity = (Activity) context;
        final String orderInfo = getOrderInfo(subject, body, total_fee, notify_url, out_trade_no);
        // PayTask.pay blocks until the payment flow finishes, so it runs off the caller's thread;
        // the handler delivers the result on its own looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(activity);
                String result = payTask.pay(orderInfo, true);
                Logger.info(TAG, "pay result: " + result);
                String resultStatus = getResultStatus(result);
                // 9000 maps to success. 8000 (pending), 6001 (cancelled) and every other status,
                // including a null status from an unparsable reply, map to 8999 with different
                // text.
                if ("9000".equals(resultStatus)) {
                    handler.sendMessage(handler.obtainMessage(PAY_SUCCESS, "支付成功"));
                } else if ("8000".equals(resultStatus)) {
                    handler.sendMessage(handler.obtainMessage(PAY_RESULT, "支付结果确认中"));
                } else if ("6001".equals(resultStatus)) {
                    handler.sendMessage(handler.obtainMessage(PAY_RESULT, "支付已取消"));
                } else {
                    handler.sendMessage(handler.obtainMessage(PAY_RESULT, "支付失败"));
                }
            }
        }).start();
    }

    /**
     * 订单信息
     */
    private String getOrderInfo(String subject, String body, String total_fee, String notify_url, String out_trade_no) {
        // Each value is wrapped in double quotes and the pairs are joined with &; service,
        // payment_type, charset and it_b_pay are fixed.
        return "partner=\"" + PARTNER + "\""
                + "&seller_id=\"" + SELLER + "\""
                + "&out_trade_no=\"" + out_trade_no + "\""
                + "&subject=\"" + subject + "\""
                + "&body=\"" + body + "\""
                + "&total_fee=\"" + total_fee + "\""
                + "&notify_url=\"" + notify_url + "\""
                + "&service=\"mobile.securitypay.pay\""
                + "&payment_type=\"1\""
                + "&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"";
    }

    /**
     * 从支付结果"resultStatus={..};memo={..};result={..}"中取出resultStatus
     */
    private static String getResultStatus(String result) {
        if (result == null) {
            return null;
        }
        // Example: resultStatus={9000};memo={};result={...} splits into parts, the first part
        // matches, and the characters from index 14 up to the closing brace give 9000. If no part
        // matches, the result is null.
        for (String part : result.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                return part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
        return null;
    }
}
