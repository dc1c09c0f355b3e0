package com.alreto.ycsafehelper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.chatuidemo.domain.StrangerUser;
import com.easemob.chatuidemo.ui.ConversationListFragment;
import com.easemob.easeui.domain.EaseUser;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.JoinGroupActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.MipcaActivityCapture;
import com.alreto.ycsafehelper.activity.NewGroupActivity;
import com.alreto.ycsafehelper.activity.PopMenuWindow;
import com.alreto.ycsafehelper.adapter.MainPagerAdapter;
import com.alreto.ycsafehelper.base.BaseApplication;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.PopMenu;
import com.alreto.ycsafehelper.util.CircleTransformation;
import com.alreto.ycsafehelper.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MsgManagerFragment extends BaseFragment implements OnClickListener{
    private ArrayList<Fragment> fragments;
    ImageButton rightButton;
    PopMenuWindow popMenu;
    private ViewPager viewPager;

    ImageView logoImage;

    private int currentIndex=0;
    private int navIndex=0;

    private GroupFragment groupFragment;
    public  ConversationListFragment conversationFragment;
    public static MsgManagerFragment instance=null;
    private RadioButton[] navButtons;

    TextView unreadLeft;
    TextView unreadRight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_msg_manager, container,false);
    }



    private void initView(View root) {

        rightButton=(ImageButton)root.findViewById(R.id.titleRightBtn);
        logoImage = (ImageView)root.findViewById(R.id.mainLogoImg);
        logoImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.instance!=null){
                    MainActivity.instance.toggleDrawer();
                }


            }
        });

        Glide.with(getActivity()).load("http://server.example"+ UserPrefs.getUser(getActivity()).faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate().placeholder(R.drawable.avatar_default_circle).into(logoImage);

        List<PopMenu> menuList = new ArrayList<PopMenu>();
        new PopMenu();
        PopMenu menu = new PopMenu();
        menu.imgUrlId=R.drawable.class_group_join_class;
        menu.title= getString(R.string.group_join_sh1);
        menu.tag=0;
        menuList.add(menu);
        menu = new PopMenu();
        menu.imgUrlId=R.drawable.class_group_add_class;
        menu.title= getString(R.string.group_new_sh1);
        menu.tag=1;
        menuList.add(menu);
        menu = new PopMenu();
        menu.imgUrlId=R.drawable.class_group_join_class;
        menu.title= getString(R.string.group_scan_sh1);
        menu.tag=2;
        menuList.add(menu);
        popMenu=new PopMenuWindow(getActivity(), menuList);
        popMenu.setOnImageClickListener(new PopMenuWindow.OnImageClickListener() {
            @Override
            public void onImageClick(PopMenu item, int position) {
                switch (item.tag){
                    case 0:
                        Intent intent = new Intent(getActivity(), JoinGroupActivity.class);
                        intent.putExtra("titleName", getString(R.string.group_join_sh1));
                        startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(getActivity(), NewGroupActivity.class);
                        intent.putExtra("titleName", getString(R.string.group_new_sh1));
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent();
                        intent.setClass(getActivity(), MipcaActivityCapture.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("titleName", "二维码扫描");
                        getActivity().startActivityForResult(intent, 1);
                        break;
                    default:
                        break;
                }
                popMenu.dismiss();
            }
        });
        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popMenu.showAsDropDown(root.findViewById(R.id.conTitle));
            }
        });

        unreadLeft = (TextView)root.findViewById(R.id.unread_left);
        unreadRight = (TextView)root.findViewById(R.id.unread_right);

        navButtons = new RadioButton[2];
        navButtons[0] = (RadioButton) root.findViewById(R.id.navLeft);
        navButtons[1] = (RadioButton) root.findViewById(R.id.navRight);

        navButtons[0].setOnClickListener(this);
        navButtons[1].setOnClickListener(this);

        viewPager=(ViewPager)root.findViewById(R.id.mViewPager);
        viewPager.setOffscreenPageLimit(2);
        fragments = new ArrayList<>();

        conversationFragment = new ConversationListFragment();
        groupFragment = new GroupFragment();

        fragments.add(groupFragment);
        fragments.add(conversationFragment);

        viewPager.setAdapter(new MainPagerAdapter(getChildFragmentManager(), fragments));
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setCurrentItem(currentIndex);

        navButtons[currentIndex].setSelected(true);

    }

    public void setUnreadMineCount(int count){
        if (isAdded()){
            if (count>0){
                getView().findViewById(R.id.unread_mine_number).setVisibility(View.VISIBLE);
            }else{
                getView().findViewById(R.id.unread_mine_number).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setUnreadLeftVisible(boolean isVisible){
        if (unreadLeft!=null){
            unreadLeft.setVisibility(isVisible ? View.VISIBLE:View.INVISIBLE);
        }
    }

    public void setUnreadRightVisible(boolean isVisible){
        if (unreadRight!=null){
            unreadRight.setVisibility(isVisible ? View.VISIBLE:View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navLeft) {
            navIndex = 0;
        } else if (v.getId() == R.id.navRight) {
            navIndex = 1;
        }

        if (currentIndex!=navIndex){
            viewPager.setCurrentItem(navIndex);
        }

        currentIndex=navIndex;

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position,
                                   float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (currentIndex!=position) {
                navButtons[currentIndex].setChecked(false);
            }
            navButtons[position].setChecked(true);
            currentIndex = position;

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance=this;

        EaseUser complaintUser = null;
        try {
            complaintUser = DemoHelper.getInstance().getUserInfoOne("xyt_service1");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (complaintUser==null) {
            StrangerUser strangerUser = new StrangerUser("xyt_service1");
            strangerUser.setNick(BaseApplication.getInstance().getString(R.string.service_chat));

            DemoHelper.getInstance().saveStranger(strangerUser);
        }

        initView(getView());
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_conversation) {    // 删除聊天
            return super.onContextItemSelected(item);
        } else if (item.getItemId() == R.id.delete_contact) {    // 删除联系人
            if (MainActivity.instance!=null){
                return MainActivity.instance.conManagerFragment.onContextItemSelected(item);
            }else{
                return false;
            }
        } else {
            if(groupFragment != null) {
                return groupFragment.onContextItemSelected(item);
            }else{
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info("MsgManagerFragment", "onResume");
        Glide.with(getActivity()).load("http://server.example"+ UserPrefs.getUser(getActivity()).faceImagePath)
                .transform(new BitmapTransformation[]{new CircleTransformation(getActivity())})
                .dontAnimate().placeholder(R.drawable.avatar_default_circle).into(logoImage);
    }


}
