/*
 * Builds and submits a one-tap alarm report with an optional text description, picked photos, a
 * recorded audio clip and a video. Location is requested as the screen opens, and the latest fix
 * is kept for the report. Photos live in the static PhotoPickerUtil.selectedImages list, which the
 * picker, the gallery and the grid adapter all share, and the list is cleared when this screen is
 * destroyed. Audio and video paths come back through onActivityResult from RecordActivity or the
 * system camera. Submitting checks that some content is present, asks for confirmation, then sends
 * the paths and a parameter map through AppApi.reportAlarm.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.SelectedImageAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.LocationHelper;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.user.api.AppApi;
import com.alreto.ycsafehelper.user.callback.BaseResultCallback;
import com.alreto.ycsafehelper.domain.BaseResult;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.FileUtil;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.NoticeDialog;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AlarmAddActivity extends BaseActivity {

  public final String TAG = AlarmAddActivity.class.getSimpleName();

  TextView titleView;
  ImageView backView;
  Button rightButton;

  EditText contentEdit;
  MyGridView imageGrid;
  SelectedImageAdapter imageAdapter;
  Button submitButton;

  LocationHelper locationHelper;
  /**
   * This is the latest successful fix. It stays null until one arrives, and in that case save
   * leaves lat and lon out of the report.
   */
  AMapLocation location;
  String description = "";

  private RelativeLayout audioLayout;
  private RelativeLayout videoLayout;

  /**
   * "" means no audio clip; both the submit check and onActivityResult compare against "".
   * videoPath starts as null instead.
   */
  private String audioPath = "";
  private TextView deleteAudioView;
  private ImageView audioImage;

  private String videoPath;

  /**
   * These request codes tell audio and video results apart; the photo picker uses 1.
   */
  private int REQUEST_VIDEO = 200;
  private int REQUEST_AUDIO = 100;

  private void initLocation() {
    locationHelper = new LocationHelper(this);
    // 开始定位
    locationHelper.startLocation(new LocationHelper.LocationCallback() {
      @Override
      public void onLocationSuccess(AMapLocation amapLocation) {
        if (amapLocation != null) {
          Logger.info(TAG,
              "经度：" + amapLocation.getLongitude() + "\n纬度：" + amapLocation.getLatitude() +
                  "\n海拔：" + amapLocation.getAltitude() +
                  "\n地址：" + amapLocation.getAddress());
          location = amapLocation;
        } else {
          Logger.info(TAG, "定位失败！amapLocation != null");
        }
      }

      @Override
      public void onLocationError(AMapLocation amapLocation) {
      }
    });

  }

  private void initViews() {

    progressDialog = new ProgressDialog(activity);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setCanceledOnTouchOutside(false);

    titleView = (TextView) this.findViewById(R.id.titleNameTV);
    backView = (ImageView) this.findViewById(R.id.titleBackIV);
    rightButton = (Button) this.findViewById(R.id.titleRightBtn);
    titleView.setText("一键报警");
    backView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    rightButton.setVisibility(View.VISIBLE);
    rightButton.setText("我的报警");

    submitButton = (Button) findViewById(R.id.submitBtn);

    audioImage = (ImageView) findViewById(R.id.img_alarm_audio);
    audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
    deleteAudioView = (TextView) findViewById(R.id.btn_audio_delect);
    videoLayout = (RelativeLayout) findViewById(R.id.layout_vedio);

    deleteAudioView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // The path is cleared even when no file exists, so the screen returns to the no-audio
        // state in both cases.
        File audioFile = new File(audioPath);
        audioPath = "";
        if (audioFile.exists()) {
          audioFile.delete();
        }
        deleteAudioView.setVisibility(View.INVISIBLE);
        audioImage.setImageResource(R.drawable.sound_add);
      }
    });

    audioImage.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The current audio and video paths go to RecordActivity, whose results come back under
        // REQUEST_AUDIO with code 1, 2 or 3.
        Intent audiointent = new Intent(activity, RecordActivity.class);
        audiointent.putExtra("SoundPath", audioPath);
        audiointent.putExtra("vedioPath", videoPath);
        audiointent.putExtra("IsLocal", true);
        activity.startActivityForResult(audiointent, REQUEST_AUDIO);
      }
    });

    videoLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // 调用系统录像功能
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The capture output always goes to the same fixed file, so each recording overwrites the
        // previous one.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtil.getStoragePath()
            + "/xyt/recordFile/VIDEO.mp4")));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);// 画质低
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 20);// 20秒
        AlarmAddActivity.this.startActivityForResult(intent, REQUEST_VIDEO);
      }
    });
    contentEdit = (EditText) findViewById(R.id.content);
    imageGrid = (MyGridView) findViewById(R.id.imgGridView);
    // The width falls back to 720 when none is stored. Example: if dp2px returns 20 and 4, each
    // cell is (720 - 20 - 4*5) / 4 = 170 px, for four columns.
    int screenWidth = SafeHelperPrefs.getInt(this, "MOBILE_SIZE_W", 720);
    int imgSize =
        (screenWidth - CommonUtils.dp2px(this, 10.0F) - CommonUtils.dp2px(this, 2.0F) * 5) / 4;
    // The adapter reads the static selection list directly, so edits made by the picker, the
    // gallery or the delete button show up after notifyDataSetChanged.
    imageAdapter = new SelectedImageAdapter(this, PhotoPickerUtil.selectedImages, true, true, imgSize);
    imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {

      @Override
      public void onAddClick() {
        Intent addIntent = new Intent(activity, PhotoPickerActivity.class);
        startActivityForResult(addIntent, 1);
      }

      @Override
      public void onImageClick(ImageItem item, int position) {
        // Opens the gallery at the tapped index, passed as "ID".
        if (PhotoPickerUtil.selectedImages.size() > 0) {
          Intent imagePagerIntent = new Intent(activity, GalleryActivity.class);
          imagePagerIntent.putExtra("ID", position);
          startActivity(imagePagerIntent);
        }
      }

      @Override
      public void onDeleteClick(ImageItem item, int position) {
        // Removing the item from the shared list is also what keeps it out of later use, and the
        // grid must then be redrawn.
        PhotoPickerUtil.selectedImages.remove(item);
        imageAdapter.notifyDataSetChanged();
      }
    });
    imageGrid.setAdapter(imageAdapter);
  }

  private void save() {
    // Nothing is sent until the user confirms.
    NoticeDialog.showConfirmDialog(activity, "确认提交报警吗？", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {

        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();

        Map<String, String> params = new HashMap<String, String>();
        // Coordinates are turned into strings by concatenation, and they are left out when there
        // is no fix yet.
        if (location != null) {
          params.put("lon", location.getLongitude() + "");
          params.put("lat", location.getLatitude() + "");
        }

        // 设备编号，(使用userid标识设备号)
        params.put("deviceCode", UserPrefs.getUser(activity).userid);
        // 设备状态 这里为一键报警
        params.put("state", "报警触发");
        // 应用标识,表示一键报警
        params.put("type", "app_oka");
        // 报警内容,用户输入的报警描述信息
        params.put("msg", description);

        // audioPath is passed as "" when there is no clip, and videoPath as null when nothing was
        // recorded.
        AppApi.getInstance(activity).reportAlarm(audioPath, videoPath, params, new BaseResultCallback() {
          @Override
          public void onBaseResult(BaseResult result) {
            progressDialog.dismiss();
            // Only the result "ok" closes the screen; the server's message is toasted in both
            // cases.
            if ("ok".equals(result.result)) {
              finish();
            }
            ToastHelper.showShortToast(activity, result.msg);

          }

          @Override
          public void onError(Exception e) {
            super.onError(e);
            // On an error only the dialog is closed, so the form stays filled for another try.
            progressDialog.dismiss();
          }
        });
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // RecordActivity signals results with the custom codes 1, 2 (video) and 3, not RESULT_OK. getStringExtra
    // returning null would throw on equals.
    if (resultCode == 1 && requestCode == 1) {
      // 刷新图片列表
      imageAdapter.notifyDataSetChanged();
    } else if (resultCode == 1 && requestCode == REQUEST_AUDIO) {
      if (data != null) {
        // Codes 1 and 3 are handled the same way: an empty path resets the audio icon, and any
        // other path shows the delete button.
        audioPath = data.getStringExtra("SoundPath");
        if (audioPath.equals("")) {
          deleteAudioView.setVisibility(View.INVISIBLE);
          audioImage.setImageResource(R.drawable.sound_add);
        } else {
          deleteAudioView.setVisibility(View.VISIBLE);
          audioImage.setImageResource(R.drawable.sound_have);
        }
      } else {
        deleteAudioView.setVisibility(View.INVISIBLE);
        audioImage.setImageResource(R.drawable.sound_add);
      }
    } else if (resultCode == 3 && requestCode == REQUEST_AUDIO) {
      if (data != null) {
        audioPath = data.getStringExtra("SoundPath");
        if (audioPath.equals("")) {
          deleteAudioView.setVisibility(View.INVISIBLE);
          audioImage.setImageResource(R.drawable.sound_add);
        } else {
          deleteAudioView.setVisibility(View.VISIBLE);
          audioImage.setImageResource(R.drawable.sound_have);
        }
      } else {
        deleteAudioView.setVisibility(View.INVISIBLE);
        audioImage.setImageResource(R.drawable.sound_add);
      }
    } else if (resultCode == 2 && requestCode == REQUEST_AUDIO) {
      // RecordActivity's video page returns its recording with result 2
      if (data != null) {
        // Video from the record page is accepted only when data is present; otherwise the old
        // videoPath stays.
        videoPath = data.getStringExtra("vedioPath");
      }
    } else if (requestCode == REQUEST_VIDEO && resultCode == RESULT_OK) {
      // This path is rebuilt to match the EXTRA_OUTPUT file given when the camera was launched,
      // since no path is read from the reply.
      videoPath = FileUtil.getStoragePath() + "/xyt/recordFile/VIDEO.mp4";
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_alarm_add);
    initViews();
    initLocation();
    // This must come after initViews, which assigns rightButton and submitButton.
    rightButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        Intent intent = new Intent(activity, AlarmListActivity.class);
        startActivity(intent);
      }
    });
    submitButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The trimmed text is stored in the field here, and save reads it later inside the confirm
        // callback.
        description = contentEdit.getText().toString().trim();
        // A video alone does not count as content. Example: a recorded video with empty text, no
        // audio and no photos still shows the toast. A location is not required.
        if (TextUtils.isEmpty(description) && audioPath.equals("") && PhotoPickerUtil.selectedImages.size() <= 0) {
          ToastHelper.showShortToast(activity, "报警信息不能为空！");
        } else {
          save();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Clearing the shared selection makes the next alarm screen start with no photos, and the
    // location helper is shut down before the activity goes away.
    PhotoPickerUtil.selectedImages.clear();
    if (locationHelper != null) {
      locationHelper.onDestroy();
    }
    super.onDestroy();
  }
}
