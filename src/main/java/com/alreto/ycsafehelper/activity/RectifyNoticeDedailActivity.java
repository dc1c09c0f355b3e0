/*
 * Shows one rectification notice passed in the intent and lets the user download and open its
 * attachment. onCreate reads the notice, gets the system DownloadManager and binds the views. When
 * the notice's status is "0", it also reports the notice read to the server with request code 5. A
 * click on the attachment chooses between offering a download, reporting one in progress and
 * opening the saved file. That choice uses the downloadStatus field, a check for the file on disk,
 * and the download id that downloadFile stores on BaseApplication and checkDownloadStatus reads
 * back.
 */
package com.alreto.ycsafehelper.activity;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.DownFile;
import com.alreto.ycsafehelper.domain.RectifyNotice;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RectifyNoticeDedailActivity extends BaseActivity{
    /**
     * Assigned in onCreate; markNoticeRead fetches the user through it.
     */
    public static RectifyNoticeDedailActivity instance = null;

    TextView titleTV;
    ImageView backIV;

    RectifyNotice notice;

    TextView dateTV;
    TextView titleText;
    TextView sendUnitTV;
    TextView noteTV;
    TextView fileNameTV;

    LinearLayout attachmentLayout;
    LinearLayout docLayout;

    DownloadManager downloadManager;
    DownFile currentDownload;

    /**
     * Attachment state read by the click handler: 0 not downloaded, 1 downloading, 2 downloaded,
     * as the labels in that switch say. It keeps its value between clicks.
     */
    int downloadStatus = 0;

    /**
     * Posts with request code 5; the handler's case 5 parses the reply but takes no action on
     * success, so the screen does not change.
     */
    private void markNoticeRead() {
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("noticeId", notice.id + ""));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(RectifyNoticeDedailActivity.this.instance).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(RectifyNoticeDedailActivity.this.instance).schoolid));

        String url = "http://server.example/aqyh/android/riskNotice/isReadNotice";

        new PostThread(context, handler, 5, url, params).start();
    }

    /**
     * 下载文件
     */
    @SuppressLint("NewApi")
    private void downloadFile(String url, String fileName) {
        Logger.info("RectifyNoticeDedailActivity", "downLoad:" + url);
        try {
            // Enqueues the attachment with the system DownloadManager, saved under
            // Download/saveHelper/word as the sanitized fileName. The MIME type is looked up from
            // the URL's extension, so a URL without one yields a null type.
            DownloadManager.Request request = new DownloadManager.Request(
                    Uri.parse(url));
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url)));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setTitle("下载");
            request.setDescription(notice.title);
            request.setAllowedOverRoaming(true);
            request.setShowRunningNotification(true);
            request.setVisibleInDownloadsUi(true);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "saveHelper/word/" + fileName);
            // The returned id is the only handle to this download; it is stored on BaseApplication
            // so checkDownloadStatus can query it on a later click.
            long downId = downloadManager.enqueue(request);


            DownFile downFile = new DownFile();
            downFile.downId = downId;
            downFile.fileName = notice.fileoldname;
            downFile.fileUrl = notice.fileid;
            BaseApplication.instance.setCurrentDownFile(downFile);

        } catch (IllegalStateException e) {
            e.printStackTrace();
            android.widget.Toast.makeText(context, "文件地址无效！", Toast.LENGTH_SHORT).show();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            android.widget.Toast.makeText(context, "文件地址无效！", Toast.LENGTH_SHORT).show();
        }

    }

    private void initViews() {
        titleTV = (TextView) findViewById(R.id.titleNameTV);
        backIV = (ImageView) findViewById(R.id.titleBackIV);

        titleTV.setText(this.getIntent().getStringExtra("titleName"));
        backIV.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RectifyNoticeDedailActivity.this.finish();
                    }
                }
        );

        dateTV = (TextView) findViewById(R.id.date);
        titleText = (TextView) findViewById(R.id.title);
        sendUnitTV = (TextView) findViewById(R.id.sendunitname);
        noteTV = (TextView) findViewById(R.id.note);
        fileNameTV = (TextView) findViewById(R.id.fileoldname);

        attachmentLayout = (LinearLayout) findViewById(R.id.attachmentLL);
        docLayout = (LinearLayout) findViewById(R.id.docLL);

        docLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local name joins the display name with the last path segment of
                        // fileid: fileoldname "report" and fileid "/upload/a.doc" give
                        // "reporta.doc". The same name is passed to downloadFile, so this
                        // existence check finds what an earlier download saved.
                        File file = new File(notice.fileid);
                        String remoteName = file.getName() == null ? "" : file.getName();
                        String localName = localFileName(notice.fileoldname + remoteName);
                        File localFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saveHelper/word/" + localName);
                        // A file already on disk takes precedence over any recorded state, so a
                        // finished download opens directly.
                        if (localFile.exists()) {
                            downloadStatus = 2;
                        }

                        // DownloadManager is queried only while the state is still 0;
                        // checkDownloadStatus may move it to 1 for a running download.
                        if (downloadStatus == 0) {
                            checkDownloadStatus();
                        }

                        switch (downloadStatus) {
                            case 0: //未下载
                                String desc = "下载<font color='#3bafda'>" + notice.fileoldname + "</font>" + "文件到/Download/saveHelper/word";

                                // Nothing is downloaded until the user confirms; cancelling leaves
                                // the state at 0.
                                new ConfirmDialog(context, "提示", desc, null, new ConfirmDialog.Listener() {
                                    @Override
                                    public void onConfirm(ConfirmDialog dialog) {
                                        downloadFile(notice.fileid, localName);
                                    }

                                    @Override
                                    public void onCancel(ConfirmDialog dialog) {

                                    }
                                }).show();
                                break;

                            case 1:   //下载中
                                android.widget.Toast.makeText(context, "正在下载。。。", Toast.LENGTH_SHORT).show();
                                break;


                            case 2:  // 已下载
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // A file: URI built from the same path the download was saved to,
                                // opened by whichever app handles application/msword.
                                Uri path = Uri.fromFile(localFile);

                                intent.setDataAndType(path, "application/msword");

                                RectifyNoticeDedailActivity.this.startActivity(intent);

                                break;

                        }

                    }
                }
        );


        bindData();
    }

    /**
     * Turns a name into a single path segment. Each slash or backslash becomes an underscore, so
     * "a/b\c" becomes "a_b_c", and a name that is exactly "." or ".." becomes "_" or "__". The
     * result therefore cannot leave saveHelper/word.
     */
    private static String localFileName(String name) {
        String result = name.replace('/', '_').replace('\\', '_');
        if (".".equals(result) || "..".equals(result)) {
            result = result.replace('.', '_');
        }
        return result;
    }

    private void bindData() {
        dateTV.setText(CommonUtils.friendlyTime(notice.date));
        titleText.setText(notice.title);
        // The sender name is wrapped in font markup for colour; the note is also passed through
        // Html.fromHtml, so any markup in it from the server is rendered.
        sendUnitTV.setText(Html.fromHtml("发布单位：" + "<font color='#187494'>" + notice.sendunitname + "<font>"));

        noteTV.setText(Html.fromHtml(notice.note));

        fileNameTV.setText(notice.fileoldname);

        // The attachment row is hidden when CommonUtils.isEmpty reports no fileid, so the download
        // click is only reachable for notices that have one.
        if(CommonUtils.isEmpty(notice.fileid)){
            attachmentLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Reads the download id saved by downloadFile from BaseApplication and maps the matching
     * DownloadManager row's status onto downloadStatus; with no saved download or no matching row,
     * the state is left as it was.
     */
    private void checkDownloadStatus() {
        currentDownload = BaseApplication.instance.currentDownFile;

        if (currentDownload != null) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(currentDownload.downId);
            Cursor cursor = downloadManager.query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);

                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Logger.logVerbose("down", "STATUS_PAUSED");
                        downloadStatus = 0;
                    case DownloadManager.STATUS_PENDING:
                        Logger.logVerbose("down", "STATUS_PENDING");
                        downloadStatus = 0;

                    case DownloadManager.STATUS_RUNNING:
                        Logger.logVerbose("down", "STATUS_RUNNING");
                        downloadStatus = 1;

                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Logger.logVerbose("down", "下载完成");
                        downloadStatus = 0;
                        return;

                    // The failed entry is removed from DownloadManager before returning.
                    case DownloadManager.STATUS_FAILED:
                        Logger.logVerbose("down", "STATUS_FAILED");
                        downloadStatus = 0;

                        downloadManager.remove(currentDownload.downId, 0L);
                        return;
                }

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rectify_notice_dedail);
        instance = this;

        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 5:
                        String result = (String) msg.obj;
                        String status = "";
                        String message = "";
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            status = jsonObj.getString("result");
                            message = jsonObj.getString("msg");
                            if ("ok".equals(status)) {

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;

                        }
                        break;

                }

            }
        };

        // Must be read before initViews, since bindData and the click handler dereference notice.
        notice = (RectifyNotice) getIntent().getSerializableExtra("RectifyNotice");
        // Obtained before initViews so it is ready before any click can reach downloadFile or
        // checkDownloadStatus.
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        initViews();

        // Only notices with status "0" are reported read.
        if("0".equals(notice.status)){
            markNoticeRead();
        }

    }
}
