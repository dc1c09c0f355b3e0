package com.alreto.ycsafehelper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.activity.WifiActivity;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.util.CircleTransformation;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.Navigator;

/**
 * "我"
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    public static MineFragment instance = null;
    //views
    private ImageView logoImage;
    private TextView riskNearbyText;
    private TextView buyUsbKeyText;
    private ImageButton discoveryButton;
    private TextView wifiText;

    /**
     * 初始化控件值
     */
    private void initView(View v) {
        logoImage = (ImageView) v.findViewById(R.id.mainLogoImg);
        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.instance != null) {
                    MainActivity.instance.toggleDrawer();
                }
            }
        });

        Glide.with(getActivity()).load("http://platform.example" + UserPrefs.getUser(getActivity()).faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate()
                .placeholder(R.drawable.avatar_default_circle)
                .into((logoImage));

        riskNearbyText = (TextView) v.findViewById(R.id.riskNearbyNum);


        buyUsbKeyText = (TextView) v.findViewById(R.id.txtBuyUSBKey);
        discoveryButton = (ImageButton) v.findViewById(R.id.discoveryBtn);


        //事件
        buyUsbKeyText.setOnClickListener(this);
        discoveryButton.setOnClickListener(this);
        wifiText = (TextView) v.findViewById(R.id.txtWifi);
        wifiText.setOnClickListener(this);
    }

    /**
     * 更新未处理消息数
     */
    public void updateUnreadBadge(int unreadCount) {
        if (isAdded()) {
            if (unreadCount > 0) {
                getView().findViewById(R.id.unread_mine_number).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.unread_mine_number).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;
        initView(getView());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtBuyUSBKey: {
                Navigator.openGoodShopping(getActivity());
                break;
            }
            case R.id.discoveryBtn: {

                Intent webIntent = new Intent(getActivity(), WebView1.class);
                webIntent.putExtra("titleName","隐患大发现");
                String url = "http://platform.example/aqyh/qs?userid="+ UserPrefs.getUser(getActivity()).userid;
                webIntent.putExtra("url", url);
                startActivity(webIntent);

                break;
            }
            case R.id.txtWifi: {
                Intent wifiIntent = new Intent(getActivity(), WifiActivity.class);
                wifiIntent.putExtra("titleName", getString(R.string.wifi_title));
                startActivity(wifiIntent);
                break;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main_mine, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("MineFragment", "onResume");
        //重新设置头像
        Glide.with(getActivity()).load("http://platform.example" + UserPrefs.getUser(getActivity()).faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate()
                .placeholder(R.drawable.avatar_default_circle)
                .into((logoImage));
    }
}
