/*
 * Shows a paged list of messages for the current user and school, fetched over HTTP, with
 * pull-to-refresh and load-more. The page counter and the messages list are shared by the request
 * methods, the response handler and the adapter. onRefresh resets page to 1 and clears the list,
 * onLoadMore advances the page, and each response appends its items and notifies the adapter.
 * Requests run on a PostThread that reports back through responseHandler, so onActivityCreated
 * binds the views and builds the handler before asking for page 1. Tapping a row opens the risk
 * clue detail screen for that message's risk id.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.RiskClueDedailActivity;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.MessageBean;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.RoundedCornersTransformation;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements XListView.XListViewListener {
    /**
     * Shown only for the first load in onActivityCreated; every response dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Progress bar inside the empty view. It is visible during the first load and hidden on any
     * response.
     */
    LinearLayout progressLayout;
    /**
     * Receives every PostThread response. It is created in initHandler, which onActivityCreated
     * calls before the first requestPage.
     */
    ToastHandler responseHandler;
    XListView listView;

    private MessageAdapter adapter;
    /**
     * Backing list that the adapter holds by the same reference. Changing it and then calling
     * notifyDataSetChanged is what updates the screen.
     */
    List<MessageBean.DataListBean> messages = new ArrayList<MessageBean.DataListBean>();
    /**
     * 1-based page number sent with each request. onRefresh resets it and onLoadMore increments
     * it.
     */
    int page = 1;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView title;
        TextView state;
        TextView time;
    }

    /**
     * 消息列表适配器
     */
    class MessageAdapter extends BaseAdapter {
        Context context;
        List<MessageBean.DataListBean> items;

        /**
         * Keeps the given list by reference without copying, so the fragment's messages list is
         * exactly what it displays.
         */
        public MessageAdapter(Context context, List<MessageBean.DataListBean> items) {
            this.context = context;
            this.items = items;
        }

        public MessageBean.DataListBean getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row and builds a holder only for a new row. A recycled convertView reuses
            // the holder stored in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.state = (TextView) convertView.findViewById(R.id.state);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final MessageBean.DataListBean item = items.get(position);
            holder.title.setText(item.getTITLE());
            holder.time.setText(CommonUtils.friendlyTime(item.getCREATETIME()));
            holder.state.setText("当前状态:"+item.getSTATUS_CN());

            // SMALLIMAGE holds comma-separated relative paths, and only the first is shown with
            // the server path prepended: "a.jpg,b.jpg" yields "a.jpg". An empty value leaves
            // firstImage as the empty string.
            String[] imageArray;
            if(CommonUtils.isEmpty(item.getSMALLIMAGE())){
                imageArray = new String[]{};
            }else{
                imageArray = item.getSMALLIMAGE().split(",");
            }

            String firstImage;
            if(imageArray.length>0) {
                firstImage = "http://platform.example/aqyh/" + imageArray[0];
            }else{
                firstImage=  "";
            }

            // Applies rounded corners with radius 6. The placeholder shows while loading and the
            // error drawable shows when the load fails.
            Glide.with(context).load(firstImage).transform(new RoundedCornersTransformation(context, 6))
                    .placeholder(R.drawable.pic_default)
                    .error(R.drawable.pic_no_default)
                    .into(holder.avatar);

            //设置点击监听
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the risk id is copied into the XcBean passed as the "Hidden" extra.
                    // startActivity here is the enclosing fragment's method, reachable because
                    // MessageAdapter is an inner class.
                    XcBean bean = new XcBean();
                    bean.setId(item.getRISKID());

                    Intent intent = new Intent();
                    intent.setClass(context, RiskClueDedailActivity.class);
                    intent.putExtra("titleName","巡查详情");
                    intent.putExtra("Hidden",bean);
                    startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Parses a response string. On result "ok", each dataList entry is mapped to a DataListBean
     * and appended to messages, so a load-more page adds to earlier pages. Any other result shows
     * the server's msg as a toast. A JSONException, including one from a missing key, stops
     * parsing and leaves any items already appended in place.
     */
    private void handleListResult(Message msg) {
        String result = (String) msg.obj;

        try {
            JSONObject jsonObject = new JSONObject(result);
            String statusCode = jsonObject.getString("result");
            String statusMessage = jsonObject.getString("msg");

            if ("ok".equals(statusCode)) {
                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // 一条item
                    JSONObject itemObj = jsonArray.getJSONObject(i);

                    // 转为DataListBean
                    MessageBean.DataListBean item = new MessageBean.DataListBean();
                    item.setSTATUS(itemObj.getInt("STATUS"));
                    item.setSTATUS_CN(itemObj.getString("STATUS_CN"));
                    item.setTITLE(itemObj.getString("TITLE"));
                    item.setRECTIFYUSERID(itemObj.getString("RECTIFYUSERID"));
                    item.setCREATETIME(itemObj.getString("CREATETIME"));
                    item.setSMALLIMAGE(itemObj.getString("SMALLIMAGE"));
                    item.setRISKID(itemObj.getLong("RISKID"));

                    messages.add(item);

                }

                // 没有更多数据了则禁用pullLoadEnable
                if (jsonArray.length() < 10) {
                    // The page size is 10, so a page of 7 items marks the end and disables
                    // load-more. A full page of 10 keeps it enabled even if nothing follows.
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
            } else {
                // 非ok的其他结果处理
                Toast.makeText(getContext(), statusMessage, Toast.LENGTH_SHORT).show();
            }

            adapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.notifyDataSetChanged();
    }

    private void initView(View v) {
        initProgressDialog();
        initListView(v);
    }

    // 请求消息列表
    private void requestPage(String page) {
        // The user is read from UserPrefs for each parameter. page arrives as a string, and
        // pageSize is fixed at 10 to match the end-of-data test in handleListResult.
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getContext()).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getContext()).schoolid));
        params.add(new BasicNameValuePair("page", page)); // 当前页
        params.add(new BasicNameValuePair("pageSize", "10"));

        // Posts on a separate thread. The response reaches responseHandler, whose case 0 branch
        // passes it to handleListResult.
        new PostThread(getActivity(), responseHandler, 0,
                "http://platform.example/aqyh/android/message/list", params).start();
    }

    /**
     * 初始化带刷新的listView
     */
    private void initListView(View v) {
        // Load-more starts disabled and is enabled only after a full page arrives. Pull-to-refresh
        // stays on and calls onRefresh on this fragment.
        listView = (XListView) v.findViewById(R.id.xListView);
        adapter = new MessageAdapter(getActivity(), messages);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        // 设置空数据提示
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        progressLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.emptyText);
        // Tapping the empty image retries by running a full refresh from page 1.
        emptyView.findViewById(R.id.emptyImg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });

        ((ViewGroup) listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The empty view was added to the list's parent so it fills the same area. setEmptyView
        // then shows it whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
    }

    /**
     * 停止网络访问转圈
     */
    private void finishRefresh() {
        // Both animations are stopped after every response, whichever gesture started the request.
        listView.stopRefresh(); // stop refresh
        listView.stopLoadMore(); // stop load

        // 刷新文字提示
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }

    private void initHandler() {
        // Every response first dismisses the dialog, hides the empty view's progress bar and ends
        // the refresh and load animations. It then dispatches on msg.what, and only 0 is handled.
        responseHandler = new ToastHandler(getActivity()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                progressLayout.setVisibility(View.GONE);
                finishRefresh();

                switch (msg.what) {
                    case 0: {
                        handleListResult(msg);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
    }

    private void initProgressDialog() {
        // Spinner dialog that a tap outside cannot dismiss.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onRefresh() {
        // Clears the list and redraws before requesting, so old rows vanish at once rather than
        // when the new page arrives.
        page = 1;
        messages.clear();
        adapter.notifyDataSetChanged();
        requestPage(String.valueOf(page));
    }

    @Override
    public void onLoadMore() {
        // Advances the page before requesting, e.g. from 1 to 2 after the first page. The page
        // stays advanced whatever the response.
        page++;
        requestPage(String.valueOf(page));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must create progressDialog and progressLayout before the lines below show them.
        // initHandler must run before requestPage so PostThread receives a built responseHandler.
        initView(getView());
        initHandler();

        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        progressLayout.setVisibility(View.VISIBLE);
        requestPage(String.valueOf(page));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_message, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
