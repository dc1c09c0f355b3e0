/*
 * Receives push SDK broadcasts: action 10001 carries a pass-through payload, which is
 * acknowledged, appended to the static log and parsed by dealMsg; action 10002 carries the client
 * id, which is passed on locally with the com.alreto.safe_helper_savepush action. dealMsg reads
 * title, content, createTime and type from the JSON payload and picks a branch by type. Branches
 * record notice counts through MsgNoticeDaoProvider, update the saved User, refresh or restart
 * screens that are open, and choose an Intent for the notification. Unless a branch returns early,
 * it ends with a notification and a local com.alreto.safe_helper_repush broadcast that carries the
 * PushNotify.
 */
package com.alreto.ycsafehelper.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.EMChatManager;
import com.easemob.chatuidemo.db.InviteMessgeDao;
import com.easemob.chatuidemo.ui.ChatActivity;
import com.igexin.sdk.PushManager;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.DutyFragmentManager;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.GroupsNoticeActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.SysNoticeActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.data.ObjectPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.PushNotify;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.util.NoticeDialog;
import com.alreto.ycsafehelper.util.NotificationHelper;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.fragment.GroupFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles push payloads according to their "type" field.
 */
public class PushDemoReceiver extends BroadcastReceiver {
    /**
     * Shared by all instances; every payload is appended with a trailing newline and nothing here
     * ever clears it.
     */
    public static StringBuilder log = new StringBuilder();

