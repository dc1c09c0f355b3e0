/*
 * A form for recording one patrol risk clue: a title, a detail text, a region and at least one
 * photo, with an optional earlier date. onActivityCreated installs the reply handler, builds the
 * views and requests the region list. Server replies come back on that handler and are told apart
 * by what: 0 for the regions, 5 for the save. The photo grid is bound to the shared
 * PhotoPickerUtil.selectedImages list, which the picker and the gallery also read, and that list
 * is cleared only after a successful save. The supplement button only notifies the listener; a
 * date arrives through setCheckDate, which may run before or after the views exist.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.RiskCluesListActivity;
import com.alreto.ycsafehelper.activity.SelectedCheckAreaActivity;
import com.alreto.ycsafehelper.adapter.SelectedImageAdapter;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.MeshRegion;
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

/**
 * 录入巡查（RiskClueAddActivity 的 Fragment 版本，用于每日巡查页），可选补录日期
 */
public class RiskClueAddFragment extends BaseFragment {
    /**
     * Told when the supplement button is tapped; if it is null, the tap does nothing.
     */
    private SupplementListener listener;
    private ProgressDialog progressDialog;

    private TextView unitNameText, titleWarningText, checkDateText;
    private EditText riskTitleEdit, riskDetailEdit, regionEdit;
    private Button submitButton;
    private MyGridView imageGrid;
    private SelectedImageAdapter imageAdapter;

    /**
     * Null until a region is picked in the selection screen; save refuses to submit while it is
     * null.
     */
    private MeshRegion selectedRegion;
    /**
     * Filled from the region reply; its order matches the names array handed to the selection
     * screen.
     */
    private ArrayList<MeshRegion> regions = new ArrayList<MeshRegion>();
    /**
     * Empty means no supplement date; save then leaves out riskAddDay.
     */
    private String checkDate = "";

    /**
     * 请求补录（去日历页选择日期）
     */
    public interface SupplementListener {
        void onSupplement();
    }

    public void setListener(SupplementListener listener) {
        this.listener = listener;
    }

    /**
     * 设置补录日期
     */
    public void setCheckDate(String date) {
        // The value is kept even before the views exist, and initViews copies it into
        // checkDateText later, so this can be called early.
        checkDate = date;
        if (checkDateText != null) {
            checkDateText.setText(date);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_risk_clue_add, container, false);
    }

