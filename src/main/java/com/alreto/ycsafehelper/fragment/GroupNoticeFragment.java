/*
 * Shows a paged list of group notices fetched from a server and lets the user confirm, delete and
 * reply to them. onActivityCreated reads the group, tag and sender filter from the arguments,
 * builds a ToastHandler, wires the views and requests page 1. Each request runs on a PostThread
 * that hands the raw JSON response back to that handler under a what code: 0 list, 2 reply, 5
 * confirm, 7 delete. Fields such as confirmBtn, deleteBtn, selectedNotice and replyContent
 * remember which row started a request, so the handler can update that notice when the response
 * arrives. NoticeAdapter renders each notice and routes its button taps back into the fragment's
 * request methods.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.adapter.NoticeReplyAdapter;
import com.alreto.ycsafehelper.activity.FragmentInToActivity;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.GroupNoticeNewActivity;
import com.alreto.ycsafehelper.activity.NoticeConfrimPeopleActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupNotice;
import com.alreto.ycsafehelper.domain.GroupNoticeReply;
import com.alreto.ycsafehelper.domain.GroupNoticeTag;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.BorderCircleImageView;
import com.alreto.ycsafehelper.widget.MyGridView;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeFragment extends BaseFragment implements XListView.XListViewListener {

	/**
	 * Set in onActivityCreated, so it points at the most recently created fragment; sendReply's
	 * click handler and LinkSpan reach the hosting activity through it.
	 */
	public static GroupNoticeFragment instance = null;
	ProgressDialog progressDialog;
	XListView listView;
	NoticeAdapter adapter;
	List<GroupNotice> notices;
	Handler handler;
	TextView confirmBtn;
	TextView deleteBtn;
	Group group;
	GroupNoticeTag noticeTag;
	Button emptyButton;
	TextView emptyText;
	LinearLayout progressLayout;
	String senderId;
	/**
	 * One-based page number sent to the server. onRefresh resets it to 1 and onLoadMore increments
	 * it; the list handler clears old items only when it is 1.
	 */
	int page = 1;
	String text = "";
	LinearLayout inputLayout;
	EditText inputEdit;
	TextView sendBtn;
	/**
	 * Notice whose reply button was tapped last; sendReply sends its msgId and the reply handler
	 * appends the new reply to its repliesList.
	 */
	GroupNotice selectedNotice;

	/**
	 * senderId is stored with putSerializable, but because the value is a String, getString in
	 * onActivityCreated reads it back unchanged.
	 */
	public static final GroupNoticeFragment newInstance(Group group,
			GroupNoticeTag tag, String senderId) {
		GroupNoticeFragment f = new GroupNoticeFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Group", group);
		bundle.putSerializable("GroupNoticeTag", tag);
		bundle.putSerializable("senderId", senderId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_group_notice, container, false);
	}

	/**
	 * notices must be created before initViews, because the adapter keeps this same list object;
	 * later clear/add calls in the handler change what the adapter shows without handing it a new
	 * list.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		group = (Group) getArguments().getSerializable("Group");
		noticeTag = (GroupNoticeTag) getArguments().getSerializable(
				"GroupNoticeTag");
		senderId = getArguments().getString("senderId");
		instance = this;
		// Runs on the main thread for every PostThread response, so all view updates below happen
		// there.
		handler = new ToastHandler(getActivity()) {

			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Every response, whatever its code, first dismisses the dialog, hides the
				// empty-view spinner and stops the pull indicators, so none of them stay stuck
				// after a request.
				progressDialog.dismiss();
				progressLayout.setVisibility(View.GONE);
				finishLoad();
				switch (msg.what) {
				// Delete result. getView stored the row position in the delete button's tag, and
				// deleteNotice kept that button in deleteBtn, so the position identifies the
				// removed notice.
				case 7:
					String deleteResponse = (String) msg.obj;
					deleteBtn.setEnabled(true);
					try {
						JSONObject jObj = new JSONObject(deleteResponse);
						String result = jObj.getString("result");
						String message = jObj.getString("msg");
						if ("ok".equals(result)) {
							if (deleteBtn != null) {
								// The notice is fetched by index and removed as an object; passing
								// the Integer tag straight to remove would pick the remove(Object)
								// overload and look for an Integer in the list.
								notices.remove(notices.get((Integer) deleteBtn.getTag()));
								adapter.notifyDataSetChanged();
								// When this list is shown inside FragmentInToActivity and the
								// group detail screen also holds a notice fragment, that fragment
								// reloads too, so both lists drop the deleted notice.
								if (FragmentInToActivity.current != null
										&& GroupDetailManagerActivity.instance != null
										&& GroupDetailManagerActivity.instance.noticeFragment != null) {
									GroupDetailManagerActivity.instance.noticeFragment
											.onRefresh();
								}
							} else {
								onRefresh();
							}
						} else
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// 确认
				case 5:
					String confirmResponse = (String) msg.obj;
					try {
						JSONObject jObj = new JSONObject(confirmResponse);
						String result = jObj.getString("result");
						String message = jObj.getString("msg");
						if ("ok".equals(result)) {
							GroupNotice notice = (GroupNotice) confirmBtn
									.getTag();
							if (notice.isConfirm == 0) {
								notice.confirmNum++;
								notice.isConfirm = 1;
							}
							confirmBtn.setTag(notice);
							confirmBtn.setSelected(true);
							adapter.notifyDataSetChanged();
						} else
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// In finally, so the button is re-enabled even when the response is not
						// valid JSON.
						confirmBtn.setEnabled(true);
					}
					break;
				// List result. result, msg and sendCount are read with getString, so a response
				// missing any of them throws and the catch leaves the list as it was.
				case 0:
					String listResponse = (String) msg.obj;
					try {
						JSONObject jObj = new JSONObject(listResponse);
						String result = jObj.getString("result");
						String message = jObj.getString("msg");
						final String sendCount = jObj.getString("sendCount");
						// The send count is pushed to the host activity only when the host is
						// FragmentInToActivity and the list is filtered to the logged-in user's
						// own notices.
						if (FragmentInToActivity.current != null
								&& !TextUtils.isEmpty(sendCount)
								&& UserPrefs.getUser(getActivity()).userid.equals(senderId)) {
							FragmentInToActivity.current.updateSendCount(sendCount);
						}
						if ("ok".equals(result)) {
							JSONArray jsonArray = jObj.getJSONArray("dataList");
							
							// Page 1 replaces the list; later pages append to it.
							if(page == 1) notices.clear();
							
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								GroupNotice notice = new GroupNotice();
								notice.createtime = json.getString("createtime");
								notice.content = json.getString("content");
								notice.senderName = json.getString("senderName");
								notice.imageUrl = json.getString("imageUrl");
								notice.msgId = json.getString("msgId");
								notice.oriimageUrl = json.getString("oriimageUrl");
								notice.senderId = json.getString("senderId");
								notice.senderImage = json.getString("senderImage");
								notice.tagId = json.getString("tagId");
								// style is the only optional field. Any other missing field throws
								// and stops parsing at that item, before notifyDataSetChanged is
								// reached.
								if(json.has("style")) notice.style = json.getString("style");
								notice.affType = json.getString("affType");
								notice.isRead = json.getInt("isRead");
								notice.confirmNum = json.getInt("confirmNum");
								notice.isConfirm = json.getInt("isConfirm");
								notice.tagName = json.getString("tagName");
								notice.keyword = json.getString("keyword");
								notice.url = json.getString("url");
								// replys holds a JSON array encoded as a string, so it is parsed a
								// second time; an empty string means the notice has no replies.
								notice.replies = json.getString("replys");
								if(!TextUtils.isEmpty(notice.replies)){
									JSONArray replies = new JSONArray(notice.replies);
									for (int j = 0; j < replies.length(); j++) {
										JSONObject reply = replies.getJSONObject(j);
										GroupNoticeReply r = new GroupNoticeReply();
										r.setReplyName(reply.getString("replyName"));
										r.setContent(reply.getString("content"));
										notice.repliesList.add(r);
									}
								}
								
								notices.add(notice);
							}
							// The page size sent is 10, so a shorter page is the last one.
							// Example: with 23 notices the pages hold 10, 10 and 3, and the third
							// response turns pull-up loading off.
							if (jsonArray.length() < 10) {
								listView.setPullLoadEnable(false);
							} else {
								listView.setPullLoadEnable(true);
							}
							adapter.notifyDataSetChanged();
						} else
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Reply result. On ok the reply is added locally from replyContent and the user's
				// name rather than by reloading the list, so the page position is kept.
				case 2:
					String replyResponse = (String) msg.obj;
					try {
						JSONObject jObj = new JSONObject(replyResponse);
						String result = jObj.getString("result");
						String message = jObj.getString("msg");
						if ("ok".equals(result)) {
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
							inputEdit.setText("");
							inputLayout.setVisibility(View.GONE);
							CommonUtils
							.hideKeyboard(GroupNoticeFragment.instance
									.getActivity());
							if(selectedNotice != null){
								GroupNoticeReply r = new GroupNoticeReply();
								r.setContent(replyContent);
								r.setReplyName(UserPrefs.getUser(getActivity()).name);
								selectedNotice.repliesList.add(r);
								adapter.notifyDataSetChanged();
							}
						} else
							Toast.makeText(getActivity(), message,
									Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		notices = new ArrayList<GroupNotice>();
		// getView() is only available here because onCreateView has already returned the inflated
		// layout.
		initViews(getView());
		progressDialog.setMessage(getString(R.string.loadingMessage));
		progressDialog.show();
		// The spinner sits inside the empty view, so it shows only while the list is empty,
		// alongside the dialog.
		progressLayout.setVisibility(View.VISIBLE);
		loadNotices(page + "");
	}
	
	/**
	 * Builds the progress dialog, binds the list to the adapter and this listener, wires the reply
	 * bar, and adds an empty view next to the list for XListView to show whenever the adapter has
	 * no rows.
	 */
	private void initViews(View v){
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		
		listView = (XListView) v.findViewById(R.id.xListView);
		adapter = new NoticeAdapter(getActivity(), notices);
		listView.setAdapter(adapter);
		// Pull-up loading stays off until a full page of 10 arrives; pull-down refresh is always
		// on.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		inputLayout = (LinearLayout) v.findViewById(R.id.lineLaytInput);
		inputEdit = (EditText) v.findViewById(R.id.edtTxtContent);
		sendBtn = (TextView) v.findViewById(R.id.txtSend);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only trimmed non-empty text is sent. selectedNotice is set before the bar
				// becomes visible, because only a row's reply button shows the bar.
				if(!TextUtils.isEmpty(inputEdit.getText().toString().trim())) sendReply();
				else Toast.makeText(instance.getActivity(), "回复内容不能为空", Toast.LENGTH_SHORT).show();
			}
		});
		View emptyView = LayoutInflater.from(getActivity()).inflate(
				R.layout.empty_view, null);
		progressLayout = (LinearLayout) emptyView
				.findViewById(R.id.progressBarLL);
		emptyButton = (Button) emptyView.findViewById(R.id.emptyBtn);
		emptyButton.setText(getString(R.string.notice_new));
		emptyView.findViewById(R.id.emptyImg).setVisibility(View.GONE);
		emptyText = (TextView) emptyView.findViewById(R.id.emptyText);
		// Must run after emptyButton and emptyText are assigned, because updateEmptyView writes to
		// both; null makes it use group.type.
		updateEmptyView(null);
		emptyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						GroupNoticeNewActivity.class);
				intent.putExtra("titleName", getString(R.string.notice_new));
				intent.putExtra("Group", group);
				// Started through the activity with request code 1, so the result goes to the
				// activity's onActivityResult, not this fragment's.
				getActivity().startActivityForResult(intent, 1);
			}
		});
		((ViewGroup) listView.getParent()).addView(emptyView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		listView.setEmptyView(emptyView);
	}
	
	/**
	 * Keeps the tapped view in deleteBtn and disables it; handler case 7 re-enables it and reads
	 * its position tag.
	 */
	private void deleteNotice(TextView deleteView, GroupNotice notice){
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		deleteBtn = deleteView;
		deleteBtn.setEnabled(false);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgId", notice.msgId));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		new PostThread(getActivity(),
				handler, 7, "http://api.example/aqyh/android/msg/delete", params).start();
	}
	
	/**
	 * Keeps the tapped view in confirmBtn and disables it until handler case 5 finishes; the
	 * view's tag already holds this notice.
	 */
	private void confirmNotice(TextView confirmView, GroupNotice notice){
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		confirmBtn = confirmView;
		confirmBtn.setEnabled(false);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("msgId", notice.msgId + ""));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		new PostThread(getActivity(),
				handler,5, "http://api.example/aqyh/android/msg/confirm", params).start();
	}
	
	/**
	 * Takes the page as a string. pageSize 10 must match the length check in the list handler,
	 * which decides whether another page exists.
	 */
	private void loadNotices(String page){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
		params.add(new BasicNameValuePair("groupId", group.id));
		params.add(new BasicNameValuePair("tagId", noticeTag.tagId));
		params.add(new BasicNameValuePair("tagName", noticeTag.tagName));
		params.add(new BasicNameValuePair("senderId", senderId));
		params.add(new BasicNameValuePair("keyword", ""));
		params.add(new BasicNameValuePair("page", page));
		params.add(new BasicNameValuePair("pageSize", "10"));
		new PostThread(getActivity(),
				handler, 0, "http://api.example/aqyh/android/msg/list", params).start();
	}
	
	/**
	 * Holds the trimmed text actually sent, so the reply handler builds the local reply from it
	 * even after the input box is cleared.
	 */
	String replyContent;
	private void sendReply(){
		progressDialog.setMessage(getString(R.string.loadingAddMessage));
		progressDialog.show();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
		replyContent = inputEdit.getText().toString().trim();
		params.add(new BasicNameValuePair("content", replyContent));
		params.add(new BasicNameValuePair("msgId", selectedNotice.msgId));
		params.add(new BasicNameValuePair("othername", UserPrefs.getUser(getActivity()).name));
		new PostThread(getActivity(),
				handler, 2, "http://api.example/aqyh/android/msg/reply", params).start();
	}
	
	/**
	 * Called for every response, so whichever of refresh or load-more started the request, its
	 * indicator stops.
	 */
	private void finishLoad() {
		// 停止刷新和更新时间
		listView.stopRefresh();
		listView.stopLoadMore();
		listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
	}
	
	@Override
	public void onRefresh() {
		page = 1;
		loadNotices(page + "");
	}
	
	/**
	 * A null type means use the stored group.type; a non-null type is written back to the group
	 * first. The new-notice button shows when isMine is "0" or the type is not "0". Example:
	 * isMine "1" with type "0" hides the button and shows the second empty message.
	 */
	public void updateEmptyView(String type) {
		if (type == null) {
			type = group.type;
		} else {
			group.type = type;
		}
		if ("0".equals(group.isMine) || !"0".equals(type)) {
			emptyButton.setVisibility(View.VISIBLE);
			emptyText.setText(getString(R.string.group_notice_empty1));
		} else {
			emptyButton.setVisibility(View.GONE);
			emptyText.setText(getString(R.string.group_notice_empty2));
		}
	}

	@Override
	public void onLoadMore() {
		page = page + 1;
		loadNotices(page + "");
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView timeView;
		TextView contentView;
		TextView tagNameView;
		TextView confirmedBtn;
		TextView confirmBtnView;
		TextView deleteBtnView;
		TextView replyBtn;
		ImageView tagStyleImg;
		MyGridView imageGrid;
		BorderCircleImageView avatarView;
		View confirmLine;
		View deleteLine;
		ListView replyList;
		LinearLayout expandLayout;
		TextView expandBtn;
	}

	/**
	 * Holds the same list object as the fragment, so changes made by the handler appear after
	 * notifyDataSetChanged.
	 */
	class NoticeAdapter extends BaseAdapter {

		Context context;
		List<GroupNotice> notices;

		public NoticeAdapter(Context context, List<GroupNotice> notices) {
			this.context = context;
			this.notices = notices;
		}

		public GroupNotice getNotice(int position) {
			return notices.get(position);
		}

		@Override
		public int getCount() {
			return notices.size();
		}

		@Override
		public Object getItem(int position) {
			return getNotice(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id; rows have no other stable id.
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given, then rebinds every field and
		 * listener to the notice at this position, because a recycled row still carries the
		 * previous notice's state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_group_notice, null);
				holder = new ViewHolder();
				holder.contentView = (TextView) convertView.findViewById(R.id.content);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.timeView = (TextView) convertView.findViewById(R.id.time);
				holder.tagStyleImg = (ImageView) convertView.findViewById(R.id.imgTagStyle);
				holder.tagNameView = (TextView) convertView.findViewById(R.id.tagName);
				holder.imageGrid = (MyGridView) convertView.findViewById(R.id.imgGridView);
				holder.confirmedBtn = (TextView) convertView.findViewById(R.id.confirmedBtn);
				holder.confirmBtnView = (TextView) convertView.findViewById(R.id.confirmBtn);
				holder.deleteBtnView = (TextView) convertView.findViewById(R.id.deleteBtn);
				holder.avatarView = (BorderCircleImageView) convertView.findViewById(R.id.avatar);
				holder.confirmLine = convertView.findViewById(R.id.lineConfirmView);
				holder.deleteLine = convertView.findViewById(R.id.lineDeleteView);
				holder.replyBtn = (TextView) convertView.findViewById(R.id.replyBtn);
				holder.replyList = (ListView) convertView.findViewById(R.id.lvReply);
				holder.expandLayout = (LinearLayout) convertView.findViewById(R.id.lineLaytExpand);
				holder.expandBtn = (TextView) convertView.findViewById(R.id.txtExpand);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final GroupNotice notice = notices.get(position);
			
			// With a keyword, the first #...# segment of the content becomes a LinkSpan. Example:
			// "Read #Safety Week# now" gives a match of 13 chars ending at 18, so the span covers
			// chars 5 to 18.
			if(!TextUtils.isEmpty(notice.keyword)){
				Pattern pattern = Pattern.compile("#[^#]+#");
			    Matcher matcher = pattern.matcher(notice.content);
			    SpannableString content = new SpannableString(notice.content);
			    if(matcher.find(0)){
			    	int end = matcher.end();
			    	String match = matcher.group();
				    content.setSpan(new LinkSpan(notice.keyword, notice.url), end - match.length(), end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			    }
			    // LinkMovementMethod is what makes taps on the ClickableSpan reach its onClick.
			    holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
			    holder.contentView.setText(content);
			}else{
				holder.contentView.setText(notice.content);
			}
			
			// senderImage is a relative path appended to the server root; an empty one shows the
			// default avatar without calling Glide.
			if (!notice.senderImage.equals("")) {
				Glide
						.with(context)
						.load("http://api.example" + notice.senderImage)
						.dontAnimate()
						.placeholder(R.drawable.em_default_avatar)
						.into(holder.avatarView);
			} else {
				holder.avatarView.setImageResource(R.drawable.em_default_avatar);
			}
			holder.nameView.setText(notice.senderName);
			holder.timeView.setText(CommonUtils.friendlyTime(notice.createtime));
			// Style "0", "1" and "2" pick the tag image and text color; an empty style gets the
			// same look as style 1.
			if(!TextUtils.isEmpty(notice.style)){
				switch (Integer.parseInt(notice.style)) {
				case 0:
					holder.tagStyleImg.setImageResource(R.drawable.tag_notice_0);
					holder.tagNameView.setTextColor(context.getResources().getColor(R.color.notice_tag_text_pink));
					break;
				case 1:
					holder.tagStyleImg.setImageResource(R.drawable.tag_notice_1);
					holder.tagNameView.setTextColor(context.getResources().getColor(R.color.notice_tag_text_blue));
					break;
				case 2:
					holder.tagStyleImg.setImageResource(R.drawable.tag_notice_2);
					holder.tagNameView.setTextColor(context.getResources().getColor(R.color.notice_tag_text_blue));
					break;
				}
			}else{
				holder.tagStyleImg.setImageResource(R.drawable.tag_notice_1);
				holder.tagNameView.setTextColor(context.getResources().getColor(R.color.notice_tag_text_blue));
			}
			holder.tagNameView.setText(notice.tagName);
			// Opens the list again filtered by this notice's tag, with an empty senderId.
			holder.tagStyleImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GroupNoticeTag tag = new GroupNoticeTag();
					tag.tagId = notice.tagId;
					tag.tagName = notice.tagName;
					Intent intent = new Intent(context, FragmentInToActivity.class);
					intent.putExtra("what", 1);
					intent.putExtra("titleName", tag.tagName);
					intent.putExtra("GroupNoticeTag", tag);
					intent.putExtra("Group", group);
					intent.putExtra("senderId", "");
					startActivity(intent);
				}
			});
			
			// Both fields are comma-separated lists. The thumbnail count sets how many entries
			// there are, but the gallery URLs are built from the original-image paths at the same
			// index.
			String[] imagePaths = CommonUtils.isEmpty(notice.imageUrl) ? new String[0] : notice.imageUrl.split(",");
			String[] originalPaths = CommonUtils.isEmpty(notice.oriimageUrl) ? new String[0] : notice.oriimageUrl.split(",");
			final ArrayList<String> urls = new ArrayList<String>();
			for (int i = 0; i < imagePaths.length; i++) {
				urls.add("http://api.example/aqyh/" + originalPaths[i]);
			}
			// The width comes from the stored screen width (default 720) minus 10dp of padding and
			// 2dp per column gap. Example at 2 px per dp: one or two images give (720-20-4)/2 =
			// 348, three or more give (720-20-8)/3 = 230 after integer division.
			int itemSize = 0;
			if (urls.size() == 2 || urls.size() == 1) {
				itemSize = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
						720)
						- CommonUtils.dp2px(context, 10)
						- CommonUtils.dp2px(context, 2) * 1) / 2;
				holder.imageGrid.setNumColumns(2);
			} else {
				itemSize = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
						720)
						- CommonUtils.dp2px(context, 10)
						- CommonUtils.dp2px(context, 2) * 2) / 3;
				holder.imageGrid.setNumColumns(3);
			}
			ImageUrlAdapter imageAdapter = new ImageUrlAdapter(context, urls, itemSize);
			holder.imageGrid.setAdapter(imageAdapter);
			holder.imageGrid
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							Intent intent = new Intent(context,
									GalleryActivity.class);
							// The tapped grid position tells the gallery which image in urls to
							// open first.
							intent.putExtra("ID", position);
							intent.putExtra("what", 2);
							intent.putExtra("type", 1);
							intent.putExtra("titleName", "图片");
							intent.putExtra("imgPaths", urls);
							startActivity(intent);
						}
					});
			
			// Html.fromHtml is used so only the count is drawn in the accent color.
			holder.confirmedBtn.setText(Html.fromHtml("已确认"
					+ "<font color='#4fc1e9'>  " + notice.confirmNum + "</font>"));
			// Handler case 5 reads the notice back from confirmBtnView's tag, so the tag must be
			// re-set on every bind.
			holder.confirmedBtn.setTag(notice);
			holder.confirmBtnView.setTag(notice);
			
			final TextView confirmedBtn = holder.confirmedBtn;
			final TextView confirmBtnView = holder.confirmBtnView;
			
			// The confirm button shows only for notices with affType "1" that the user has not
			// confirmed yet.
			if (notice.isConfirm == 0 && "1".equals(notice.affType)) {
				holder.confirmBtnView.setVisibility(View.VISIBLE);
				holder.confirmLine.setVisibility(View.VISIBLE);
			} else {
				holder.confirmLine.setVisibility(View.GONE);
				holder.confirmBtnView.setVisibility(View.GONE);
			}
			
			holder.confirmedBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							NoticeConfrimPeopleActivity.class);
					intent.putExtra("titleName", "确认列表");
					intent.putExtra("noticeId", notice.msgId);
					startActivity(intent);
				}
			});
			
			holder.confirmBtnView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmNotice(confirmBtnView, notice);
				}
			});
			
			// Opens the list filtered by this notice's sender, with an empty tag.
			holder.nameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupNoticeTag tag = new GroupNoticeTag();
					Intent intent = new Intent(context, FragmentInToActivity.class);
					intent.putExtra("what", 1);
					intent.putExtra("titleName", notice.senderName);
					intent.putExtra("GroupNoticeTag", tag);
					intent.putExtra("Group", group);
					intent.putExtra("senderId", notice.senderId);
					startActivity(intent);
				}
			});
			
			holder.avatarView.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View view) {
	                Intent intent = new Intent(context, UserProfileActivity.class);
	                intent.putExtra("username", notice.senderId);
	                intent.putExtra("isCanChat", true);
	                intent.putExtra("isCanAddFriend", true);
	                startActivity(intent);
	            }
	        });
			
			// Handler case 7 reads this position to know which notice to remove, so it is
			// refreshed on every bind.
			holder.deleteBtnView.setTag(position);
			
			// Delete shows when group.isMine is "0" or the logged-in user sent the notice.
			if ("0".equals(group.isMine) || notice.senderId.equals(UserPrefs.getUser(getActivity()).userid)) {
				holder.deleteBtnView.setVisibility(View.VISIBLE);
				holder.deleteLine.setVisibility(View.VISIBLE);
			} else {
				holder.deleteBtnView.setVisibility(View.GONE);
				holder.deleteLine.setVisibility(View.GONE);
			}
			
			final TextView deleteView = holder.deleteBtnView;
			holder.deleteBtnView
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Deletion asks for confirmation first; only the positive button calls
							// deleteNotice.
							new AlertDialog.Builder(context)
							.setTitle(R.string.prompt)
							.setMessage("确定删除该条通知吗？")
								.setPositiveButton(
										R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteNotice(
														deleteView,
														notice);
											}
										})
								.setNegativeButton(R.string.cancel,
										null).show();
						}
					});
			
			// A new reply adapter is made on each bind. Its count field limits how many replies
			// show: at most 5 until expanded, when there are more than 5.
			final NoticeReplyAdapter replyAdapter = new NoticeReplyAdapter(context, notice.repliesList);
			holder.replyList.setAdapter(replyAdapter);
			if(notice.repliesList.size() < 1){
				holder.replyList.setVisibility(View.GONE);
				holder.expandLayout.setVisibility(View.GONE);
			}else{
				holder.replyList.setVisibility(View.VISIBLE);
				if(notice.repliesList.size() > 5){
					replyAdapter.count = 5;
					holder.expandLayout.setVisibility(View.VISIBLE);
					holder.expandBtn.setText("展开");
				}else{
					replyAdapter.count = notice.repliesList.size();
					holder.expandLayout.setVisibility(View.GONE);
				}
			}
			// The toggle decides its state from the label text, switching count between all
			// replies and 5.
			holder.expandLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView btn = (TextView) v.findViewById(R.id.txtExpand);
					if(btn.getText().toString().equals("展开")){
						replyAdapter.count = notice.repliesList.size();
						btn.setText("收起");
					}else{
						replyAdapter.count = 5;
						btn.setText("展开");
					}
					replyAdapter.notifyDataSetChanged();
				}
			});
			// Shows the reply bar, focuses it, opens the keyboard and records this notice as the
			// reply target for sendReply.
			holder.replyBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					inputLayout.setVisibility(View.VISIBLE);
					inputEdit.requestFocus();
					InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(inputEdit, 0);
					selectedNotice = notice;
				}
			});
			return convertView;
		}
		
		/**
		 * Clickable span over the matched #...# text; a tap opens WebView1 with the keyword as
		 * title. Nothing happens when url is empty.
		 */
		private class LinkSpan extends ClickableSpan{
			String title;
			String url;
			
			public LinkSpan(String title, String url){
				super();
				this.title = title;
				this.url = url;
			}
			
			@Override 
			public void onClick(View view) {
				if(!TextUtils.isEmpty(url)){
					Intent intent = new Intent(GroupNoticeFragment.instance.getActivity(),WebView1.class);
					intent.putExtra("titleName", title);
					// The user id is appended with a leading ampersand onto the url exactly as the
					// server sent it.
					intent.putExtra("url", url + "&userid=" + UserPrefs.getUser(getActivity()).userid);
					startActivity(intent);
				}
			}
			
			@Override 
			public void updateDrawState(TextPaint ds){
				ds.setColor(Color.parseColor("#4fc1e9"));
				ds.setUnderlineText(true);
			}
		}
	}
}
