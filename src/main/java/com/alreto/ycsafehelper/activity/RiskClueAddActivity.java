/*
 * Lets the user create, edit or delete a risk clue record, with a title, detail text, a grid
 * region and attached images. onCreate installs a message handler, reads an optional Risk extra
 * that switches the screen into edit mode, builds the views and then requests the region list.
 * Each request runs on its own thread and reports back through the handler: code 0 carries the
 * region list, and code 5 carries the reply to save, update or delete. The chosen images live in
 * the shared static list PhotoPickerUtil.selectedImages, which the grid adapter, the picker
 * screens and the upload code all use, and it is cleared after a successful submit and on destroy.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import com.alreto.ycsafehelper.domain.MeshRegion;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.http.MultiParamRequestThread;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskClueAddActivity extends BaseActivity {
	TextView titleText;
	ImageView backIcon;
	Button rightButton, deleteButton;

	TextView riskClueTitleText, unitNameText;
	TextView titleWarningText;
	EditText riskTitleEdit, riskDetailEdit;
	EditText regionEdit;
	MyGridView imageGrid;
	SelectedImageAdapter imageAdapter;
	
	/**
	 * Stays null in add mode until the user picks a region. In edit mode fillRiskData builds it
	 * from the risk, and updateRisk relies on that because it reads the id without a null check.
	 */
	MeshRegion selectedRegion;
	/**
	 * Only the code-0 handler branch fills this list, appending each time. It stays empty until
	 * that reply arrives.
	 */
	ArrayList<MeshRegion> regions = new ArrayList<MeshRegion>();
	/**
	 * Null means add mode. Otherwise the record is being edited, which adds the delete button and
	 * sends submits to updateRisk.
	 */
	Risk risk;

	/**
	 * Set in onCreate so other screens can reach this activity through a static reference.
	 */
	public static RiskClueAddActivity instance = null;

	/**
	 * The progress dialog shown here is dismissed by the handler when the code-0 reply arrives.
	 */
	private void loadRegions() {
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		PostThread thread = new PostThread(context, handler, 0, "http://app.example/aqyh/android/wgqy/getAllWg", params);
		thread.start();
	}
	
	/**
	 * Only the title is required here. Unlike save, an empty detail or no images is still sent,
	 * and riskid tells the server which record to change.
	 */
	private void updateRisk() {
		String riskTitle = riskTitleEdit.getText().toString().trim();
		String riskDetail = riskDetailEdit.getText().toString().trim();
		if(CommonUtils.isEmpty(riskTitle)) {
			toast = Toast.makeText(context, getString(R.string.risk_title_hint), Toast.LENGTH_SHORT);
			toast.show();
		}else {
			progressDialog.setMessage(getString(R.string.loadingAddMessage));
			progressDialog.show();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			ArrayList<NameValuePair> files = new ArrayList<NameValuePair>();
			
			params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
			params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
			params.add(new BasicNameValuePair("riskid", risk.id+""));
			params.add(new BasicNameValuePair("riskTitle", riskTitle));
			params.add(new BasicNameValuePair("riskDetail", riskDetail));
			params.add(new BasicNameValuePair("qyid", selectedRegion.id));
			
			// Each image path gets an indexed key, so two images become files0 and files1 in list
			// order.
			for(int i=0; i<PhotoPickerUtil.selectedImages.size(); i++) {
				files.add(new BasicNameValuePair("files"+i, PhotoPickerUtil.selectedImages.get(i).imagePath));
			}
			MultiParamRequestThread thread = new MultiParamRequestThread(context, handler, 5, "http://app.example/aqyh/android/yhcj/update", params, files);
			thread.start();
		}
	}
	
	/**
	 * Keeps the order of regions, so the index the dialog passes back as which maps straight to
	 * regions.get(which).
	 */
	private String[] getRegionNames() {
		String[] names = new String[regions.size()];
		for(int i=0; i<regions.size(); i++) {
			names[i] = regions.get(i).name;
		}
		return names;
	}

	private void initViews() {
		// Not cancellable, so the user cannot leave the spinner until the handler dismisses it.
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		
		titleText = (TextView) findViewById(R.id.titleNameTV);
		backIcon = (ImageView) findViewById(R.id.titleBackIV);

		titleText.setText(getIntent().getStringExtra("titleName"));
		backIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		rightButton = (Button) findViewById(R.id.titleRightBtn);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("提交");
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Submit goes to save in add mode and to updateRisk in edit mode.
				if(risk == null)
					save();
				else
					updateRisk();
			}
		});

		riskClueTitleText = (TextView) findViewById(R.id.risk_clue_title_t);
		riskClueTitleText.setText(Html.fromHtml(getString(R.string.risk_clue_title_t) + getString(R.string.red_star)));
		
		unitNameText = (TextView) findViewById(R.id.unitName);
		unitNameText.setText(UserPrefs.getUser(context).unitName);
		
		titleWarningText = (TextView) findViewById(R.id.riskTitleWarning);
		riskDetailEdit = (EditText) findViewById(R.id.riskDetailET);
		riskTitleEdit = (EditText) findViewById(R.id.riskTitleET);
		riskTitleEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String key = s.toString().trim();
				// Counts length after trimming. A 21-character title shows the warning and
				// disables submit, while 20 characters re-enables it. Neither save nor updateRisk
				// checks the length, so this disabled button is the only limit.
				if(key.length() > 20) {
					titleWarningText.setVisibility(View.VISIBLE);
					rightButton.setEnabled(false);
				}else {
					titleWarningText.setVisibility(View.GONE);
					rightButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		regionEdit = (EditText) findViewById(R.id.qyET);
		// Must run after the edit fields and regionEdit are found, because fillRiskData writes
		// into them. Setting the title also fires the watcher above, which updates the submit
		// button's state.
		if(risk != null) {
			fillRiskData();
		}
		
		regionEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list is empty while the region request is still running, or when the server
				// sent no regions.
				if(regions.size() == 0) {
					toast = Toast.makeText(context, "没有区域！", Toast.LENGTH_SHORT);
					toast.show();
				}else {
					new AlertDialog.Builder(context).setTitle("网格区域").setItems(getRegionNames(),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									selectedRegion = regions.get(which);
									regionEdit.setText(selectedRegion.name);
								}
							}).setNegativeButton("取消", null).show();;
				}
			}
		});
		
		//图片选择
		imageGrid = (MyGridView) findViewById(R.id.hidImgGridView);
		// Screen width (720 if the preference is missing) minus 20dp of padding and five 2dp gaps,
		// divided by four columns. If dp2px gives 40 and 4, that is (720 - 40 - 20) / 4 = 165.
		int width = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(context, 2.0F)*5;
		width = width/4;
		imageAdapter = new SelectedImageAdapter(context, PhotoPickerUtil.selectedImages, true, true, width);
		imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {
			
			@Override
			public void onImageClick(ImageItem imageItem, int position) {
				if(PhotoPickerUtil.selectedImages.size() > 0) {
					Intent intent = new Intent(context, GalleryActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
			
			@Override
			public void onDeleteClick(ImageItem imageItem, int position) {
				// The adapter was given this same list, so removing the item and notifying the
				// adapter is enough to redraw the grid.
				PhotoPickerUtil.selectedImages.remove(imageItem);
				imageAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onAddClick() {
				Intent intent = new Intent(context, PhotoPickerActivity.class);
				// Request code 1 is matched in onActivityResult. The picker adds to the shared
				// list itself, so only a redraw is needed afterwards.
				startActivityForResult(intent, 1);
			}
		});
		imageGrid.setAdapter(imageAdapter);
	}
	
	/**
	 * Uses reply code 5, so a successful delete takes the same refresh-and-close path as save and
	 * update.
	 */
	private void delete() {
		progressDialog.setMessage("正在删除，请稍候。。。");
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("riskid", risk.id+""));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		PostThread thread = new PostThread(context, handler, 5, "http://app.example/aqyh/android/yhcj/delete", params);
		thread.start();
	}
	
	private void fillRiskData() {
		findViewById(R.id.imgWarnText).setVisibility(View.VISIBLE);
		unitNameText.setText(risk.unitname);
		riskDetailEdit.setText(risk.riskdetail);
		riskTitleEdit.setText(risk.risktitle);
		// Rebuilds the region from the record's own id and name, so an edit can be submitted
		// without picking a region again.
		selectedRegion = new MeshRegion();
		selectedRegion.name = risk.qymc;
		selectedRegion.id = risk.qyid;
		regionEdit.setText(risk.qymc);
		
		deleteButton = (Button) findViewById(R.id.titleRightBtn1);
		deleteButton.setVisibility(View.VISIBLE);
		deleteButton.setText("删除");
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("提示").setMessage("确认要删除该巡查信息吗？")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						delete();
					}
				}).setNegativeButton("取消", null).show();
			}
		});
	}
	
	/**
	 * Requires a region, a non-empty title, detail text and at least one image. Each failed check
	 * only shows a toast and sends nothing.
	 */
	private void save() {
		String riskTitle = riskTitleEdit.getText().toString().trim();
		String riskDetail = riskDetailEdit.getText().toString().trim();
		if(selectedRegion == null || CommonUtils.isEmpty(riskTitle) || CommonUtils.isEmpty(riskDetail)) {
			toast = Toast.makeText(context, "请完善必填项！", Toast.LENGTH_SHORT);
			toast.show();
		}else {
			if(PhotoPickerUtil.selectedImages.size() == 0) {
				toast = Toast.makeText(context, "请附加图片!！", Toast.LENGTH_SHORT);
				toast.show();
			}else {
				progressDialog.setMessage(getString(R.string.loadingAddMessage));
				progressDialog.show();
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				ArrayList<NameValuePair> files = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
				params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
				params.add(new BasicNameValuePair("riskTitle", riskTitle));
				params.add(new BasicNameValuePair("riskDetail", riskDetail));
				params.add(new BasicNameValuePair("qyid", selectedRegion.id));
				
				for(int i=0; i<PhotoPickerUtil.selectedImages.size(); i++) {
					files.add(new BasicNameValuePair("files"+i, PhotoPickerUtil.selectedImages.get(i).imagePath));
				}
				MultiParamRequestThread thread = new MultiParamRequestThread(context, handler, 5, "http://app.example/aqyh/android/yhcj/save", params, files);
				thread.start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both the request code and the result code must be 1 before the grid is refreshed.
		if(resultCode == 1 && requestCode == 1) {
			imageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_risk_clue);

		// Every reply first dismisses the progress dialog, including replies whose JSON fails to
		// parse.
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					String response = (String) msg.obj;
					try {
						JSONObject object = new JSONObject(response);
						String result = object.getString("result");
						String message = object.getString("msg");
						if("ok".equals(result)) {
							// Each entry supplies QYMC as the region name and ID as the id. A
							// second reply would append duplicates, since the list is never
							// cleared.
							JSONArray array = object.getJSONArray("wgqyList");
							for(int i=0; i<array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								MeshRegion region = new MeshRegion();
								region.name = obj.getString("QYMC");
								region.id = obj.getString("ID");
								regions.add(region);
							}
						}else {
							Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						// A parse error is only printed. The dialog is already gone and the region
						// list stays as it was.
						e.printStackTrace();
					}
					break;
				case 5:
					response = (String) msg.obj;
					try {
						JSONObject object = new JSONObject(response);
						String result = object.getString("result");
						String message = object.getString("msg");
						if("ok".equals(result)) {
							// On success the work tab reloads if it is attached, the shared images
							// are cleared, the clue list refreshes, and this screen closes along
							// with an open detail screen.
							if(WorkFragment.instance != null && WorkFragment.instance.isAdded())
								WorkFragment.instance.loadFirstPage();
							
							PhotoPickerUtil.selectedImages.clear();
							if(RiskCluesListActivity.instance != null) {
								RiskCluesListActivity.instance.onRefresh();
							}
							RiskClueAddActivity.this.finish();
							if(RiskClueDedailActivity.instance != null){
								RiskClueDedailActivity.instance.finish();
							}
						}
						// The server message is shown whether the result was ok or not.
						Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		instance = this;
		// A missing extra leaves risk null and keeps the screen in add mode. initViews reads risk,
		// so this line must come before it.
		risk = (Risk) getIntent().getSerializableExtra("Hidden");
		initViews();
		// Must come after initViews, because it uses the progress dialog created there.
		loadRegions();
	}
	
	@Override
	protected void onDestroy() {
		// Clears the shared static list so the next screen that uses it does not start with this
		// screen's images.
		PhotoPickerUtil.selectedImages.clear();
		super.onDestroy();
	}

}