    /**
     * Synchronized on this receiver instance. Type 6 and type 3 with a state other than 2 return
     * before the notification and the final broadcast; a JSONException at any point skips the rest
     * of the branch but still shows a notification and sends the final broadcast.
     */
    private synchronized void dealMsg(Context context, String data) {
        // This Intent is reused: for type 4 with groupState 4 to 9 it is broadcast inside the
        // branch and then again at the end with the same action and extra.
        Intent pushNotify = new Intent();
        PushNotify notify = new PushNotify();
        try {
            JSONObject json = new JSONObject(data);
            Log.d("", "=======dealMsg data=" + data);
            Log.d("", "=======dealMsg=" + json.toString());
            notify.title = json.getString("title");
            notify.content = json.getString("content");
            notify.createTime = json.getString("createTime");
            notify.type = json.getString("type");
            // Stays null for branches that set no target, such as type 5, type 3 with state 2,
            // unknown types, and type 4 with a groupState other than 8; the notification is then
            // shown with a null intent.
            Intent intent = null;
            // groupState 1 records a groups notice and makes the notification open
            // GroupsNoticeActivity; any other value only refreshes the group list if GroupFragment
            // is alive, and the notification gets no target.
            if ("9".equals(notify.type)) {//分组公告
                int isAddNotice = json.getInt("groupState");
                if(isAddNotice==1){//分组公告
                    MsgNoticeDaoProvider.getDao(context).addGroupsNotice(notify.createTime);
                    intent = new Intent(context, GroupsNoticeActivity.class);
                    intent.putExtra("titleName",context.getString(R.string.groups_notice_title));
                }else{
                    if(GroupFragment.instance!=null){
                        GroupFragment.instance.onRefresh();
                    }
                }
            } else if ("8".equals(notify.type)) {//系统信息
                intent = new Intent(context, MainActivity.class);
                // The whole raw payload is stored under NOTICE_SYS_MAIN; the dialog is shown only
                // when MainActivity is alive and not finishing.
                ObjectPrefs.putString(context,"NOTICE_SYS_MAIN",data);
                // ---> 弹出系统公告
                if(MainActivity.instance!=null&&!MainActivity.instance.isFinishing()){
                    NoticeDialog.getInstance().showSystemNotice(MainActivity.instance);
                }
            } else if ("7".equals(notify.type)) {//报警信息
                MsgNoticeDaoProvider.getDao(context).addAlarmsNotice(notify.createTime);
                intent = new Intent(context, WebView1.class);
                intent.putExtra("titleName", "报警信息");
                // The saved user's id is appended as the userId query parameter of the alarm
                // notice page.
                intent.putExtra("url","https://portal.example/oka_center/alarmNoticeApi/listNoticePage" +
                        "?userId=" + UserPrefs.getUser(context).userid);
            } else if ("1".equals(notify.type)) {//系统通知
                intent = new Intent(context, SysNoticeActivity.class);
                intent.putExtra("titleName", "系统通知");
                MsgNoticeDaoProvider.getDao(context).addSysNotice(notify.createTime);
                // Types 1, 10, 5, 6 and 2 require number, receiveUserId and id; if one is missing
                // getString throws, so here the system notice count has already been added but the
                // notification falls back to the catch path.
                notify.number = json.getString("number");
                notify.receiveUserId = json.getString("receiveUserId");
                notify.id = json.getString("id");
            } else if("10".equals(notify.type)){
                intent = new Intent(context, MainActivity.class);
                // The notification opens MainActivity with currentIndex 1 and also records a
                // system notice.
                intent.putExtra("currentIndex",1);
                MsgNoticeDaoProvider.getDao(context).addSysNotice(notify.createTime);
                notify.number = json.getString("number");
                notify.receiveUserId = json.getString("receiveUserId");
                notify.id = json.getString("id");
            }else if ("5".equals(notify.type)) {
                MsgNoticeDaoProvider.getDao(context).addDutyNotice(notify.createTime);

                notify.number = json.getString("number");
                notify.receiveUserId = json.getString("receiveUserId");
                notify.id = json.getString("id");
                // The duty screen is restarted only if one is already open and not finishing.
                // NEW_TASK is needed to start an activity from a receiver's context, and CLEAR_TOP
                // removes any activities above the existing instance.
                if (DutyFragmentManager.activityInstance != null&&!DutyFragmentManager.activityInstance.isFinishing()) {
                    Intent intent2 = new Intent(context, DutyFragmentManager.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent2.putExtra("what", 1);
                    context.startActivity(intent2);
                }
            } else if ("6".equals(notify.type)) {//积分变化
                notify.number = json.getString("number");
                notify.receiveUserId = json.getString("receiveUserId");
                notify.id = json.getString("id");
                // The integral is saved only when number is non-empty; either way the method
                // returns, so no notification or repush broadcast follows.
                if (!TextUtils.isEmpty(notify.number)) {
                    User user = UserPrefs.getUser(context);
                    user.integral = notify.number;
                    UserPrefs.saveUser(context,user);
                }
                return;
            } else if ("2".equals(notify.type)) {
                notify.number = json.getString("number");
                notify.receiveUserId = json.getString("receiveUserId");
                notify.id = json.getString("id");
                // Unlike the other counters, the group notice is recorded together with the group
                // id from the payload.
                MsgNoticeDaoProvider.getDao(context).addGroupNotice(context, notify.createTime, notify.id);
                intent = new Intent(context, GroupDetailManagerActivity.class);
                intent.putExtra("groupId", notify.id);
            } else if ("3".equals(notify.type)) {
                // State 2 falls through to a notification with no target. Any other state records
                // a system notice, saves the new roleid, asks the main screen to refresh and show
                // a dialog with the content, and returns without a notification.
                int state = json.getInt("state");
                if (state == 2) {
                    // state 2 only gets the notification below
                } else {
                    MsgNoticeDaoProvider.getDao(context).addSysNotice(notify.createTime);
                    User user = UserPrefs.getUser(context);
                    user.roleid = json.getInt("roleid");
                    UserPrefs.saveUser(context,user);

                    pushNotify.setAction("com.alreto.main_refresh");
                    pushNotify.putExtra("showDialog",1);
                    pushNotify.putExtra("msg",notify.content);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotify);
                    return;
                }
            } else if ("4".equals(notify.type)) {
                MsgNoticeDaoProvider.getDao(context).addSysNotice(notify.createTime);
                Group group = new Group();
                group.id = json.getString("groupId");
                group.groupName = json.getString("groupName");
                int groupState = json.getInt("groupState");
                // States 4 to 9 repush first and then act by state: 8 records a groups notice, 6
                // clears the group chat, and 4 to 7 pass a flag to an open detail screen. Any
                // other state only refreshes the list and restarts the open detail screen with
                // what 3.
                if (groupState == 4 || groupState == 5|| groupState == 6|| groupState == 7|| groupState == 8|| groupState == 9) {
                    pushNotify.setAction("com.alreto.safe_helper_repush");
                    pushNotify.putExtra("PushNotify", notify);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotify);
                    // eaGroupId is read only for these states, so a payload in this range without
                    // it goes to the catch path after the repush has already been sent.
                    group.eaGroupId = json.getString("eaGroupId");
                    if(groupState == 8){
                        MsgNoticeDaoProvider.getDao(context).addGroupsNotice(notify.createTime);
                        intent = new Intent(context, GroupsNoticeActivity.class);
                        intent.putExtra("titleName",context.getString(R.string.groups_notice_title));
                    }

                    if(groupState == 6){
                        // State 6 deletes the Easemob conversation and invite messages for the
                        // group, then restarts ChatActivity with what 1 if it is open on that same
                        // group.
                        EMChatManager.getInstance().deleteConversation(group.eaGroupId, true, true);
                        InviteMessgeDao dao = new InviteMessgeDao(context);
                        dao.deleteMessage(group.eaGroupId);

                        if (ChatActivity.activityInstance != null && !ChatActivity.activityInstance.isFinishing()) {
                            if (group.eaGroupId.equals(ChatActivity.activityInstance.toChatUsername)) {
                                Intent intent2 = new Intent(context, ChatActivity.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent2.putExtra("what", 1);
                                context.startActivity(intent2);
                            }
                        }
                    }

                    if (GroupDetailManagerActivity.instance != null && !GroupDetailManagerActivity.instance.isFinishing()) {
                        // Any exception from the id comparison, such as a null group on the open
                        // screen, is caught and printed, so the notification below is still shown.
                        try {
                            if (group.id.equals(GroupDetailManagerActivity.instance.group.id)) {
                                Intent groupIntent = new Intent(context, GroupDetailManagerActivity.class);
                                groupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                groupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                groupIntent.putExtra("what", 1);
                                // States 8 and 9 restart the screen with no extra flag; 4 and 5
                                // set isAddNotice to false and true, 6 and 7 set isCanChat to
                                // false and true.
                                switch (groupState){
                                    case 4:
                                        groupIntent.putExtra("isAddNotice", false);
                                        break;
                                    case 5:
                                        groupIntent.putExtra("isAddNotice", true);
                                        break;
                                    case 6:
                                        groupIntent.putExtra("isCanChat", false);
                                        break;
                                    case 7:
                                        groupIntent.putExtra("isCanChat", true);
                                        break;
                                }
                                context.startActivity(groupIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Unlike the try block above, this comparison is not guarded, so an exception
                    // here goes straight to the outer handlers.
                    if (GroupFragment.instance != null) {
                        GroupFragment.instance.onRefresh();
                    }

                    if (GroupDetailManagerActivity.instance != null && !GroupDetailManagerActivity.instance.isFinishing()) {
                        if (group.id.equals(GroupDetailManagerActivity.instance.group.id)) {
                            Intent intent2 = new Intent(context, GroupDetailManagerActivity.class);
                            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent2.putExtra("what", 3);
                            context.startActivity(intent2);
                        }
                    }
                }
            }
            // Reached by every branch that does not return, with the chosen intent or null.
            NotificationHelper.showIntentNotification(context, intent, notify.title, notify.content);
        } catch (JSONException e) {
            e.printStackTrace();
            // After a parse failure, any fields read before the failing key are used and the rest
            // stay as PushNotify left them.
            NotificationHelper.showIntentNotification(context, null, notify.title, notify.content);
        }

        // Sent after both success and parse failure, so listeners get the PushNotify even when its
        // fields are incomplete.
        pushNotify.setAction("com.alreto.safe_helper_repush");
        pushNotify.putExtra("PushNotify", notify);
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotify);
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Logger.info("PushDemoReceiver","onReceive() intent=" + intent);
        // The SDK puts its event code in the action extra; codes other than 10001 and 10002 are
        // ignored.
        Logger.info("PushDemoReceiver","onReceive() action=" + bundle.getInt("action"));
        Intent clientIdIntent = new Intent();
        switch (bundle.getInt("action")) {
            case 10001://接收透传信息
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                Logger.info("PushDemoReceiver","第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // The bytes are decoded with the platform's default charset, which is UTF-8 on
                    // Android.
                    String data = new String(payload);
                    Logger.info("PushDemoReceiver","receiver payload : " + data);
                    log.append(data);
                    log.append("\n");
                    dealMsg(context, data);
                }
                break;
            case 10002://得到clientID
                String cid = bundle.getString("clientid");
                Logger.info("PushDemoReceiver","ClientID:" + cid);
                // The client id is only passed on in a local broadcast; it is not saved here.
                clientIdIntent.setAction("com.alreto.safe_helper_savepush");
                clientIdIntent.putExtra("clientId", cid);
                LocalBroadcastManager.getInstance(context).sendBroadcast(clientIdIntent);
                break;
            default:
                break;
        }
    }
}
