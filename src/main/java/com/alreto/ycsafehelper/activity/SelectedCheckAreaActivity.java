/*
 * Lets the user pick one area from the names passed as "check_area_name", starting with
 * "selected_Name" highlighted. Tapping a row records that name and highlights it through the
 * adapter. Leaving by the back arrow or the system back returns result code 1 with "selected_name"
 * set to the last tapped name, or to the starting name if no row was tapped.
 */
package com.alreto.ycsafehelper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.CheckAreaAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;

/**
 * 区域选择界面
 */
public class SelectedCheckAreaActivity extends BaseActivity {
	
	private String[] areaNames;
	private String selectedName;
	
	private ListView checkList;
	private CheckAreaAdapter areaAdapter;
	TextView titleText;
	ImageView backButton;
	
	private void initViews() {
		
		checkList = (ListView) findViewById(R.id.check_list);
		titleText = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleText.setText("区域选择");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult();
			}
		});
		checkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a name array there is no selection to make, so the tap is ignored.
				if (null != areaNames) {
					selectedName = areaNames[position];
					areaAdapter.setSelectedArea(areaNames[position]);
					areaAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	private void finishWithResult() {
		Intent data = new Intent();
		data.putExtra("selected_name", selectedName);
		setResult(1, data);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		areaNames = getIntent().getStringArrayExtra("check_area_name");
		selectedName = getIntent().getStringExtra("selected_Name");
		setContentView(R.layout.activity_selectd_area);
		initViews();
		
		// Built after initViews, but taps can only arrive once the adapter is set, so the click
		// listener can safely use areaAdapter.
		areaAdapter = new CheckAreaAdapter(this, areaNames, selectedName);
		checkList.setAdapter(areaAdapter);
	}

}
