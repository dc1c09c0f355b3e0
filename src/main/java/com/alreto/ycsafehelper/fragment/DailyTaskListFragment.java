/*
 * Shows one month as a grid of day cells, fetches each day's patrol state from the server, and
 * reports a tapped day to a registered listener. showMonth sets the year, month, leading-blank
 * count and day count, clears the cached states and calls loadMonth; the handler then fills the
 * dates map from the reply and redraws. DayAdapter and the item click listener both turn a grid
 * position into a day with position - firstWeekday + 1, so they depend on the same firstWeekday.
 * Days after today are refused by comparing zero-padded date strings.
 */
package com.alreto.ycsafehelper.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.MyDate;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.calendar.CustomDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每日巡查日历：按月显示每天的巡查状态，点选某天（不晚于今天）用于补录
 */
public class DailyTaskListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Indexed by the numeric state the server sends. STATE_COLORS must keep the same length and
     * order, because getView uses one index for both arrays.
     */
    private static final String[] STATE_NAMES = {"正常", "未巡查", "假期", "请假"};
    private static final int[] STATE_COLORS = {0xFF333333, 0xFFE9578C, 0xFF999999, 0xFFFF9800};

    private DayClickListener listener;
    private TextView monthText;
    private GridView calendarGrid;
    private DayAdapter adapter;

    private int year;
    private int month; // 1-12
    /**
     * Equals DAY_OF_WEEK minus SUNDAY: 0 when the 1st is a Sunday and 6 when it is a Saturday.
     * These leading cells stay blank.
     */
    private int firstWeekday; // 该月1号前的空格数
    private int dayCount;
    /**
     * Keyed by the yyyy-MM-dd string from dateString. It holds only the days the server returned
     * for the month on screen.
     */
    private Map<String, MyDate> dates = new HashMap<String, MyDate>();

    /**
     * 日期点击
     */
    public interface DayClickListener {
        void onDaySelected(CustomDate date, MyDate myDate);
    }

    public void setListener(DayClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_task_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before showMonth runs at the end of this method, because loadMonth hands this
        // handler to the request.
        handler = new ToastHandler(getActivity()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String response = (String) msg.obj;
                        try {
                            JSONObject json = new JSONObject(response);
                            String result = json.getString("result");
                            String message = json.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray array = json.getJSONArray("dataList");
                                // The map is replaced, not merged, so any day missing from the
                                // reply shows no state.
                                dates.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    MyDate myDate = new MyDate();
                                    myDate.date = obj.getString("date");
                                    myDate.state = obj.getString("state");
                                    dates.put(myDate.date, myDate);
                                }
                                adapter.notifyDataSetChanged();
                            } else if (isAdded()) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        View root = getView();
        monthText = (TextView) root.findViewById(R.id.monthText);
        root.findViewById(R.id.prevMonth).setOnClickListener(this);
        root.findViewById(R.id.nextMonth).setOnClickListener(this);
        calendarGrid = (GridView) root.findViewById(R.id.calendarGrid);
        adapter = new DayAdapter();
        calendarGrid.setAdapter(adapter);
        calendarGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with firstWeekday 3, position 3 is day 1, while positions 0 to 2 give a
                // day below 1 and are the blank cells.
                int day = position - firstWeekday + 1;
                if (day < 1 || listener == null) {
                    return;
                }
                String date = dateString(day);
                // Both strings are zero-padded yyyy-MM-dd, so string order matches date order and
                // a positive result means a future day.
                if (date.compareTo(CommonUtils.formatNow("yyyy-MM-dd")) > 0) {
                    Toast.makeText(getActivity(), "不能选择今天以后的日期！", Toast.LENGTH_SHORT).show();
                    return;
                }
                listener.onDaySelected(new CustomDate(year, month, day), getMyDate(day));
            }
        });

        // showMonth comes last because it uses monthText, adapter and handler, all set above.
        // Calendar months are 0-based, hence the +1.
        Calendar now = Calendar.getInstance();
        showMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.prevMonth) {
            // January steps back to December of the previous year, and December steps forward to
            // January of the next year; other months move by one.
            showMonth(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
        } else if (v.getId() == R.id.nextMonth) {
            showMonth(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
        }
    }

    private void showMonth(int year, int month) {
        this.year = year;
        this.month = month;
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields, so only the year, the month and day 1 decide the weekday.
        // The month is converted back to 0-based.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        // getActualMaximum gives the real length of the month, e.g. 28 or 29 for February
        // depending on the year.
        dayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        monthText.setText(year + "年" + month + "月");
        // The previous month's states are dropped and the grid is redrawn at once, so they never
        // show under the new month while the request runs.
        dates.clear();
        adapter.notifyDataSetChanged();
        loadMonth();
    }

    private void loadMonth() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
        // Sent as year-month with a two-digit month, e.g. year y and month 3 give y-03.
        params.add(new BasicNameValuePair("month", String.format("%d-%02d", year, month)));
        // Code 0 is the case the handler above reads.
        new PostThread(getActivity(), handler, 0, "http://app-server.example/aqyh/android/yhcj/dailyTask", params).start();
    }

    private String dateString(int day) {
        // Zero padding keeps these keys identical to the server's date strings and to formatNow,
        // e.g. month 3 and day 7 end in -03-07.
        return String.format("%d-%02d-%02d", year, month, day);
    }

    /**
     * Never returns null. A day the server did not report gets a new MyDate with only its date
     * set, and that object reaches both the listener and getView.
     */
    private MyDate getMyDate(int day) {
        MyDate myDate = dates.get(dateString(day));
        if (myDate == null) {
            myDate = new MyDate();
            myDate.date = dateString(day);
        }
        return myDate;
    }

    class DayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Example: a 30-day month that starts on a Wednesday has 3 blank cells plus 30 days,
            // which is 33 items.
            return firstWeekday + dayCount;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cell = (TextView) convertView;
            // Cells are reused, so the gravity and the 48dp height are set only when a cell is
            // first created; text and color are set on every bind.
            if (cell == null) {
                cell = new TextView(getActivity());
                cell.setGravity(Gravity.CENTER);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        CommonUtils.dp2px(getActivity(), 48)));
            }
            int day = position - firstWeekday + 1;
            if (day < 1) {
                cell.setText("");
                return cell;
            }
            int state = 0;
            // A missing or non-numeric state falls back to 0. Integer.parseInt throws
            // NumberFormatException for null as well.
            try {
                state = Integer.parseInt(getMyDate(day).state);
            } catch (NumberFormatException e) {
                state = 0;
            }
            // Values outside the name table also fall back to 0, which keeps the array index
            // valid.
            if (state < 0 || state >= STATE_NAMES.length) {
                state = 0;
            }
            // Days absent from the map show only their number in gray. Reported days add the state
            // name in that state's color.
            cell.setText(day + "\n" + (dates.containsKey(dateString(day)) ? STATE_NAMES[state] : ""));
            cell.setTextColor(dates.containsKey(dateString(day)) ? STATE_COLORS[state] : Color.GRAY);
            return cell;
        }
    }
}
