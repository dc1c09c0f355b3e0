/*
 * Calls a web API over Apache HttpClient in three ways: a GET with a query string, a URL-encoded
 * form POST, and a multipart POST that uploads files after shrinking JPG and PNG images. Each
 * request method appends versionName and, through addToken, the user's token, sends the static
 * sessionId as a JSESSIONID cookie and allows 60 seconds to connect and to read. One
 * DefaultHttpClient is created on first use and reused, with only its parameters replaced later;
 * doGet refreshes sessionId from its cookies. Each returns the body on status 200, "error" on
 * other statuses and "exception" when it catches one.
 */
package com.alreto.ycsafehelper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.UpdateChecker;
import com.alreto.ycsafehelper.data.UserPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProxySelector;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * The DefaultHttpClient field starts null and is built by whichever request method runs first, so
 * its connection manager depends on that first call.
 */
public class HttpClientHelper {

    /**
     * 调用web API的帮助类，包含三种方式的方法，可选用
     */
    private DefaultHttpClient httpClient;

    private Context context;
    /**
     * Static; set from the client's cookie store after a successful doGet and only read there to
     * look up JSESSIONID.
     */
    private static CookieStore cookieStore;
    /**
     * Static and public, so shared by every instance; null until a doGet response carries a
     * JSESSIONID cookie, after which every request method sends it as a Cookie header.
     */
    public static String sessionId;

    public HttpClientHelper(Context context) {
        this.context = context;
    }

