/*
 * Shows hazard statistics as a bar chart of totals per month and a pie chart of totals per
 * category, both filled from server JSON. onCreate builds the views, the handler and both charts
 * before loadData posts a request. The handler sends reply code 0 to onMonthCountResult, which
 * fills monthList and typeList and draws both charts, and sends code 2 to onRiskTypeResult, which
 * redraws only the pie. Tapping a bar asks for that month's categories through loadMonthData, and
 * clearing the selection reloads everything. monthList and typeList are shared by the parsers, the
 * axis formatter and the selection callbacks.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.animation.Easing.EasingOption;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.Legend.LegendForm;
import com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment;
import com.github.mikephil.charting.components.Legend.LegendOrientation;
import com.github.mikephil.charting.components.Legend.LegendPosition;
import com.github.mikephil.charting.components.Legend.LegendVerticalAlignment;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieDataSet.ValuePosition;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计横纵图（隐患分类按月统计，隐患分类、专业统计)
 * 
 */
public class CountRiskActivity extends BaseActivity implements
		OnChartValueSelectedListener {

	private BarChart barChart;
	private PieChart pieChart;

	private LinearLayout chartLayout;
	private LinearLayout emptyLayout;

	TextView titleNameView;
	ImageView backButton;
	Button rightButton;

	String pendingMonth = "";
	String pendingTitle = "";
	int pieCount = 0;
	int barCount = 0;
	int typeCount = 0;
	String pendingText = "";
	/**
	 * Positions in monthList match the bar x values, so the axis formatter and onValueSelected map
	 * an x back to its month through this list.
	 */
	ArrayList<MonthCountItem> monthList = new ArrayList<MonthCountItem>();
	ArrayList<RiskTypeItem> typeList = new ArrayList<RiskTypeItem>();

	/**
	 * 分类统计
	 */
	private void onRiskTypeResult(Message msg) {
		String str = (String) msg.obj;
		try {
			JSONObject json = new JSONObject(str);
			String result = json.getString("result");
			String msgStr = json.getString("msg");
			if ("ok".equals(result)) {
				// On an ok reply the list is emptied even if datalist is absent or empty, so the
				// pie is then rebuilt with no slices; here datalist is read as an array, unlike
				// the object in the full reply.
				typeList.clear();
				if (json.has("datalist")) {
					JSONArray arr = json.getJSONArray("datalist");
					if (arr != null && arr.length() > 0) {
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = (JSONObject) arr.get(i);
							RiskTypeItem item = new RiskTypeItem();
							item.total = obj.getInt("TOTAL");
							item.title = obj.getString("TITLE");
							item.riskFirstType = obj.getInt("RISKFIRSTTYPE");
							typeList.add(item);
						}
					}
				}
				setPieData(typeList.size());
			} else {
				Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// A malformed reply, or a missing result, msg or item key, lands here, and the pie is
			// not redrawn.
			e.printStackTrace();
			Toast.makeText(context, "网络异常，请稍后在试", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps each month to a bar with x as its list index and y as its total, e.g. three months give
	 * bars at x 0, 1 and 2. On later calls the existing data set is updated in place, so the
	 * color, bar width, value formatter and selection listener set in the else branch stay as the
	 * first call left them.
	 */
	private void setBarData(ArrayList<MonthCountItem> monthList) {
		int count = monthList.size();
		ArrayList<BarEntry> values = new ArrayList<BarEntry>();
		for (int i = 0; i < count; i++) {
			values.add(new BarEntry(i, monthList.get(i).total));
		}
		BarDataSet set1;
		if (barChart.getData() != null
				&& barChart.getData().getDataSetCount() > 0) {
			set1 = (BarDataSet) barChart.getData().getDataSetByIndex(0);
			set1.setValues(values);
			barChart.getData().notifyDataChanged();
			barChart.notifyDataSetChanged();
		} else {
			set1 = new BarDataSet(values, "隐患概况");
			set1.setColor(Color.parseColor("#3498db"));
			ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
			dataSets.add(set1);
			BarData data = new BarData(dataSets);
			data.setValueTextSize(10f);
			data.setBarWidth(0.6f);
			barChart.setData(data);
			barChart.setOnChartValueSelectedListener(this);
			data.setValueFormatter(new IntegerValueFormatter());
		}
		barChart.invalidate();
	}

	/**
	 * 隐患月统计
	 * 
	 * @param msg
	 */
	private void onMonthCountResult(Message msg) {
		String str = (String) msg.obj;
		try {
			JSONObject json = new JSONObject(str);
			String result = json.getString("result");
			String msgStr = json.getString("msg");
			if ("ok".equals(result)) {
				// Unlike the category-only reply, datalist here is an object holding the countList
				// and typeList arrays.
				JSONObject dataobj = json.getJSONObject("datalist");
				if (dataobj.has("countList")) {
					JSONArray arr = dataobj.getJSONArray("countList");
					if (arr != null && arr.length() > 0) {
						// Each list is cleared only when its new array is non-empty, so an empty
						// or missing array leaves the previous months or categories, and their
						// chart, unchanged.
						monthList.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = (JSONObject) arr.get(i);
							MonthCountItem item = new MonthCountItem();
							item.total = obj.getInt("TOTAL");
							item.year = obj.getInt("YEAR");
							item.month = obj.getInt("MONTH");
							monthList.add(item);
						}
					}
				}
				// 专业
				if (dataobj.has("typeList")) {
					JSONArray arr = dataobj.getJSONArray("typeList");
					if (arr != null && arr.length() > 0) {
						typeList.clear();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject obj = (JSONObject) arr.get(i);
							RiskTypeItem item = new RiskTypeItem();
							item.total = obj.getInt("TOTAL");
							item.title = obj.getString("TITLE");
							item.riskFirstType = obj.getInt("RISKFIRSTTYPE");
							typeList.add(item);
						}
					}
				}
				// 设置图表数据源
				if (monthList.size() > 0) {
					setBarData(monthList);
				}
				if (typeList.size() > 0) {
					setPieData(typeList.size());
				}
				// The chart area is shown on any ok reply, even when both lists are empty.
				chartLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
			} else {
				Toast.makeText(context, msgStr, Toast.LENGTH_SHORT).show();
				chartLayout.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(context, "网络异常，请稍后在试", Toast.LENGTH_SHORT).show();
			chartLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Must run after setContentView; both charts are configured once here, and data is attached
	 * later by the result handlers.
	 */
	private void initChartViews() {
		barChart = (BarChart) findViewById(R.id.chart1);
		pieChart = (PieChart) findViewById(R.id.chart2);

		setupBarChart();
		setupPieChart();
	}

	private void setupBarChart() {
		barChart.getDescription().setEnabled(false);// 设置是否显示描述
		XAxis xAxis = barChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		// Granularity keeps x labels on whole steps, so each label falls on a bar index that
		// MonthAxisFormatter can look up.
		xAxis.setGranularityEnabled(true);
		YAxis leftAxis = barChart.getAxisLeft();
		YAxis rightAxis = barChart.getAxisRight();
		// Both y axes start at zero so bar heights stay proportional to the totals.
		leftAxis.setAxisMinimum(0f);
		leftAxis.setDrawLabels(true);
		rightAxis.setAxisMinimum(0f);
		rightAxis.setDrawLabels(true);
		barChart.setDragEnabled(true);
		barChart.setScaleEnabled(true);
		barChart.setPinchZoom(false);// 设置横纵放大
		barChart.setHighlightPerTapEnabled(true);
		barChart.animateXY(1000, 1000);// 初始执行的动画
		barChart.setNoDataText("暂无柱图数据请稍后再试");// 数据为空的情况下,显示的字符串

		Legend legend = barChart.getLegend();// 图例
		legend.setPosition(LegendPosition.ABOVE_CHART_CENTER);// 显示在图表上方
		legend.setForm(LegendForm.SQUARE); // 设置图例的形状
		legend.setFormSize(15f);
		legend.setTextSize(12f);
		legend.setXEntrySpace(5f);

		xAxis.setValueFormatter(new MonthAxisFormatter());
		xAxis.setDrawLabels(true);
	}

	/**
	 * Turns a bar x value into a year/month label by truncating it to an index into monthList,
	 * e.g. 1.0 with item 1 holding month 3 gives the year, a slash, then 3; a value past the end
	 * of the list is shown as the raw float, such as "5.0".
	 */
	public class MonthAxisFormatter implements IAxisValueFormatter {

		private DecimalFormat formatter;

		public MonthAxisFormatter() {
			this.formatter = new DecimalFormat("#");
		}

		@Override
		public String getFormattedValue(float value, AxisBase axis) {
			Log.d("", "======value=" + value);
			int idx = (int) value;
			String str = "";
			if (idx < monthList.size()) {
				MonthCountItem item = monthList.get(idx);
				str = item.year + "/" + item.month;
			} else {
				str = value + "";
			}
			return str;
		}

	}

	/**
	 * 返回为整形 IntegerValueFormatter
	 */
	public class IntegerValueFormatter implements IValueFormatter {

		private DecimalFormat formatter;

		public IntegerValueFormatter() {
			this.formatter = new DecimalFormat("#");
		}

		@Override
		public String getFormattedValue(float value, Entry entry,
				int dataSetIndex, ViewPortHandler viewPortHandler) {
			// The value is truncated to int before formatting with pattern "#", so a bar total of
			// 7.0 is drawn as "7" with no decimals.
			return this.formatter.format((int) value);
		}
	}

	/**
	 * Needs progressDialog from initViews, since every reply dismisses it; PostThread is given
	 * this handler, so it must exist before loadData runs.
	 */
	private void initHandler() {
		handler = new ToastHandler(context) {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The dialog is dismissed before dispatch for every message, including unmatched
				// codes.
				progressDialog.dismiss();
				// Codes match those passed to PostThread: 0 from loadData and 2 from
				// loadMonthData.
				switch (msg.what) {
				case 0:
					onMonthCountResult(msg);
					break;
				case 2:
					onRiskTypeResult(msg);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * 初始化titlebar
	 */
	private void initTitleBar() {
		titleNameView = (TextView) findViewById(R.id.titleNameTV);
		backButton = (ImageView) findViewById(R.id.titleBackIV);
		titleNameView.setText("隐患统计");
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		// The extra button appears only when the saved user's roleid is 2; it opens WebView1 with
		// a title and a statistics page URL carrying the user's userid.
		if (UserPrefs.getUser(this).roleid == 2) {
			rightButton = (Button) findViewById(R.id.titleRightBtn);
			rightButton.setVisibility(View.VISIBLE);

			rightButton.setText("更多");
			rightButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// 跳入统计菜单
					Intent intent =new Intent();
					intent.putExtra("titleName", "更多统计");
					intent.setClass(CountRiskActivity.this, WebView1.class);
					intent.putExtra("url","http://safety-platform.example/aqyh/android/workStationStatistics/statisticsPage?userid="+UserPrefs.getUser(CountRiskActivity.this).userid);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Fires when a tap clears the bar selection; reloading both the month bars and the overall
	 * categories undoes the month filter applied by onValueSelected.
	 */
	@Override
	public void onNothingSelected() {
		Log.d("", "======onNothingSelected===");
		// 加载所有的统计数据
		loadData();
	}

	/**
	 * Builds one slice for each of the first count items of typeList, with total as the value and
	 * title as the label, so count must not exceed typeList.size(); callers pass that size itself.
	 * Unlike setBarData, the data set is rebuilt on every call.
	 */
	public void setPieData(int count) {
		// 饼状图的数据源
		ArrayList<PieEntry> values = new ArrayList<PieEntry>();
		for (int i = 0; i < count; i++) {
			values.add(new PieEntry(typeList.get(i).total, typeList.get(i).title));
		}
		PieDataSet dataSet = new PieDataSet(values, "");

		dataSet.setSliceSpace(3f);
		dataSet.setSelectionShift(5f);

		// The palette is the five library templates in sequence followed by holo blue, so slice i
		// takes the i-th color of that combined list.
		ArrayList<Integer> colors = new ArrayList<Integer>();
		for (int c : ColorTemplate.VORDIPLOM_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.JOYFUL_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.COLORFUL_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.LIBERTY_COLORS)
			colors.add(c);
		for (int c : ColorTemplate.PASTEL_COLORS)
			colors.add(c);
		colors.add(ColorTemplate.getHoloBlue());
		dataSet.setColors(colors);

		dataSet.setValueLinePart1OffsetPercentage(80f);
		dataSet.setValueLinePart1Length(0.2f);
		dataSet.setValueLinePart2Length(0.4f);

		// Values are drawn outside their slices on leader lines sized by the three settings above.
		dataSet.setYValuePosition(ValuePosition.OUTSIDE_SLICE);

		PieData data = new PieData(dataSet);
		// Because setupPieChart enables percent values, each slice shows its share of the total,
		// e.g. totals 3 and 1 show as 75 % and 25 %.
		data.setValueFormatter(new PercentFormatter());
		data.setValueTextSize(11f);
		data.setValueTextColor(Color.BLACK);
		pieChart.setData(data);
		// Clears any slice highlight left from before the data changed.
		pieChart.highlightValues(null);
		pieChart.invalidate();
	}

	@Override
	public void onValueSelected(Entry e, Highlight h) {
		Log.i("x-Entry", "x: " + e.getX() + ", y: " + e.getY());
		Log.d("", "======onValueSelected===x=" + e.getX() + ",y=" + e.getY());
		// Only bar entries report here, since the listener is registered only on the bar chart, so
		// x is a monthList index.
		int idx = (int) e.getX();
		if (idx > -1 && idx < monthList.size()) {
			// The request value is the month, then a slash, then the year, e.g. month 4 gives "4/"
			// followed by the year, the reverse of the axis label order.
			MonthCountItem item = monthList.get(idx);
			// 加载指定月份的统计数据
			loadMonthData(item.month + "/" + item.year);
		}
	}

	/**
	 * Uses reply code 2, so the answer goes to onRiskTypeResult and replaces only the pie;
	 * monthList and the bars stay as they were.
	 */
	public void loadMonthData(String month) {
		// 加载指定月份的统计数据

		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs
				.getUser(context).userid));
		params.add(new BasicNameValuePair("month", month));
		new PostThread(context, handler, 2,
				"http://safety-platform.example/aqyh/android"
						+ "/yhcj/getMonthData", params).start();
	}

	/**
	 * Uses reply code 0, which onMonthCountResult parses into both charts; called on create and
	 * whenever the bar selection is cleared.
	 */
	public void loadData() {
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs
				.getUser(context).userid));
		new PostThread(context, handler, 0,
				"http://safety-platform.example/aqyh/android"
						+ "/yhcj/getData", params).start();
	}

	public void setupPieChart() {
		// Percent mode makes the library convert slice values to shares of the total before
		// PercentFormatter in setPieData formats them.
		pieChart.setUsePercentValues(true);// 使用百分比
		pieChart.getDescription().setEnabled(false);// 设置是否显示描述
		pieChart.setExtraOffsets(2.f, 0.f, 5.f, 2.f);// 设置饼图显示的范围（左，上，右，下）

		pieChart.setDragDecelerationFrictionCoef(0.95f);
		pieChart.setDrawHoleEnabled(true);
		pieChart.setHoleColor(Color.WHITE);

		pieChart.setTransparentCircleColor(Color.WHITE);
		pieChart.setTransparentCircleAlpha(110);

		pieChart.setHoleRadius(58f);
		pieChart.setTransparentCircleRadius(100f);

		// This later call wins, so the pie is drawn without a center hole.
		pieChart.setDrawHoleEnabled(false);

		pieChart.setDrawCenterText(true);

		pieChart.setRotationAngle(0);
		// enable rotation of the chart by touch
		pieChart.setRotationEnabled(true);
		pieChart.setHighlightPerTapEnabled(true);

		pieChart.animateY(1400, EasingOption.EaseInOutQuad);

		pieChart.setEntryLabelColor(Color.BLACK);
		pieChart.setDrawEntryLabels(false);// 不显示标签内容
		pieChart.setNoDataText("暂无饼图数据请稍后再试");// 数据为空的情况下,显示的字符串

		// Slice titles appear only in this vertical legend on the left, since entry labels are
		// turned off above.
		Legend legend = pieChart.getLegend();
		legend.setVerticalAlignment(LegendVerticalAlignment.CENTER);
		legend.setHorizontalAlignment(LegendHorizontalAlignment.LEFT);
		legend.setOrientation(LegendOrientation.VERTICAL);
		legend.setDrawInside(false);
		legend.setEnabled(true);

	}

	/**
	 * Runs first in onCreate, creating the progressDialog that the load methods show and the
	 * handler dismisses.
	 */
	public void initViews() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Touching outside does not close the dialog; it stays up until a reply reaches the
		// handler.
		progressDialog.setCanceledOnTouchOutside(false);
		chartLayout = (LinearLayout) findViewById(R.id.chartlay);
		emptyLayout = (LinearLayout) findViewById(R.id.empty_lay);
		initTitleBar();
	}

	/**
	 * Order matters: the views and dialog come first, then the handler, then the charts, and only
	 * then the first request, whose reply uses all of them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_count_risk);
		initViews();
		initHandler();
		initChartViews();
		loadData();
	}

	/**
	 * 隐患数据月统计内部类
	 * 
	 * 
	 */
	private class MonthCountItem {
		/**
		 * Parsed from the TOTAL, YEAR and MONTH keys of a countList item; its list position is its
		 * bar's x index.
		 */
		int total;
		int year;
		int month;
	}

	/**
	 * 隐患专业分类内部类
	 * 
	 * 
	 */
	private class RiskTypeItem {
		/**
		 * Parsed from the TOTAL, TITLE and RISKFIRSTTYPE keys; total becomes the slice value and
		 * title its label.
		 */
		int total;
		String title;
		int riskFirstType;
	}
}
