/*
 * Lets the user close out one risk: it shows the Risk passed in the "Hidden" intent extra and
 * collects a completion note, a fixed completion date and photos kept in the static
 * PhotoPickerUtil.selectedImages list. Submit opens a confirmation dialog, then submitRemoval
 * checks the fields and posts them, with the image paths, on a MultiParamRequestThread. Its reply
 * comes back to the handler with what 0. If the result is "ok", it reloads WorkFragment, refreshes
 * RiskListActivity, closes RiskDetailWithDealActivity and closes itself, reaching each screen
 * through its static instance. onDestroy clears the shared image list, so the next screen that
 * uses it starts with no images.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.SelectedImageAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.MultiParamRequestThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消除隐患界面。
 */
public class RiskRemoveActivity extends BaseActivity {

	TextView titleText;
	ImageView backButton;
	/**
	 * Read from the intent before initViews runs; initViews fills the person, unit and title views
	 * from it, and its id is sent on submit.
	 */
	Risk risk;
	/** 检查人   */
	TextView checkPersonText;
	/** 负责人   */
	TextView leadPersonText;
	/** 管理人   */
	private TextView managePersonText;
	private Button submitButton;
	TextView finishDetailText;
	/** 隐患点   */
	TextView unitNameText;
	/** 隐患事由名称   */
	TextView riskTitleText;
	/** 隐患整改情况   */
	EditText finishDetailEdit;
	/** 隐患整改日期   */
	EditText finishDayEdit;

	MyGridView imageGrid;
	SelectedImageAdapter imageAdapter;