    /**
     * 图片压缩大小到最大高度800，宽度480
     *
     * @param context
     * @param imgPath
     * @return
     * @throws IOException
     */
    private String compressImage(Context context, String imgPath) throws IOException {
        // The first decode with inJustDecodeBounds reads only width and height without allocating
        // pixels, so the sample size can be chosen before the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        int sourceHeight = options.outHeight;
        int sourceWidth = options.outWidth;

        int inSample = 1;
        // Downsampling happens only when the image is over 800 high or 480 wide, and the smaller
        // of the two rounded ratios is used so neither side drops far below its bound. For 1600
        // high by 960 wide both ratios are 2, halving each side; for 1000 by 500 both round to 1,
        // so nothing is sampled away.
        if (sourceHeight > 800 || sourceWidth > 480) {
            int hei = Math.round((float) sourceHeight / (float) 800);
            int wei = Math.round((float) sourceWidth / (float) 480);
            inSample = (hei < wei) ? hei : wei;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSample; // 设置缩放比例
        Bitmap bm = BitmapFactory.decodeFile(imgPath, options); // 解压缩
        // Rotating the decoded pixels by the EXIF orientation keeps the uploaded copy upright,
        // since the re-encoded file carries no orientation tag.
        int exifRotation = ExifUtils.getExifRotation(imgPath);
        if (exifRotation != 0 && bm != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(exifRotation);
            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                    bm.getHeight(), matrix, true);
        }
        // Temp files go to saveHelper/temp under the SD card path, named by the current time in
        // milliseconds; a .png source keeps .png and anything else gets .jpg.
        String dirPath = CommonUtils.getSdCardPath() + "/saveHelper/temp/";
        String imgName = System.currentTimeMillis() + ".jpg";
        if (imgPath.endsWith(".png")) {
            imgName = System.currentTimeMillis() + ".png";
        }
        File directory = new File(dirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String destPath = dirPath + imgName;
        File tempMedia = new File(destPath);
        if (!tempMedia.exists()) {
            tempMedia.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(tempMedia);

        // Only a .jpg source is re-encoded as JPEG at quality 60; a .png source is written as PNG,
        // which is lossless, so the quality value has no effect there.
        if (imgPath.endsWith(".jpg")) {
            bm.compress(Bitmap.CompressFormat.JPEG, 60, fos);
        } else {
            bm.compress(Bitmap.CompressFormat.PNG, 60, fos);
        }

        // Returns the temp file path; the caller owns the file and schedules its deletion.
        return destPath;
    }

    /**
     * 参数中没有token时，加入当前用户的token
     *
     * @param nvp
     * @return
     */
    private List<NameValuePair> addToken(List<NameValuePair> nvp) {
        // With a null list, a new one is created only when the stored user has a token; otherwise
        // null is returned.
        if (nvp == null) {
            String token = UserPrefs.getUser(context).token;
            if (!CommonUtils.isEmpty(token)) {
                nvp = new ArrayList<>();

                nvp.add(new BasicNameValuePair(
                        "token", token));
            }
        } else {
            //检查是否已经包含token
            boolean containToken = false;
            // Names are compared case-insensitively, so a caller-supplied token in any case is
            // kept and not duplicated; the given list is changed in place and returned.
            for (int i = 0; i < nvp.size(); i++) {
                if ("token".equalsIgnoreCase(nvp.get(i).getName())) {
                    containToken = true;
                    break;
                }
            }
            if (containToken == false) {
                String token = UserPrefs.getUser(context).token;
                if (!CommonUtils.isEmpty(token)) {
                    nvp.add(new BasicNameValuePair(
                            "token", token));
                }
            }
        }

        return nvp;
    }

    // 日志中不输出token的值
    private static String loggableValue(NameValuePair pair) {
        // Every parameter log line goes through this, so a token value prints as *** whatever the
        // case of its name.
        return "token".equalsIgnoreCase(pair.getName()) ? "***" : pair.getValue();
    }

    /**
     * 发送图片格式使用MultipartEntity，压缩图片并加入token
     *
     * @param url
     * @param nvp
     * @param filepath
     * @return
     */
    public String postMultipart(Context context, String url, List<NameValuePair> nvp,
                                List<NameValuePair> filepath) {
        String res = "";
        // versionName is appended to the caller's list, so the list must be non-null and mutable,
        // and it still holds the entry after the call.
        nvp.add(new BasicNameValuePair("versionName", UpdateChecker.getVersionName(BaseApplication.getInstance())));
        Logger.info("MyHttpClient", ">>>>>>>>doPost2_url:" + url + nvp);
        ArrayList<File> tempMediaList = new ArrayList<File>();
        try {
            nvp = addToken(nvp);
            HttpPost request = new HttpPost(url);
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            // Text parts are sent as text/plain in UTF-8 so non-ASCII values such as Chinese reach
            // the server intact.
            ContentType contentType = ContentType.create("text/plain", "UTF-8"); // 字符设置

            Logger.logError("geturl", "/" + url.toString());

            for (int index = 0; index < nvp.size(); index++) {
                NameValuePair mPair = nvp.get(index);
                Logger.logError("nvp", "/" + mPair.getName() + ":" + loggableValue(mPair));
                multipartEntityBuilder.addTextBody(mPair.getName(), mPair.getValue(),
                        contentType);
            }
            if (filepath != null) {
                for (int index = 0; index < filepath.size(); index++) {
                    NameValuePair mPair = filepath.get(index);
                    Logger.logError("nvp file", "/" + mPair.getName() + ":" + mPair.getValue());
                    File tempfile = new File(mPair.getValue());
                    // Paths that don't exist are skipped without error; .jpg and .png files are
                    // replaced by a compressed temp copy that is remembered for cleanup, while
                    // other files are attached unchanged.
                    if (tempfile.exists()) {
                        if (mPair.getValue().endsWith(".jpg") || mPair.getValue().endsWith(".png")) {
                            String destPath = compressImage(context, mPair.getValue());
                            File tempMedia = new File(destPath);
                            tempMediaList.add(tempMedia);
                            Logger.logError("xxx", "/" + tempfile);
                            multipartEntityBuilder.addBinaryBody(mPair.getName(), tempMedia);
                        } else {
                            File tempMedia = new File(mPair.getValue());
                            Logger.logError("xxx", "/" + tempfile);
                            multipartEntityBuilder.addBinaryBody(mPair.getName(), tempMedia);
                        }
                    }
                }
            }
            request.setEntity(multipartEntityBuilder.build());
            if (sessionId != null) {
                request.setHeader("Cookie", "JSESSIONID=" + sessionId);
            }
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.

            int timeoutConnection = 60000;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)

            // in milliseconds which is the timeout for waiting for data.

            int timeoutSocket = 60000;

            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            // The first request builds the client with the system ProxySelector as route planner
            // so device proxy settings apply; later calls only swap in the fresh timeout
            // parameters.
            if (httpClient == null) {
                httpClient = new DefaultHttpClient(httpParameters);
                httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            } else {
                httpClient.setParams(httpParameters);
            }

            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                res = EntityUtils.toString(response.getEntity());
                Logger.info("MyHttpClient", "=========" + res);
                // Returns the trimmed body at once; the finally block still runs before the method
                // exits.
                return res.trim();
            } else {
                Logger.logError("error", "/" + response.getStatusLine().getStatusCode());
                // Consuming the entity of a failed response releases its connection for reuse.
                EntityUtils.consume(response.getEntity());
                res = "error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = "exception";
        } finally {
            // Runs after success, error status and exception alike, so every compressed copy gets
            // scheduled.
            Logger.logError("size", "/" + tempMediaList.size());
            // 将上传用到的压缩图片临时文件标记为退出时删除
            for (int index = 0; index < tempMediaList.size(); index++) {
                File temp = tempMediaList.get(index);
                Logger.logError("file", "/" + temp);
                if (temp != null && temp.exists()) {
                    temp.deleteOnExit();
                }
            }
        }
        return res;
    }

    /**
     * 使用HttpGet方式发送请求
     *
     * @param url
     * @param nvp
     * @return
     */
    public String doGet(String url, List<NameValuePair> nvp) {
        String res = "";
        // The query is built as url?name=value& for each pair, with values percent-encoded and
        // names appended as given, leaving a trailing &; a=1 and b="x y" give url?a=1&b=x+y&.
        StringBuilder dataStr = new StringBuilder(url);

        nvp.add(new BasicNameValuePair("versionName", UpdateChecker.getVersionName(BaseApplication.getInstance())));
        // Because versionName was already added, nvp is non-null here and addToken returns the
        // same list.
        nvp = addToken(nvp);
        if (nvp != null) {
            dataStr.append("?");
            for (int index = 0; index < nvp.size(); index++) {
                NameValuePair mPair = nvp.get(index);
                dataStr.append(mPair.getName());
                dataStr.append("=");
                dataStr.append(URLEncoder.encode(mPair.getValue()));
                dataStr.append("&");
                Logger.logError("nvp", "/" + mPair.getName() + ":" + loggableValue(mPair));
            }
        }
        try {
            Logger.logError("geturl", "/" + url);
            HttpGet request = new HttpGet(dataStr.toString());

            if (sessionId != null) {
                request.setHeader("Cookie", "JSESSIONID=" + sessionId);
            }
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.

            int timeoutConnection = 60000;

            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)

            // in milliseconds which is the timeout for waiting for data.

            int timeoutSocket = 60000;

            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            if (httpClient == null) {
                httpClient = new DefaultHttpClient(httpParameters);
                httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            } else {
                httpClient.setParams(httpParameters);
            }

            HttpResponse response = httpClient.execute(request);

            Logger.logError("code", "/" + response.getStatusLine().getStatusCode());

            if (response.getStatusLine().getStatusCode() == 200) {
                // Unlike the POST methods, the body is returned untrimmed, and only protocol and
                // I/O exceptions become "exception"; other runtime exceptions reach the caller.
                res = EntityUtils.toString(response.getEntity());
                // After a 200, the first cookie named JSESSIONID in the client's store becomes the
                // shared sessionId; if there is none, the previous value stays.
                cookieStore = httpClient.getCookieStore();
                List<Cookie> cookies = cookieStore.getCookies();
                for (int i = 0; i < cookies.size(); i++) {
                    if ("JSESSIONID".equals(cookies.get(i).getName())) {
                        sessionId = cookies.get(i).getValue();
                        break;
                    }
                }
                Logger.info("", "=========" + res);
            } else {
                EntityUtils.consume(response.getEntity());
                res = "error";
            }
        } catch (ClientProtocolException e) {
            res = "exception";
            e.printStackTrace();
        } catch (IOException e) {
            res = "exception";
            e.printStackTrace();
            Logger.info("", "=========" + e);
        }
        return res;
    }

