package com.alreto.ycsafehelper.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.zxing.WriterException;
import com.mining.app.zxing.QrCodeGenerator;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DutyFragmentManager;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.PerInfoActivity;
import com.alreto.ycsafehelper.activity.SchoolInfoActivity;
import com.alreto.ycsafehelper.activity.SettingActivity;
import com.alreto.ycsafehelper.activity.SysNoticeActivity;
import com.alreto.ycsafehelper.activity.UnitInfoActivity;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.AppPrefs;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.util.CircleTransformation;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.Navigator;

/**
 * Drawer Menu
 */
public class MainDrawerMenuFragment extends BaseFragment implements View.OnClickListener {
    public static MainDrawerMenuFragment instance = null;


    //view
    private View perInfoLayout;
    private TextView sysNoticeUnread;
    private TextView dutyUnread;
    private TextView realName;
    private TextView integral;
    private RelativeLayout sysNoticeLayout;
    private RelativeLayout dutyLayout;
    private TextView schoolInfoText;
    private ImageView avatar;
    private ImageView myCodeButton;
    private LinearLayout settingLayout;
    public ImageView unreadBadge;
    private TextView shareButton;

    //data
    private ProgressDialog progressDialog;
    private User user;

    /**
     * 初始化控件值
     */
    private void initView(View v) {
        perInfoLayout = v.findViewById(R.id.perInfoLayout);
        realName = (TextView) v.findViewById(R.id.real_name);
        integral = (TextView) v.findViewById(R.id.integral);
        avatar = (ImageView) v.findViewById(R.id.avatar);
        myCodeButton = (ImageView)v.findViewById(R.id.myCodeBtn);

        realName.setText(user.name);

        //积分
        integral.setText("积分：" + user.integral);

        Glide.with(getActivity()).load("http://platform.example" + UserPrefs.getUser(getActivity()).faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate()
                .placeholder(R.drawable.avatar_default_circle)
                .into(avatar);

        //未读系统通知数
        sysNoticeLayout = (RelativeLayout) v.findViewById(R.id.sysNoticeRL);
        sysNoticeUnread = (TextView) v.findViewById(R.id.sysNot_unRead);

        dutyLayout = (RelativeLayout) v.findViewById(R.id.dutyRL);
        dutyUnread = (TextView) v.findViewById(R.id.duty_unRead);

        //学校信息
        schoolInfoText = (TextView) v.findViewById(R.id.txtSchoolInfo);
        if (4 == user.roleid) {
            schoolInfoText.setText("我要认证网格巡查员");
        } else {
            if (!user.unitGrade.equals("0")) {
                schoolInfoText.setText("单位信息");
            } else {
                schoolInfoText.setText("学校信息");
            }

        }
        //系统设置
        settingLayout = (LinearLayout) v.findViewById(R.id.laytSetting);
        unreadBadge = (ImageView) v.findViewById(R.id.imgViUnread);
        shareButton =(TextView)v.findViewById(R.id.shareBtn);


        //设置点击listener
        perInfoLayout.setOnClickListener(this);
        sysNoticeLayout.setOnClickListener(this);
        schoolInfoText.setOnClickListener(this);
        dutyLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        myCodeButton.setOnClickListener(this);

        progressDialog = new ProgressDialog(getActivity());


        refreshSysNoticeBadge();
        refreshDutyBadge();
    }

    public void refreshSysNoticeBadge() {
        int unreadCount = MsgNoticeDaoProvider.getDao(getActivity()).getUnreadCountByType(1);
        if (null != sysNoticeUnread) {
            if (unreadCount > 0) {
                sysNoticeUnread.setText("" + unreadCount);
                sysNoticeUnread.setVisibility(View.VISIBLE);
            } else {
                sysNoticeUnread.setVisibility(View.GONE);
            }
        }
    }

    public void refreshDutyBadge() {
        int unreadCount = MsgNoticeDaoProvider.getDao(getActivity()).getUnreadCountByType(5);
        if (null != dutyUnread) {
            if (unreadCount > 0) {
                dutyUnread.setText("" + unreadCount);
                dutyUnread.setVisibility(View.VISIBLE);
            } else {
                dutyUnread.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;
        user = UserPrefs.getUser(getActivity());
        initView(getView());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case 701: {
                user = UserPrefs.getUser(getActivity());
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.perInfoLayout: {
                Intent intent = new Intent(getActivity(), PerInfoActivity.class);
                intent.putExtra("userid", user.userid);
                startActivityForResult(intent, 0);
                break;
            }
            case R.id.myCodeBtn:{
                View codeLayout = LayoutInflater.from(getActivity()).inflate(R.layout.code_show_dialog,null);
                final ImageView codeImage = (ImageView) codeLayout.findViewById(R.id.codeImg);

                try {
                    Bitmap bmp= QrCodeGenerator.createQrCode(UserPrefs.getUser(getActivity()).loginName);
                    if(bmp!=null){
                        codeImage.setImageBitmap(bmp);
                    }
                    new AlertDialog.Builder(getActivity())
                            .setView(codeLayout)
                            .show();
                } catch (WriterException e) {
                    Logger.info("MainDrawerMenuFragment", "Create2DCode:"+e.getMessage());
                    e.printStackTrace();
                }


                break;
            }
            case R.id.txtSchoolInfo: {
                if (4 == user.roleid) {
                    Navigator.openBindSchool(getActivity(), user);
                } else {
                    Intent intent;
                    if (user.unitGrade.equals("0")) {
                        intent = new Intent(getActivity(), SchoolInfoActivity.class);
                    } else {
                        intent = new Intent(getActivity(), UnitInfoActivity.class);
                    }

                    intent.putExtra("user", user);
                    startActivity(intent);
                }
                break;
            }
            case R.id.dutyRL: {
                Intent intent = new Intent(getActivity(),DutyFragmentManager.class);
                intent.putExtra("titleName", getString(R.string.duty_mine_title));
                startActivity(intent);
                break;
            }
            case R.id.sysNoticeRL: {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SysNoticeActivity.class);
                intent.putExtra("titleName", "系统通知");
                this.startActivity(intent);
                break;
            }
            case R.id.shareBtn: {
                CommonUtils.shareToSocial(getActivity(),"学校安全管理平台推出客户端啦！你也快来体验一下吧...","http://platform.example/aqyh/download/index.html","",0);
                break;
            }
            case R.id.laytSetting: {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                intent.putExtra("userid", user.userid);
                startActivity(intent);
                break;
            }

        }
        if (MainActivity.instance != null) {
            MainActivity.instance.toggleDrawer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.drawer_menu_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("MainDrawerMenuFragment", "onResume");
        //显示左侧侧滑栏的版本更新标志
        if (AppPrefs.getBoolean2(getActivity(), "update_marker", false)) {
            unreadBadge.setVisibility(View.VISIBLE);
        } else {
            unreadBadge.setVisibility(View.INVISIBLE);
        }
        //从UserPrefs获取user对象
        user = UserPrefs.getUser(getActivity());
        //把user的头像显示出来
        Glide.with(getActivity()).load("http://platform.example" + user.faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate()
                .placeholder(R.drawable.avatar_default_circle)
                .into(avatar);
        //显示积分
        integral.setText("积分：" + user.integral);
        //显示真实姓名
        realName.setText(user.name);
    }
}
