/*
 * Shows one group's duty records for a chosen day. The activity posts the selected date and the
 * group id, and a ToastHandler parses the JSON reply for message code 0. DutyAdapter then draws
 * each record as an in or out row. The duties list is shared by reference between the handler and
 * the adapter, so the handler changes it in place and then calls notifyDataSetChanged. initViews
 * must run before any request, because the reply path uses the progress dialog, the empty-view
 * progress bar and the list view that it creates. Picking a date in the header stores it in
 * dutyDate and reloads through onRefresh.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Duty;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.DatePickerDialog;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDutyActivity extends BaseActivity implements XListView.XListViewListener {
    public static GroupDutyActivity instance = null;
    TextView titleText;
    ImageView backButton;
    FrameLayout headLayout;
    XListView listView;
    LinearLayout progressLayout;
    /**
     * This same List object is passed to DutyAdapter in initViews. It must be cleared and
     * refilled, not replaced, or the adapter would keep showing the old list.
     */
    List<Duty> duties = new ArrayList<Duty>();
    DutyAdapter adapter;
    Group group;
    TextView dateText;
    TextView dutyPctText;
    DatePickerDialog datePicker;
    String dutyPct;

    int page = 1;
    /**
     * The date sent with every request, in yyyy-MM-dd form. initViews sets it to today and the
     * date picker overwrites it.
     */
    String dutyDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.xlistview_layout1);

        instance = this;
        // Assigned before requestDuties runs, so the PostThread is given a non-null handler to
        // post its reply to.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every reply, whatever its code, ends the spinner, the empty-view progress bar
                // and both list indicators, so neither a failed nor a successful request leaves
                // them running.
                progressDialog.dismiss();
                progressLayout.setVisibility(View.GONE);
                finishLoading();
                switch (msg.what) {
                    case 0:
                        String body = (String) msg.obj;
                        try {
                            JSONObject jsonResponse = new JSONObject(body);
                            String result = jsonResponse.getString("result");
                            String toastMessage = jsonResponse.getString("msg");
                            // The list is cleared before the result check, so a reply whose result
                            // is not "ok" leaves the screen empty rather than still showing the
                            // previous date's records.
                            duties.clear();
                            adapter.notifyDataSetChanged();
                            // dutyPct is read even when the result is a failure. If the key is
                            // absent, getString throws and control goes to the catch, which shows
                            // the load-failed toast instead of the server's message.
                            dutyPct = jsonResponse.getString("dutyPct");
                            dutyPctText.setText(dutyPct);
                            // On failure the method returns here; the adapter was already told
                            // that the shared list was cleared.
                            if (!"ok".equals(result)) {
                                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray jsonArray = jsonResponse.getJSONArray("dataList");
                            // Every field is read with getString, so one record missing a key
                            // throws. The records added before it stay in duties, and the catch
                            // below tells the adapter and the user.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                Duty item = new Duty();
                                item.optType = jo.getString("optType");
                                item.startTime = jo.getString("startTime");
                                item.cardId = jo.getString("cardId");
                                item.userid = jo.getString("userid");
                                item.stuName = jo.getString("stuName");
                                duties.add(item);
                            }
                            if(jsonArray.length() < 10) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(context, R.string.duty_list_load_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
        // requestDuties reads group.id, so the group must be read from the intent before the first
        // request.
        group = (Group) getIntent().getSerializableExtra("Group");

        initViews();
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        // progressLayout sits inside the list's empty view, so it is visible only while the list
        // has no rows. The handler hides it again.
        progressLayout.setVisibility(View.VISIBLE);
        requestDuties(String.valueOf(page));
    }

    /**
     * Builds the form fields from the stored user, dutyDate and the group id, then posts them on a
     * background PostThread. The reply reaches handler with what 0.
     */
    private void requestDuties(String pageIndex) {
        ArrayList<NameValuePair>
                params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("dutyDate", dutyDate));
        params.add(new BasicNameValuePair("groupId", group.id));

        new PostThread(context, handler, 0, "http://school.example/aqyh/android/duty/teaDutyList", params).start();
    }


    private void initViews() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleText = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        titleText.setText(getIntent().getStringExtra("titleName"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headLayout = (FrameLayout) findViewById(R.id.headLayout);
        // The header holding the date selector and the duty percentage is inflated and placed into
        // headLayout above the list.
        View headView = LayoutInflater.from(instance).inflate(R.layout.head_class_group_duty, null);
        dateText = (TextView) headView.findViewById(R.id.dateSearchText);
        dutyPctText = (TextView) headView.findViewById(R.id.dutyPctText);
        headLayout.addView(headView);

        dutyDate = CommonUtils.formatNow("yyyy-MM-dd");
        dateText.setText(dutyDate);
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                // The dialog is built only once. The Calendar values seed it with today on that
                // first open, and later opens reuse the same dialog.
                if (datePicker == null) {
                    datePicker = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // DatePicker months are zero-based, so 1 is added. A month or day
                            // below 10 gets a leading zero: month index 2 and day 5 give "03" and
                            // "05", matching the yyyy-MM-dd form used for today.
                            String smonth = "" + (month + 1);
                            String sday = "" + day;
                            if (month + 1 < 10)
                                smonth = "0" + smonth;
                            if (day < 10)
                                sday = "0" + sday;
                            dutyDate = year + "-" + smonth + "-" + sday;
                            dateText.setText(dutyDate);
                            // A new date reloads through onRefresh, which resets page to 1. The
                            // old rows stay on screen until the handler clears them.
                            progressDialog.setMessage(getString(R.string.loadingMessage));
                            progressDialog.show();
                            onRefresh();
                        }
                    }, c.get(Calendar.YEAR), c
                            .get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), "0",
                            CommonUtils.formatNow("yyyy-MM-dd"), "");
                }
                datePicker.show();
            }
        });

        listView = (XListView) findViewById(R.id.xListView);
        findViewById(R.id.app_activity).setBackgroundResource(R.color.common_bg_gray);
        listView.setBackgroundResource(R.color.transparent);
        listView.setDivider(null);
        adapter = new DutyAdapter(context, duties);
        listView.setAdapter(adapter);
        // Loading more by pulling up starts off; only pull-to-refresh is offered.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
        progressLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
        ((ViewGroup) listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setEmptyView(emptyView);
    }

    /**
     * Runs on every reply. It stops both indicators because either pull gesture may have started
     * the request, then stamps the list header with the current time.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        String nowTime = CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss ");
        listView.setRefreshTime(nowTime);
    }

    @Override
    public void onRefresh() {
        // Resets paging and sends a new request. duties is not cleared here; the handler clears it
        // when the reply arrives.
        page = 1;
        requestDuties(String.valueOf(page));
    }

    @Override
    public void onLoadMore() {
        page++;
        requestDuties(String.valueOf(page));
    }

    static class DutyViewHolder {
        TextView nameText;
        TextView optTypeText;
        TextView timeText;
        ImageView typeImage;
    }

    /**
     * Reads the activity's duties list directly, so counts and positions are only current after
     * notifyDataSetChanged.
     */
    class DutyAdapter extends BaseAdapter {
        Context context;
        List<Duty> duties;

        public DutyAdapter(Context context, List<Duty> duties) {
            this.context = context;
            this.duties = duties;
        }

        public Duty getDuty(int position) {
            return duties.get(position);
        }

        @Override
        public int getCount() {
            return duties.size();
        }

        @Override
        public Object getItem(int position) {
            return getDuty(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DutyViewHolder holder;
            // Rows are recycled. A new row is inflated and its views are cached in a
            // DutyViewHolder tag; otherwise the cached holder is reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_class_group_duty, null);
                holder = new DutyViewHolder();
                holder.optTypeText = (TextView) convertView.findViewById(R.id.optType);
                holder.nameText = (TextView) convertView.findViewById(R.id.stuName);
                holder.timeText = (TextView) convertView.findViewById(R.id.startTime);
                holder.typeImage = (ImageView) convertView.findViewById(R.id.typeImg);
                convertView.setTag(holder);
            } else {
                holder = (DutyViewHolder) convertView.getTag();
            }
            Duty duty = duties.get(position);
            // optType "1" shows 进校 (entering school) with the in icon, "0" shows 出校 (leaving
            // school) with the out icon, and any other value shows a blank label with the no-info
            // icon. Every branch sets both text and image, so a recycled row keeps nothing from
            // its last record.
            if ("1".equals(duty.optType)) {
                holder.optTypeText.setText("进校");
                holder.typeImage.setImageResource(R.drawable.duty_group_in);
            } else if ("0".equals(duty.optType)) {
                holder.optTypeText.setText("出校");
                holder.typeImage.setImageResource(R.drawable.duty_group_out);
            } else {
                holder.optTypeText.setText("  ");
                holder.typeImage.setImageResource(R.drawable.duty_group_no_info);
            }
            holder.nameText.setText(duty.stuName);
            holder.timeText.setText(duty.startTime);

            return convertView;
        }
    }
}