    /**
     * 使用HttpPost方式发送请求
     *
     * @param url
     * @param nvp
     * @return
     */
    public String doPost(String url, List<NameValuePair> nvp) {
        nvp.add(new BasicNameValuePair("versionName", UpdateChecker.getVersionName(BaseApplication.getInstance())));
        Logger.info("MyHttpClient", ">>>>>>>>doPost_url:" + url + nvp);
        String res = "";
        try {
            nvp = addToken(nvp);
            HttpPost request = new HttpPost(url);

            // The parameters travel as an application/x-www-form-urlencoded body in UTF-8.
            HttpEntity entity = new UrlEncodedFormEntity(nvp,
                    HTTP.UTF_8);

            request.setEntity(entity);

            if (sessionId != null) {
                request.setHeader("Cookie", "JSESSIONID=" + sessionId);
            }
            HttpParams httpParameters = new BasicHttpParams();
            int timeoutConnection = 60000;

            HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);
            // Set the default socket timeout (SO_TIMEOUT)

            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 60000;

            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

            //http:&https
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // This registry and connection manager, serving http on port 80 and https on 443, only
            // take effect when this call creates the client; if another method created it first,
            // its existing manager stays.
            schemeRegistry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
                    httpParameters, schemeRegistry);

            if (httpClient == null) {
                httpClient = new DefaultHttpClient(cm, httpParameters);
                httpClient.setRoutePlanner(new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
            } else {
                httpClient.setParams(httpParameters);
            }

            Logger.logError("geturl", "/" + url.toString());
            for (NameValuePair mPair : nvp) {
                Logger.logError("nvp", "/" + mPair.getName() + ":" + loggableValue(mPair));
            }
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == 200) {
                res = EntityUtils.toString(response.getEntity());
                Logger.info("MyHttpClient", "=========" + res);
                // Returns the trimmed body, matching postMultipart.
                return res.trim();

            } else {
                Logger.logError("error", "/" + response.getStatusLine().getStatusCode());
                EntityUtils.consume(response.getEntity());
                res = "error";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logError("MyHttpClient", ">>>>>>>>" + e);
            res = "exception";
        }
        return res;
    }
}
