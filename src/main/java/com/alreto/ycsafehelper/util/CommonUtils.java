/*
 * Static helpers used across the app: string checks, dp conversion, time formatting built on
 * DateUtils.parseCalendar, keyboard hiding, sharing through the system chooser, resolving gallery
 * Uris to paths, hex and MD5 encoding, storage queries and downscaled bitmap loading. The time
 * methods parse once, compare the result with the current Calendar and fall back to a fixed value
 * when parsing fails.
 */
package com.alreto.ycsafehelper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alreto.ycsafehelper.data.UpdateChecker;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具方法。服务器时间字符串的解析见 {@link DateUtils#parseCalendar(String)}。
 */
public class CommonUtils {

    /**
     * true for null or "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 手机号校验：11位数字、1开头。
     *
     * @return true 表示是合法的手机号
     */
    public static boolean isMobileNumber(String phone) {
        // Requires exactly 11 digits, a leading 1 and a second digit from 3 to 9: "13812345678"
        // passes, "12812345678" fails, and null returns false.
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // giving 5.
        return (int) (dp * density + 0.5f);
    }

    /**
     * 当前时间按 pattern 格式化，例如 "yyyy-MM-dd HH:mm:ss"。
     */
    public static String formatNow(String pattern) {
        // A new formatter each call, because SimpleDateFormat is not thread-safe; Locale.CHINA
        // fixes text fields such as weekday names.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /**
     * 把服务器时间字符串按 pattern 重新格式化；无法解析时返回 ""。
     */
    public static String formatDate(String time, String pattern) {
        Calendar calendar = DateUtils.parseCalendar(time);
        if (calendar == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(calendar.getTime());
    }

    /**
     * 友好时间：刚刚、N分钟前、N小时前（今天）、昨天 HH:mm，更早的显示 yyyy-MM-dd HH:mm。
     * 无法解析时原样返回。
     */
    public static String friendlyTime(String time) {
        Calendar calendar = DateUtils.parseCalendar(time);
        if (calendar == null) {
            return time == null ? "" : time;
        }
        Calendar now = Calendar.getInstance();
        // A future time gives a negative diff and always falls into the first branch, showing 刚刚.
        long diff = now.getTimeInMillis() - calendar.getTimeInMillis();
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            // Integer division floors: 150000 ms gives "2分钟前".
            return diff / (60 * 1000L) + "分钟前";
        }
        // Reached only when diff is at least an hour; a time 3.5 hours earlier today shows "3小时前".
        if (isSameDay(now, calendar)) {
            return diff / (60 * 60 * 1000L) + "小时前";
        }
        Calendar yesterday = Calendar.getInstance();
        // Steps now back one day so isSameDay compares against yesterday, across month and year
        // boundaries too.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        if (isSameDay(yesterday, calendar)) {
            return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(calendar.getTime());
        }
        // Anything before yesterday ends here with the full date and time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(calendar.getTime());
    }

    private static boolean isSameDay(Calendar a, Calendar b) {
        // DAY_OF_YEAR alone would match the same date in different years, so the year is compared
        // too.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 按月分组列表的月份标题：本月、M月（今年），更早的显示 yyyy年M月。无法解析时返回 ""。
     */
    public static String friendlyDate(String time) {
        Calendar calendar = DateUtils.parseCalendar(time);
        if (calendar == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        if (now.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
            // The month is only compared inside the same year, so the same month last year shows
            // as "yyyy年M月"; MONTH is zero-based, hence the +1 below.
            if (now.get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
                return "本月";
            }
            return (calendar.get(Calendar.MONTH) + 1) + "月";
        }
        return calendar.get(Calendar.YEAR) + "年" + (calendar.get(Calendar.MONTH) + 1) + "月";
    }

    /**
     * 隐藏软键盘
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Without a focused view there is no window token, so nothing is hidden.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 通过系统分享发送文字、链接和图片地址。type 1 为邀请好友（群组分享），0 为普通分享。
     * EXTRA_SUBJECT 为"分享"，本应用收到时据此识别（见 SplashActivity）。
     */
    public static void shareToSocial(Context context, String text, String url, String imageUrl, int type) {
        // Null text becomes "", and the URL and image address are each appended after a space only
        // when non-empty.
        StringBuilder content = new StringBuilder(text == null ? "" : text);
        if (!isEmpty(url)) {
            content.append(" ").append(url);
        }
        if (!isEmpty(imageUrl)) {
            content.append(" ").append(imageUrl);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
        intent.putExtra(Intent.EXTRA_TEXT, content.toString());
        // The chooser title depends on type; only 1 selects the invite title, any other value the
        // normal one.
        context.startActivity(Intent.createChooser(intent, type == 1 ? "邀请好友" : "分享到"));
    }

    /**
     * 相册返回的 Uri 转为文件路径；file:// 直接取路径，content:// 查询媒体库。
     */
    public static String getFilePathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already holds the path; any other Uri is queried for the media DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first row is read; the result stays null when the query gives no cursor
                // or no rows.
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return path;
    }

    /**
     * 字符串（UTF-8 字节）转十六进制小写字符串
     */
    public static String bytesToHex(String str) {
        try {
            return toHex(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * MD5，32位小写十六进制
     */
    public static String md5(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(str.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Either failure returns "".
        return "";
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The 0xff mask turns a negative byte into 0–255, so each byte is exactly two hex
            // digits; -1 becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getVersionName(Context context) {
        return UpdateChecker.getVersionName(context);
    }

    /**
     * SD卡根目录
     */
    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * 读取本地图片文件，长边缩小到 800 像素以内。
     */
    public static Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass reads only the dimensions and allocates no pixel memory.
        BitmapFactory.decodeFile(path, options);
        int inSample = 1;
        // Doubles the power-of-two sample size until the long side fits: a 3000x2000 image goes
        // 3000, 1500, 750 and stops at 4, decoding about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / inSample > 800) {
            inSample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSample;
        return BitmapFactory.decodeFile(path, options);
    }
}
