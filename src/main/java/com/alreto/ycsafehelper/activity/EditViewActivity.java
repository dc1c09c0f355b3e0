/*
 * Shows one screen in one of two modes, chosen by the "status" extra. In edit mode (0) it returns
 * the typed text as the result "data". In search mode (1) it posts the search text to the unit
 * lookup service and lists the matching units; tapping a row's indicator button returns that Unit
 * as "unit". Search starts from the right button or a pull-to-refresh. A handler built in onCreate
 * parses the reply into the shared units list, which the adapter reads, so changes show after
 * notifyDataSetChanged.
 */
package com.alreto.ycsafehelper.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Unit;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditViewActivity extends BaseActivity implements XListView.XListViewListener {
    TextView titleView;
    ImageView backButton;
    Button rightButton;
    EditText searchEdit;
    EditText contentEdit;
    XListView listView;
    UnitAdapter adapter;
    /**
     * Mode read from the intent: 0 is edit, 1 is search; any other value wires no right-button
     * action.
     */
    int status;
    /**
     * Only 0 lets search() send a request.
     */
    int searchFlag;
    /**
     * Called for every handler message, so the list's refresh header ends and its time label
     * updates whether or not parsing succeeds.
     */
    private void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }
    /**
     * This same list object is handed to UnitAdapter, so clearing or filling it here changes what
     * the adapter shows once notified.
     */
    List<Unit> units = new ArrayList<>();

    private void initView() {
        status = getIntent().getIntExtra("status", 0);//0:编辑框，1：搜索框
        searchFlag=getIntent().getIntExtra("searchFlag",0);
        // The dialog is set up before the listeners so search() and the handler can show and
        // dismiss it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        searchEdit = (EditText) findViewById(R.id.searchET);
        rightButton = (Button) findViewById(R.id.titleRightBtn);
        rightButton.setVisibility(View.VISIBLE);
        contentEdit = (EditText) findViewById(R.id.editText);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (status == 0) {
            titleView.setText(getIntent().getStringExtra("titleName"));
            rightButton.setText("保存");
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the edited text under "data" to the caller as RESULT_OK before
                    // closing.
                    setResult(Activity.RESULT_OK,
                            new Intent().putExtra("data", contentEdit.getText().toString()));
                    finish();
                }
            });
        } else if (status == 1) {
            searchEdit.setVisibility(View.VISIBLE);
            // In search mode the "titleName" extra becomes the search box hint rather than the
            // title text.
            searchEdit.setHint(getIntent().getStringExtra("titleName"));
            rightButton.setText("搜索");
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    search();
                }
            });
        }

        listView = (XListView) findViewById(R.id.xListView);
        adapter = new UnitAdapter(activity, units);
        listView.setAdapter(adapter);
        // Load-more is turned off, so onLoadMore is not expected to be reached; only
        // pull-to-refresh reruns the search.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        // This activity receives the refresh callbacks through XListViewListener.
        listView.setXListViewListener(this);
    }

    private void requestSearch() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The user's schoolid is sent as both unitId and schoolid.
        params.add(new BasicNameValuePair("unitId", UserPrefs.getUser(activity).schoolid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(activity).schoolid));
        params.add(new BasicNameValuePair("gbmb", UserPrefs.getUser(activity).gbmb));
        // The same trimmed search text goes out as both unitCode and unitName, so either field can
        // match it on the server.
        params.add(new BasicNameValuePair("unitCode", searchEdit.getText().toString().trim()));
        params.add(new BasicNameValuePair("unitName", searchEdit.getText().toString().trim()));

        // Code 0 is the value the handler's case 0 matches, where the reply string arrives in
        // msg.obj.
        PostThread thread = new PostThread(activity, handler, 0, "http://api.example/aqyh/android/risk/toUnitByCode", params);
        thread.start();
    }

    private void search() {
        progressDialog.setMessage(getString(R.string.loadingSearchMessage1));
        // The spinner stays up until the handler receives a message and dismisses it.
        progressDialog.show();
        if(searchFlag==0) {
            requestSearch();
        }
    }

    @Override
    public void onRefresh() {
        // The list is emptied and redrawn before the new request, so old rows don't remain while
        // it runs.
        units.clear();
        adapter.notifyDataSetChanged();
        search();
    }

    @Override
    public void onLoadMore() {
        //Do nothing
    }

    static class ViewHolder {
        TextView nameView;
        TextView extraView;
        Button indicatorButton;
    }

    /**
     * Shows each Unit's name and parent unit, and sends the chosen Unit back to the caller.
     */
    class UnitAdapter extends BaseAdapter {
        Context context;
        /**
         * Items are cast back to Unit in getView, so this list must hold only Unit objects.
         */
        List<?> units;

        public UnitAdapter(Context context, List<?> units) {
            this.context = context;
            this.units = units;
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // A recycled row keeps its ViewHolder in the tag, so child views are looked up only
            // when a row is first inflated.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_search_edit, null);
                holder = new ViewHolder();

                holder.nameView = (TextView) view.findViewById(R.id.name);
                holder.extraView = (TextView) view.findViewById(R.id.extra);
                holder.indicatorButton = (Button) view.findViewById(R.id.indicator);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final Unit unit = (Unit) units.get(i);
            holder.nameView.setText(unit.name);
            holder.extraView.setText("所属机构：" + unit.unitFatherName);
            // The listener is set again on each bind because a recycled row may now show a
            // different unit.
            holder.indicatorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(Activity.RESULT_OK,
                            new Intent().putExtra("unit", unit));
                    finish();
                }
            });
            return view;
        }
    }

    /**
     * Holds the most recently created instance; it is set in onCreate.
     */
    public static EditViewActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_view);
        // Built before initView so the handler exists before any button or refresh can start a
        // request.
        handler = new ToastHandler(activity) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                stopRefreshing();
                switch (msg.what) {
                    case 0:
                        String jsonData = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(jsonData);
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            // Only "ok" replaces the list; any other result shows the server's msg
                            // text and keeps the current rows.
                            if ("ok".equals(result)) {
                                JSONArray array = object.getJSONArray("dataList");
                                // Cleared again here so a reply fills the list from empty even if
                                // no refresh cleared it first.
                                units.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject unitobj = array.getJSONObject(i);
                                    Unit unit = new Unit();
                                    unit.name = unitobj.getString("unitname");
                                    unit.unitFatherName = unitobj.getString("unitFatherName");
                                    unit.id = unitobj.getString("id");
                                    units.add(unit);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        instance = this;
        initView();
    }
}