    /**
     * Order matters here: the handler must exist before loadRegions passes it to the request
     * thread, and initViews must create progressDialog before loadRegions shows it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new ToastHandler(getActivity()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every reply, including unknown what codes, closes the spinner that loadRegions
                // or save opened.
                progressDialog.dismiss();
                switch (msg.what) {
                    // Region list reply, tagged 0 in loadRegions: on result ok the list is
                    // replaced, otherwise the server msg is toasted.
                    case 0:
                        String response = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(response);
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray array = object.getJSONArray("wgqyList");
                                // Cleared before refilling so that a repeated load does not
                                // duplicate entries; each element's QYMC becomes the name and its
                                // ID becomes the id.
                                regions.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject obj = array.getJSONObject(i);
                                    MeshRegion region = new MeshRegion();
                                    region.name = obj.getString("QYMC");
                                    region.id = obj.getString("ID");
                                    regions.add(region);
                                }
                            } else if (isAdded()) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged; regions keep their previous
                            // contents and no message is shown.
                            e.printStackTrace();
                        }
                        break;
                    // Save reply, tagged 5 in save.
                    case 5:
                        response = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(response);
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            if ("ok".equals(result)) {
                                // On success, other open screens that list records are refreshed,
                                // the shared selected images are cleared so the next form starts
                                // empty, and the host activity is closed.
                                if (WorkFragment.instance != null && WorkFragment.instance.isAdded())
                                    WorkFragment.instance.loadFirstPage();
                                PhotoPickerUtil.selectedImages.clear();
                                if (RiskCluesListActivity.instance != null) {
                                    RiskCluesListActivity.instance.onRefresh();
                                }
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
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
        initViews(getView());
        loadRegions();
    }

    private void initViews(View root) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        ((TextView) root.findViewById(R.id.risk_clue_title_t)).setText(
                Html.fromHtml(getString(R.string.risk_clue_title_t) + getString(R.string.red_star)));
        unitNameText = (TextView) root.findViewById(R.id.unitName);
        unitNameText.setText(UserPrefs.getUser(getActivity()).unitName);

        titleWarningText = (TextView) root.findViewById(R.id.riskTitleWarning);
        riskDetailEdit = (EditText) root.findViewById(R.id.riskDetailET);
        riskTitleEdit = (EditText) root.findViewById(R.id.riskTitleET);
        submitButton = (Button) root.findViewById(R.id.submitBtn);
        riskTitleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A title longer than 20 characters after trimming blocks submitting: at 21
                // characters the warning shows and the button is disabled, and deleting one
                // character enables it again. Leading and trailing spaces do not count.
                if (s.toString().trim().length() > 20) {
                    titleWarningText.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(false);
                } else {
                    titleWarningText.setVisibility(View.GONE);
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        regionEdit = (EditText) root.findViewById(R.id.qyET);
        regionEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no regions loaded, because the reply was empty or the request failed, the
                // picker is not opened.
                if (regions.size() == 0) {
                    Toast.makeText(getActivity(), "没有区域！", Toast.LENGTH_SHORT).show();
                } else {
                    // Names are passed in list order, with the current choice as selected_Name;
                    // the answer comes back through onActivityResult with request code 2.
                    String[] names = new String[regions.size()];
                    for (int i = 0; i < regions.size(); i++) {
                        names[i] = regions.get(i).name;
                    }
                    Intent intent = new Intent(getActivity(), SelectedCheckAreaActivity.class);
                    intent.putExtra("check_area_name", names);
                    intent.putExtra("selected_Name", selectedRegion == null ? "" : selectedRegion.name);
                    startActivityForResult(intent, 2);
                }
            }
        });

        checkDateText = (TextView) root.findViewById(R.id.checkDateText);
        checkDateText.setText(checkDate);
        // The button only notifies the listener; any chosen date comes back through setCheckDate.
        root.findViewById(R.id.supplementBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSupplement();
                }
            }
        });

        //图片选择
        imageGrid = (MyGridView) root.findViewById(R.id.hidImgGridView);
        // Cell width is the stored screen width (720 if none is stored) minus a 20dp margin and
        // five 2dp gaps, split over four columns. If dp2px gives 40 and 4, that is (720 - 40 - 20)
        // / 4 = 165 pixels.
        int width = SafeHelperPrefs.getInt(getActivity(), "MOBILE_SIZE_W", 720)
                - CommonUtils.dp2px(getActivity(), 20.0F) - CommonUtils.dp2px(getActivity(), 2.0F) * 5;
        width = width / 4;
        // The adapter is given the shared selected list itself, so notifyDataSetChanged after any
        // change to that list updates the grid.
        imageAdapter = new SelectedImageAdapter(getActivity(), PhotoPickerUtil.selectedImages, true, true, width);
        imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {
            @Override
            public void onImageClick(ImageItem imageItem, int position) {
                // The gallery opens at the tapped position and, since no imgPaths extra is passed,
                // shows the same shared list.
                if (PhotoPickerUtil.selectedImages.size() > 0) {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);
                    intent.putExtra("ID", position);
                    startActivity(intent);
                }
            }

            @Override
            public void onDeleteClick(ImageItem imageItem, int position) {
                // Removes the item by reference from the shared list, so the gallery and a later
                // save no longer see this image.
                PhotoPickerUtil.selectedImages.remove(imageItem);
                imageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onAddClick() {
                // 由宿主Activity发起，结果(1,1)再转给本页
                Intent intent = new Intent(getActivity(), PhotoPickerActivity.class);
                getActivity().startActivityForResult(intent, 1);
            }
        });
        imageGrid.setAdapter(imageAdapter);
    }

    /**
     * Sends the stored user's schoolid and userid; the reply arrives on the handler with what 0.
     */
    private void loadRegions() {
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
        new PostThread(getActivity(), handler, 0, "http://app.example/aqyh/android/wgqy/getAllWg", params).start();
    }

    /**
     * Checks run in order: region, title and detail must be set, then at least one image. Only the
     * first failing check is reported, and nothing is sent.
     */
    private void save() {
        String riskTitle = riskTitleEdit.getText().toString().trim();
        String riskDetail = riskDetailEdit.getText().toString().trim();
        if (selectedRegion == null || CommonUtils.isEmpty(riskTitle) || CommonUtils.isEmpty(riskDetail)) {
            Toast.makeText(getActivity(), "请完善必填项！", Toast.LENGTH_SHORT).show();
        } else if (PhotoPickerUtil.selectedImages.size() == 0) {
            Toast.makeText(getActivity(), "请附加图片!！", Toast.LENGTH_SHORT).show();
        } else {
            progressDialog.setMessage(getString(R.string.loadingAddMessage));
            progressDialog.show();
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            ArrayList<NameValuePair> files = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
            params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
            params.add(new BasicNameValuePair("riskTitle", riskTitle));
            params.add(new BasicNameValuePair("riskDetail", riskDetail));
            params.add(new BasicNameValuePair("qyid", selectedRegion.id));
            if (!CommonUtils.isEmpty(checkDate)) {
                params.add(new BasicNameValuePair("riskAddDay", checkDate));
            }
            // Image files are keyed files0, files1 and so on, in the order of the shared list,
            // which is also the grid order.
            for (int i = 0; i < PhotoPickerUtil.selectedImages.size(); i++) {
                files.add(new BasicNameValuePair("files" + i, PhotoPickerUtil.selectedImages.get(i).imagePath));
            }
            new MultiParamRequestThread(getActivity(), handler, 5, "http://app.example/aqyh/android/yhcj/save",
                    params, files).start();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the photo picker. Its result reaches here only when the host activity
        // forwards it, and the picker has already changed the shared list, so the grid only needs
        // refreshing.
        if (resultCode == 1 && requestCode == 1 && imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        if (resultCode == 1 && requestCode == 2 && data != null) {
            // Regions are matched by name, and the loop does not stop at the first hit, so with
            // duplicate names the last match is chosen. If nothing matches, the previous selection
            // stays.
            for (MeshRegion region : regions) {
                if (region.name.equals(data.getStringExtra("selected_name"))) {
                    selectedRegion = region;
                    regionEdit.setText(region.name);
                }
            }
        }
    }
}