	/**
	 * Set in onCreate to the most recently created screen, so other classes can reach it
	 * statically.
	 */
	public static RiskRemoveActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_remove);
		risk = (Risk) getIntent().getSerializableExtra("Hidden");
		instance = this;
		// Gets the request thread's reply; the progress dialog is dismissed first for every
		// message, whatever its what value.
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					String result = (String) msg.obj;
					JSONObject json;
					try {
						// The reply must be JSON with string fields result and msg; a missing
						// field or non-JSON text throws JSONException, which is only printed, so
						// no toast shows and the screen stays open.
						json = new JSONObject(result);
						String resultStatus = json.getString("result");
						String resultMessage = json.getString("msg");
						if ("ok".equals(resultStatus)) {
							// The isAdded check skips reloading when the fragment is not attached
							// to an activity.
							if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
								WorkFragment.instance.loadFirstPage();
							}
							if (RiskDetailWithDealActivity.instance != null) {
								RiskDetailWithDealActivity.instance.finish();
							}
							if (RiskListActivity.instance != null) {
								RiskListActivity.instance.onRefresh();
							}
							RiskRemoveActivity.this.finish();
						}
						// Shown for both success and failure, so the server's "msg" is always
						// visible.
						Toast.makeText(RiskRemoveActivity.this.context, resultMessage, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		initViews();
	}


	@Override
	protected void onDestroy() {
		// selectedImages is static and shared with the picker and gallery screens; clearing it
		// drops this screen's selections.
		PhotoPickerUtil.selectedImages.clear();
		super.onDestroy();
	}


	private void initViews() {
		// Not cancelable by back or an outside touch, so it stays up until the handler dismisses
		// it when the reply arrives.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		titleText = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView)findViewById(R.id.titleBackIV);
		titleText.setText(getIntent().getStringExtra("titleName"));
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		checkPersonText = (TextView) findViewById(R.id.checkPersonET);
		managePersonText = (TextView) findViewById(R.id.managePersonEt);
		leadPersonText = (TextView) findViewById(R.id.leadPersonET);
		if (risk != null) {
			checkPersonText.setText(risk.riskcheckperson);
			leadPersonText.setText(risk.riskleadperson);
			managePersonText.setText(risk.riskmanageperson);
		}
		
		submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// submitRemoval runs only from the positive button; the negative button has a null
				// listener and just closes the dialog.
				new AlertDialog.Builder(context).setTitle("提示").setMessage("确定对该隐患进行销号吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						submitRemoval();
					}
				}).setNegativeButton("取消",null).show();
			}
		});

		finishDetailText = (TextView) findViewById(R.id.risk_finish_detail_t);
		unitNameText = (TextView) findViewById(R.id.unitname);
		riskTitleText = (TextView) findViewById(R.id.risktitle);
		unitNameText.setText(risk.unitname);
		riskTitleText.setText(risk.risktitle);

		finishDetailEdit = (EditText) findViewById(R.id.riskFinishDetailET);
		finishDayEdit = (EditText) findViewById(R.id.riskFinishDayET);
		// Filled with today's date as yyyy-MM-dd and then disabled, so the submitted day is the
		// date the screen was opened.
		finishDayEdit.setText(CommonUtils.formatNow("yyyy-MM-dd"));
		finishDayEdit.setEnabled(false);

		imageGrid = (MyGridView) findViewById(R.id.imgGridView);
		// Cell width for a 4-column grid: stored screen width (default 720) minus a 20dp margin
		// and five 2dp gaps. For example, with 720 and dp2px giving 40 and 4, this is (720 - 40 -
		// 20) / 4 = 165 px, with integer division.
		int width = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 20f) - CommonUtils.dp2px(context, 2f) * 5) / 4;
		// The adapter is bound to the shared list itself, so removals here and additions made by
		// the picker show once notifyDataSetChanged is called.
		imageAdapter = new SelectedImageAdapter(context, PhotoPickerUtil.selectedImages, true, true, width);

		imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {
			
			@Override
			public void onImageClick(ImageItem item, int position) {
				if (PhotoPickerUtil.selectedImages.size() > 0) {
					Intent intent=new Intent(RiskRemoveActivity.this.context, GalleryActivity.class);  
					// The gallery gets the tapped cell's position as "ID".
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
			
			@Override
			public void onDeleteClick(ImageItem item, int position) {
				PhotoPickerUtil.selectedImages.remove(item);
				imageAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onAddClick() {
				Intent intent=new Intent(RiskRemoveActivity.this.context, PhotoPickerActivity.class);  
	   		 	// Request code 1 is the case handled in onActivityResult.
	   		 	RiskRemoveActivity.this.startActivityForResult(intent,1);  
			}
		});
		imageGrid.setAdapter(imageAdapter);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 1 triggers a refresh; Activity.RESULT_OK is -1 and would be ignored.
		// data is not read; the grid redraws from the shared list.
		if(resultCode != 1){  
			return ;  
		}
		switch (requestCode) {
		case 1:
			imageAdapter.notifyDataSetChanged();
			break;
		}

	};

	private void submitRemoval() {
		String finishDetailStr = finishDetailEdit.getText().toString().trim();
		String finishDayStr = finishDayEdit.getText().toString().trim();
		// Both values must be non-empty after trimming. The date is prefilled and locked, so in
		// practice only the note can be missing.
		if (CommonUtils.isEmpty(finishDetailStr) || CommonUtils.isEmpty(finishDayStr)) {
			toast = Toast.makeText(context, "请完善必填项！", Toast.LENGTH_SHORT);
			toast.show();
		} else {
			progressDialog.setMessage(getString(R.string.loadingAddMessage));
			progressDialog.show();
			// Form fields are the risk id, note, date, riskState fixed at "9", and the school and
			// user ids of the stored user.
			ArrayList<NameValuePair> paraList = new ArrayList<NameValuePair>();
			paraList.add(new BasicNameValuePair("id", risk.id));
			paraList.add(new BasicNameValuePair("riskFinishDetail", finishDetailStr));
			paraList.add(new BasicNameValuePair("riskFinishDay", finishDayStr));
			paraList.add(new BasicNameValuePair("riskState", "9"));
			paraList.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
			paraList.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
			ArrayList<NameValuePair> paramInfoList = new ArrayList<NameValuePair>();
			// Image paths go in a second list keyed by index in list order; two images give
			// addImage0 and addImage1.
			for (int i = 0; i < PhotoPickerUtil.selectedImages.size(); i++) {
				paramInfoList.add(new BasicNameValuePair("addImage" + i, PhotoPickerUtil.selectedImages.get
						(i).imagePath));
			}
			// Request id 0 matches case 0 in the handler.
			new MultiParamRequestThread(context, handler, 0, "http://server.example/aqyh/android/risk/processRisk", paraList, paramInfoList).start();
		}
	}
}
