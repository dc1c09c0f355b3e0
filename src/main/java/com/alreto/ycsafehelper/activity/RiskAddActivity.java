/*
 * Reports a hazard, optionally prefilled from a patrol record passed as the Hidden extra along
 * with its image addresses. Title, detail and area come from that record, and the category is
 * chosen from first-level types loaded through RiskTypeLoader. The images are only displayed, and
 * tapping one opens a gallery. report validates title and category, then posts the form with the
 * record's ids and image, sending empty strings when there is no record. An ok reply sets result
 * code 1 and closes the screen.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlGridAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.RiskTypeLoader;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.domain.TypeRisk;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报隐患（由巡查记录上报）
 * 入参：titleName；可选 Hidden（Risk，巡查记录）、imgStrings（巡查图片地址）。上报成功 setResult(1)
 */
public class RiskAddActivity extends BaseActivity {
	TextView titleView;
	View backView;
	EditText riskTitleEdit, riskDetailEdit, remarkEdit, riskTypeEdit;
	TextView areaText;
	GridView imageGrid;
	Button submitButton;

	/**
	 * Null when the screen is opened without a record; each use checks for that.
	 */
	Risk risk;
	/**
	 * Starts empty and is replaced by the imgStrings extra when it is present.
	 */
	ArrayList<String> imagePaths = new ArrayList<String>();
	ArrayList<TypeRisk> riskTypes;
	TypeRisk selectedType;

	private void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.titleNameTV);
		titleView.setText(getIntent().getStringExtra("titleName"));
		backView = findViewById(R.id.titleBackIV);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		riskTitleEdit = (EditText) findViewById(R.id.riskTitleET);
		riskDetailEdit = (EditText) findViewById(R.id.riskDetailET);
		remarkEdit = (EditText) findViewById(R.id.reportRemark);
		areaText = (TextView) findViewById(R.id.qymc);
		// The area has no edit field and is filled only from the record.
		if (risk != null) {
			riskTitleEdit.setText(risk.risktitle);
			riskDetailEdit.setText(risk.riskdetail);
			areaText.setText(risk.qymc);
		}

		//隐患类别（一级分类）
		riskTypes = RiskTypeLoader.loadRiskTypes(context, "1");
		riskTypeEdit = (EditText) findViewById(R.id.riskTypeET);
		riskTypeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Names are built in the same order as riskTypes, so which equals the list index;
				// e.g. tapping the third entry selects riskTypes.get(2).
				String[] names = new String[riskTypes.size()];
				for (int i = 0; i < names.length; i++) {
					names[i] = riskTypes.get(i).name;
				}
				new AlertDialog.Builder(context).setTitle("隐患类别").setItems(names,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								selectedType = riskTypes.get(which);
								riskTypeEdit.setText(selectedType.name);
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		imageGrid = (GridView) findViewById(R.id.imgGridView);
		// The adapter receives the current imagePaths object, so onCreate must replace it before
		// initViews runs.
		imageGrid.setAdapter(new ImageUrlGridAdapter(context, imagePaths));
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, GalleryActivity.class);
				// The gallery receives the tapped position along with the full path list.
				intent.putExtra("ID", position);
				intent.putExtra("isDo", false);
				intent.putExtra("type", 1);
				intent.putExtra("titleName", "图片");
				intent.putExtra("imgPaths", imagePaths);
				startActivity(intent);
			}
		});

		submitButton = (Button) findViewById(R.id.submitBtn);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				report();
			}
		});
	}

	private void report() {
		String riskTitle = riskTitleEdit.getText().toString().trim();
		String riskDetail = riskDetailEdit.getText().toString().trim();
		if (CommonUtils.isEmpty(riskTitle)) {
			Toast.makeText(context, getString(R.string.risk_title_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		// The category is required; detail and remark may be empty.
		if (selectedType == null) {
			Toast.makeText(context, getString(R.string.risk_type_hint), Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
		// Without a record, every record-linked field is sent as an empty string.
		params.add(new BasicNameValuePair("riskid", risk == null ? "" : risk.id));
		params.add(new BasicNameValuePair("lid", risk == null ? "" : risk.lid));
		params.add(new BasicNameValuePair("qyid", risk == null ? "" : risk.qyid));
		// The record's own image field is sent, not the list shown in the grid.
		params.add(new BasicNameValuePair("image", risk == null ? "" : risk.image));
		params.add(new BasicNameValuePair("riskTitle", riskTitle));
		params.add(new BasicNameValuePair("riskDetail", riskDetail));
		// Only the selected type's id is sent, under riskFirstType.
		params.add(new BasicNameValuePair("riskFirstType", selectedType.id));
		params.add(new BasicNameValuePair("reportRemark", remarkEdit.getText().toString().trim()));
		new PostThread(context, handler, 0, "http://server.example/aqyh/android/risk/save", params).start();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_risk_add);

		// Read before initViews, which prefills the form from it.
		risk = (Risk) getIntent().getSerializableExtra("Hidden");
		if (getIntent().hasExtra("imgStrings")) {
			// The cast assumes the extra is an ArrayList of strings, which is why unchecked
			// warnings are suppressed on this method.
			imagePaths = (ArrayList<String>) getIntent().getSerializableExtra("imgStrings");
		}
		handler = new ToastHandler(context) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				progressDialog.dismiss();
				switch (msg.what) {
				case 0:
					String str = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(str);
						String result = json.getString("result");
						String message = json.getString("msg");
						if ("ok".equals(result)) {
							// Result code 1, not RESULT_OK, tells the caller the report was saved.
							setResult(1);
							finish();
						}
						// The server message is toasted for both outcomes.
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
		initViews();
	}
}
