/*
 * Builds the screen for publishing a group notice, with text content, one selected notice tag,
 * attached images and a choice of which members can see it. onCreate creates the response handler,
 * the views and the add-tag button, then loadTags posts a request whose reply (message code 0)
 * fills tagList and calls refreshTags, which rebuilds the tag row from server tags, locally stored
 * custom tags and the add button. The highlighted tag is shared through selectedNameView,
 * selectedStyleView and selectedTag, which the click listeners, refreshTags and save all read or
 * change. Images live in the static PhotoPickerUtil.selectedImages list shared with the picker and
 * gallery screens. save posts content, tag, recipients and image paths, and its reply (code 5)
 * closes the screen on success.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.SelectedImageAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.MsgNoticeDao;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupNoticeTag;
import com.alreto.ycsafehelper.http.MultiParamRequestThread;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.FlowLayout;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通知发布
 */
public class GroupNoticeNewActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set in onCreate and passed where an activity reference is needed, such as hiding the
     * keyboard and reading or writing the tag style preference.
     */
    public static GroupNoticeNewActivity instance = null;
    ImageView backIcon;
    TextView titleText;//标题
    Button publishButton;//发布

    EditText contentEdit;//内容
    TextView warningText;//剩余字数提示
    List<GroupNoticeTag> tagList;//标签列表
    /**
     * The tag name view now highlighted. refreshTags and the tag click listeners keep it paired
     * with selectedStyleView and selectedTag, so that exactly one tag shows as selected.
     */
    TextView selectedNameView;// 选中的TextView
    ImageView selectedStyleView;//选中的ImageView
    /**
     * The tag whose name, id and style save sends. It starts as an empty GroupNoticeTag from
     * onCreate until refreshTags picks a tag.
     */
    GroupNoticeTag selectedTag;
    FlowLayout tagsLayout;//流式布局
    View addTagView;
    EditText customTagEdit;
    /**
     * Local store for custom tags, all kept under the "class_group_notice_tag" table name and
     * deleted by tag name.
     */
    MsgNoticeDao<GroupNoticeTag> tagStore;
    List<GroupNoticeTag> savedTags;
    /**
     * When true, refreshTags shows a delete icon on each locally stored tag. A long press on any
     * tag turns it on, and a touch-down on the scroll view turns it off.
     */
    boolean deleteMode = false;
    /**
     * Style index 0, 1 or 2 used to draw locally stored tags and sent as "style" for custom tags;
     * it is read from and saved to user preferences.
     */
    int tagStyle;//标签样式
    EditText membersEdit;//成员可见

    ProgressDialog progressDialog;//数据加载中提示（转圈圈）

    ToastHandler responseHandler;
    MyGridView imageGrid;//图片
    SelectedImageAdapter imageAdapter;

    Group group = new Group();//当前班级、园所群

    ScrollView scrollView;

    /**
     * "1" means the notice goes to all members, "0" means only to receiveIds. Both are set from
     * the member picker result in onActivityResult.
     */
    String sendAll = "1";
    /**
     * Ids chosen in the member picker. They are sent back to that picker as "selectedIds" so it
     * can preselect them.
     */
    String receiveIds = "";
    String receiveNames = "";

    Toast toast;

    /**
     * Builds the trailing "add" cell once from the same tag layout, hiding its name and style
     * parts. refreshTags re-adds this same view after every rebuild, so this must run before the
     * first refreshTags call.
     */
    private void setupAddTagButton() {
        // The view is inflated without a parent. refreshTags calls removeAllViews before re-adding
        // it, so it never has two parents.
        addTagView = LayoutInflater.from(context).inflate(R.layout.item_class_group_tag, null);
        TextView tagName = (TextView) addTagView.findViewById(R.id.tagName);
        ImageView tagStyle = (ImageView) addTagView.findViewById(R.id.imgTagStyle);
        tagName.setVisibility(View.GONE);
        tagStyle.setVisibility(View.GONE);
        TextView addTagBtn = (TextView) addTagView.findViewById(R.id.addTagBtn);
        addTagBtn.setVisibility(View.VISIBLE);
        // Opens a dialog with a text field. On OK the entered text becomes a new locally stored
        // tag and is selected at once.
        addTagBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_group_notice_edit, null);
                customTagEdit = (EditText) view.findViewById(R.id.editTagET);
                new AlertDialog.Builder(context).setTitle("自定义标签").setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a name made only of spaces becomes empty and is ignored
                        // below.
                        String editTagName = customTagEdit.getText().toString().trim();
                        CommonUtils.hideKeyboard(instance);
                        // Names over five characters are rejected with a toast and nothing is
                        // stored. A six-character name fails here, and a five-character one
                        // passes.
                        if (editTagName.length() > 5) {
                            Toast.makeText(context, "标签五个字以内", Toast.LENGTH_SHORT).show();
                        } else {
                            if (!CommonUtils.isEmpty(editTagName)) {
                                // A custom tag uses its name as id and tagId "0". save treats
                                // tagId "0" as "use the current tagStyle" instead of the tag's own
                                // style.
                                GroupNoticeTag tag = new GroupNoticeTag();
                                tag.id = editTagName;
                                tag.tagId = "0";
                                tag.tagName = editTagName;
                                // Stored before refreshTags so the re-query inside refreshTags
                                // includes it, and passing its name makes the new tag the selected
                                // one.
                                tagStore.save("class_group_notice_tag", tag);
                                refreshTags(tag.tagName);
                            }

                        }

                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }

    /**
     * Asks before removing a stored custom tag. On OK it deletes by tag name and rebuilds the row
     * with no preferred selection.
     */
    private void confirmDeleteTag(final GroupNoticeTag tag) {
        new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage("确定要删除该通知标签吗？").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletion is keyed by tagName, so two stored tags with the same name would both
                // be matched by this key.
                tagStore.delete("class_group_notice_tag", tag.tagName);
                refreshTags("");
            }
        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Clears the tag row and rebuilds it in a fixed order: server tags from tagList, then stored
     * custom tags re-read from tagStore, then the add button. The first tag built becomes
     * selected, unless a tag named defaultName comes later, in which case that tag takes the
     * highlight. Example: with server tags A and B and stored tag C, refreshTags("C") first
     * highlights A, then moves the highlight to C.
     */
    private void refreshTags(String defaultName) {
        // Resetting both selection fields to null here is what lets the first tag in the loop
        // claim the selection.
        tagsLayout.removeAllViews();
        selectedNameView = null;
        selectedStyleView = null;
        // Server tags keep the style the server gave them and take no part in delete mode.
        for (final GroupNoticeTag tag : tagList) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_class_group_tag, null);
            final TextView tagName = (TextView) view.findViewById(R.id.tagName);
            final ImageView tagStyle = (ImageView) view.findViewById(R.id.imgTagStyle);
            // Only styles "1" and "2" set a background, and any other value keeps the layout's
            // default image.
            if (tag.style.equals("1")) {
                tagStyle.setImageResource(R.drawable.class_group_tag_bg_1);
            } else if (tag.style.equals("2")) {
                tagStyle.setImageResource(R.drawable.class_group_tag_bg_2);
            }
            tagName.setText(tag.tagName);
            tagName.setTag(tag);
            // Each view is newly inflated, so this is only true for the first tag of the rebuild,
            // which becomes the default selection.
            if (selectedNameView == null || selectedNameView == tagName) {
                tagName.setSelected(true);
                selectedNameView = tagName;
                selectedTag = tag;
            }
            if (selectedStyleView == null || selectedStyleView == tagStyle) {
                tagStyle.setSelected(true);
                selectedStyleView = tagStyle;
                selectedTag = tag;
            }
            // A later match moves the highlight, un-highlighting the earlier pair so that only
            // this tag stays selected.
            if (!CommonUtils.isEmpty(defaultName) && defaultName.equals(tag.tagName)) {
                tagName.setSelected(true);
                tagStyle.setSelected(true);
                if (selectedNameView != tagName) {
                    selectedNameView.setSelected(false);
                    selectedNameView = tagName;
                }
                if (selectedStyleView != tagStyle) {
                    selectedStyleView.setSelected(false);
                    selectedStyleView = tagStyle;
                }
                selectedTag = tag;
            }
            // Tapping a tag's style image selects that tag, clears the old pair if it differs, and
            // points selectedTag at it for save.
            tagStyle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tagName.setSelected(true);
                    tagStyle.setSelected(true);
                    if (selectedNameView != tagName) {
                        selectedNameView.setSelected(false);
                        selectedNameView = tagName;
                    }
                    if (selectedStyleView != tagStyle) {
                        selectedStyleView.setSelected(false);
                        selectedStyleView = tagStyle;
                    }
                    selectedTag = tag;
                }
            });
            // A long press enters delete mode and rebuilds the row. The selection then falls back
            // to the first tag because no name is passed. Returning false leaves the event
            // unconsumed.
            tagStyle.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    deleteMode = true;
                    refreshTags("");
                    return false;
                }
            });

            tagsLayout.addView(view);

        }

        // Re-queried on every rebuild, so adds and deletes through tagStore show up without
        // further bookkeeping.
        savedTags = tagStore.queryTable("class_group_notice_tag", new GroupNoticeTag());
        for (final GroupNoticeTag tag : savedTags) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_class_group_tag, null);
            ImageView deleteTagImg = (ImageView) view.findViewById(R.id.deleteTagImg);
            // Delete icons appear only on these stored tags, never on server tags.
            if (deleteMode) {
                deleteTagImg.setVisibility(View.VISIBLE);
            } else {
                deleteTagImg.setVisibility(View.GONE);
            }

            deleteTagImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDeleteTag(tag);

                }
            });
            final ImageView tagStyle = (ImageView) view.findViewById(R.id.imgTagStyle);
            final TextView tagName = (TextView) view.findViewById(R.id.tagName);
            // Stored tags all share the user's chosen style: 0 gives the pink text colors, while 1
            // and 2 give blue text with their own backgrounds.
            switch (this.tagStyle) {
                case 0:
                    tagStyle.setImageResource(R.drawable.class_group_tag_bg_0);
                    tagName.setTextColor(this.getResources().getColorStateList(R.drawable.class_group_tag_text_pink));
                    break;
                case 1:
                    tagStyle.setImageResource(R.drawable.class_group_tag_bg_1);
                    tagName.setTextColor(this.getResources().getColorStateList(R.drawable.class_group_tag_text_blue));
                    break;
                case 2:
                    tagStyle.setImageResource(R.drawable.class_group_tag_bg_2);
                    tagName.setTextColor(this.getResources().getColorStateList(R.drawable.class_group_tag_text_blue));
                    break;
            }
            tagName.setText(tag.tagName);
            tagName.setTag(tag);
            if (selectedNameView == null || selectedNameView == tagName) {
                tagName.setSelected(true);
                selectedNameView = tagName;
                selectedTag = tag;
            }
            if (selectedStyleView == null || selectedStyleView == tagStyle) {
                tagStyle.setSelected(true);
                selectedStyleView = tagStyle;
                selectedTag = tag;
            }
            if (!CommonUtils.isEmpty(defaultName) && defaultName.equals(tag.tagName)) {
                tagName.setSelected(true);
                tagStyle.setSelected(true);
                if (selectedNameView != tagName) {
                    selectedNameView.setSelected(false);
                    selectedNameView = tagName;
                }
                if (selectedStyleView != tagStyle) {
                    selectedStyleView.setSelected(false);
                    selectedStyleView = tagStyle;
                }
                selectedTag = tag;
            }
            tagStyle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tagName.setSelected(true);
                    tagStyle.setSelected(true);
                    if (selectedNameView != tagName) {
                        selectedNameView.setSelected(false);
                        selectedNameView = tagName;
                    }
                    if (selectedStyleView != tagStyle) {
                        selectedStyleView.setSelected(false);
                        selectedStyleView = tagStyle;
                    }
                    selectedTag = tag;
                }
            });
            tagStyle.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    deleteMode = true;
                    refreshTags("");
                    return false;
                }
            });

            tagsLayout.addView(view);

        }
        // The add button always ends the row, after both tag groups.
        tagsLayout.addView(addTagView);
    }

    /**
     * 请求服务器数据，加载页面
     */
    private void loadTags() {
        // The spinner stays up until responseHandler receives any reply and dismisses it.
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        ArrayList<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        paras.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        paras.add(new BasicNameValuePair("groupId", group.id));
        // Reply arrives on responseHandler with code 0, which parses the tag list.
        new PostThread(context, responseHandler, 0, "http://api.example/aqyh/android/msg/msgTag", paras).start();
    }

    /*页面相关*/
    private void initViews() {
        // The dialog cannot be cancelled by back press or outside touch, so it blocks the screen
        // until a reply dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//转圈
        progressDialog.setCancelable(false);//返回键不可取消
        progressDialog.setCanceledOnTouchOutside(false);//点击外部不可取消
        titleText = (TextView) findViewById(R.id.titleNameTV);
        backIcon = (ImageView) findViewById(R.id.titleBackIV);
        titleText.setText(getIntent().getStringExtra("titleName"));
        backIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GroupNoticeNewActivity.this.finish();
            }
        });
        publishButton = (Button) findViewById(R.id.titleRightBtn);
        publishButton.setVisibility(View.VISIBLE);
        publishButton.setText("发布");
        publishButton.setEnabled(false);
        publishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
        scrollView = (ScrollView) findViewById(R.id.scrollView);//滚动条
        // A finger going down anywhere in the scroll view leaves delete mode. Returning false lets
        // the scroll view still handle the touch normally.
        scrollView.setOnTouchListener(new View.OnTouchListener() {// 控制touch事件

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (deleteMode) {
                            deleteMode = false;
                            refreshTags("");
                        }
                        break;

                }
                return false;
            }
        });

        warningText = (TextView) findViewById(R.id.contentWarning);//剩余字数提醒
        contentEdit = (EditText) findViewById(R.id.content);//内容输入
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of 200 characters remain, counting untrimmed text. For example,
                // 35 typed characters show "165", and past 200 the number goes negative.
                warningText.setText(200 - s.length() + "");
                // Publishing is allowed only when the trimmed text is non-empty, so text made only
                // of spaces keeps the button disabled.
                if (s.toString().trim().length() == 0) {
                    publishButton.setEnabled(false);
                } else {
                    publishButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        membersEdit = (EditText) findViewById(R.id.membersET);//成员可见选择
        membersEdit.setOnClickListener(this);//成员可见控制
        tagsLayout = (FlowLayout) findViewById(R.id.tagsLayout);//标签流式布局

        /*上传图片*/
        imageGrid = (MyGridView) findViewById(R.id.imgGridView);
        // Cell width is the stored screen width (720 if unset) minus 10dp of padding and five 2dp
        // gaps, split over 4 columns. If those conversions give 20 and 4 pixels, (720 - 20 - 20) /
        // 4 = 170.
        int imgWidth = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 10f) - CommonUtils.dp2px(context, 2f) * 5) / 4;// gridview的图片之间有自带的空隙
        // The adapter shows the shared static selection list directly, so changes made by the
        // picker only need notifyDataSetChanged here.
        imageAdapter = new SelectedImageAdapter(context, PhotoPickerUtil.selectedImages, true, true, imgWidth);
        imageAdapter.setAddIconRes(R.drawable.cell_icon_addpictures);
        imageAdapter.setAddText("添加图片");
        imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {
            @Override
            public void onAddClick() {
                Intent intent = new Intent(context, PhotoPickerActivity.class);
                startActivityForResult(intent, 1);
            }

            @Override
            public void onImageClick(ImageItem item, int position) {
                // The gallery opens only while at least one image is selected, and it gets the
                // tapped position as "ID".
                if (PhotoPickerUtil.selectedImages.size() > 0) {
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }

            @Override
            public void onDeleteClick(ImageItem item, int position) {
                // Removing from the shared list updates what save will upload as well as the grid.
                PhotoPickerUtil.selectedImages.remove(item);
                imageAdapter.notifyDataSetChanged();
            }
        });

        imageGrid.setAdapter(imageAdapter);
    }

    /**
     * 保存通知
     */
    private void save() {
        // Checks the content again here even though the button is disabled while the trimmed text
        // is empty.
        String content = contentEdit.getText().toString().trim();
        if (CommonUtils.isEmpty(content)) {
            toast = Toast.makeText(context, getString(R.string.notice_content), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            progressDialog.setMessage(getString(R.string.loadingAddMessage));
            progressDialog.show();

            ArrayList<NameValuePair> paras = new ArrayList<NameValuePair>();
            paras.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
            paras.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
            paras.add(new BasicNameValuePair("groupId", group.id));
            paras.add(new BasicNameValuePair("content", content));
            paras.add(new BasicNameValuePair("tagName", selectedTag.tagName));
            paras.add(new BasicNameValuePair("tagId", selectedTag.tagId));
            paras.add(new BasicNameValuePair("isReply", "0"));
            paras.add(new BasicNameValuePair("receiveIds", receiveIds));
            paras.add(new BasicNameValuePair("sendAll", sendAll));
            // Custom tags (tagId "0") send the user's current tagStyle, while server tags send the
            // style the server supplied.
            if (selectedTag.tagId.equals("0")) {
                paras.add(new BasicNameValuePair("style", tagStyle + ""));
            } else {
                paras.add(new BasicNameValuePair("style", selectedTag.style));
            }

            ArrayList<NameValuePair> images = new ArrayList<NameValuePair>();
            // Each image path goes under its own key, "images0", "images1" and so on, in list
            // order.
            for (int i = 0; i < PhotoPickerUtil.selectedImages.size(); i++) {
                images.add(new BasicNameValuePair("images" + i, PhotoPickerUtil.selectedImages.get(i).imagePath));
            }
            // Code 5 routes the reply to the save branch of responseHandler.
            new MultiParamRequestThread(context, responseHandler, 5, "http://api.example/aqyh/android/msg/save", paras, images).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both callers use result code 1 for success. Request 1 is the photo picker, which already
        // changed the shared image list, so only a redraw is needed.
        if (resultCode == 1 && requestCode == 1) {
            imageAdapter.notifyDataSetChanged();
        } else if (resultCode == 1 && requestCode == 2) {
            // Request 2 is the member picker. The returned ids and names replace the earlier
            // choice entirely.
            receiveIds = data.getStringExtra("ids");
            receiveNames = data.getStringExtra("names");
            // With "isSelectedAll" the field shows "所有" and sendAll becomes "1". Otherwise only
            // the listed members receive the notice and their names are shown.
            if (data.getBooleanExtra("isSelectedAll", false)) {
                sendAll = "1";
                membersEdit.setText("所有");
            } else {
                sendAll = "0";
                membersEdit.setText(receiveNames);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the member field is handled here. It opens the member screen in select mode for
        // this group under request code 2.
        switch (v.getId()) {
            case R.id.membersET: {
                Intent intent = new Intent(context, GroupMemberActivity.class);
                intent.putExtra("titleName", "成员可见");
                intent.putExtra("Group", group);
                intent.putExtra("isSelect", true);
                // Passes the current ids so the member screen can show the earlier choice.
                intent.putExtra("selectedIds", receiveIds);
                startActivityForResult(intent, 2);
            }
            break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notice_new);
        // Made before loadTags so the tag reply has a handler. Every message first dismisses the
        // progress dialog, then codes 0 and 5 parse a JSON reply with "result" and "msg".
        responseHandler = new ToastHandler(context) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Runs for every message code, so the spinner never stays up after a reply, even
                // one that fails to parse.
                progressDialog.dismiss();
                switch (msg.what) {

                    // Tag list reply: on "ok" each entry of "dataList" is appended to tagList and
                    // the row is rebuilt. Otherwise the server message is toasted.
                    case 0: {
                        String response = (String) msg.obj;
                        try {
                            JSONObject jo = new JSONObject(response);
                            String result = jo.getString("result");
                            String message = jo.getString("msg");

                            if ("ok".equals(result)) {
                                JSONArray ja = jo.getJSONArray("dataList");
                                for (int i = 0; i < ja.length(); i++) {
                                    JSONObject object = ja.getJSONObject(i);
                                    GroupNoticeTag tag = new GroupNoticeTag();
                                    tag.tagId = object.getString("tagId");
                                    tag.tagName = object.getString("tagName");
                                    tag.style = object.getString("style");
                                    tagList.add(tag);
                                }
                                refreshTags("");
                            } else {
                                Toast.makeText(GroupNoticeNewActivity.this.context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    // Save reply: the server message is toasted in every case. On "ok" it also
                    // clears the shared images, returns result 1 to the caller and closes the
                    // screen.
                    case 5: {
                        String response = (String) msg.obj;
                        try {
                            JSONObject jo = new JSONObject(response);
                            String result = jo.getString("result");
                            String message = jo.getString("msg");

                            // Clears before finishing so the next use of the picker starts with no
                            // images.
                            if ("ok".equals(result)) {
                                PhotoPickerUtil.selectedImages.clear();
                                setResult(1);
                                finish();
                            }
                            Toast.makeText(GroupNoticeNewActivity.this.context, message, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

            }

        };
        // Set before the preference read below, which passes instance as its context.
        instance = this;

        // Restores the style last chosen through onTagClick, defaulting to 0.
        tagStyle = UserPrefs.getInt(instance, "login", "noticeTagStyle", 0);//取出存储群通知标签样式
        // The group's id is sent with every request and passed to the member screen.
        group = (Group) getIntent().getSerializableExtra("Group");

        //初始化成员变量
        tagList = new ArrayList<GroupNoticeTag>();
        selectedTag = new GroupNoticeTag();
        tagStore = new MsgNoticeDao<GroupNoticeTag>(context);
        savedTags = new ArrayList<GroupNoticeTag>();

        // 页面相关
        initViews();

        // Must precede loadTags, since the tag reply calls refreshTags, which adds addTagView.
        setupAddTagButton();

        // Runs last, after the dialog, handler, lists and add button all exist.
        loadTags();

    }


    @Override
    protected void onDestroy() {
        // The image list is static and shared, so it is cleared here to keep leftover selections
        // out of the next notice.
        PhotoPickerUtil.selectedImages.clear();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Maps the tapped style image to a tag style by view id: imgViTag0 gives 1, imgViTag1 gives 2
     * and imgViTag2 gives 0. It then redraws and saves the choice.
     */
    public void onTagClick(View v) {
        switch (v.getId()) {
            case R.id.imgViTag0:
                tagStyle = 1;
                break;
            case R.id.imgViTag1:
                tagStyle = 2;
                break;
            case R.id.imgViTag2:
                tagStyle = 0;
                break;
        }
        // Passing the current tag's name keeps the same tag selected after the rebuild, instead of
        // falling back to the first tag.
        refreshTags(selectedNameView != null ? selectedNameView.getText().toString() : "");
        // Saved so onCreate restores this style the next time the screen opens.
        UserPrefs.saveInt(instance, "login", "noticeTagStyle", tagStyle);//存标签样式
    }
}
