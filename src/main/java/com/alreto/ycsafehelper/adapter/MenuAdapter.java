/*
 * Fills each row of a menu list from a CustomMenu entry and routes a row tap to the screen that
 * entry stands for. Rows use the item_main_work layout, and a recycled row is reused through a
 * ViewHolder kept in the view's tag. getView first sets the title and icon. It then switches on
 * the entry's tag to decide which secondary views show. Last, it installs a click listener that
 * switches on the same tag again to build and start an Intent. That Intent always carries the menu
 * title under "titleName", except for the scan entry.
 */
package com.alreto.ycsafehelper.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.AlarmAddActivity;
import com.alreto.ycsafehelper.activity.CountRiskActivity;
import com.alreto.ycsafehelper.activity.MainActivity;
import com.alreto.ycsafehelper.activity.MipcaActivityCapture;
import com.alreto.ycsafehelper.activity.RectifyNoticeActivity;
import com.alreto.ycsafehelper.activity.RiskAddActivity;
import com.alreto.ycsafehelper.activity.RiskCluesListActivity;
import com.alreto.ycsafehelper.activity.RiskListActivity;
import com.alreto.ycsafehelper.activity.VedioListActivity;
import com.alreto.ycsafehelper.activity.WebView1;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.CustomMenu;
import com.alreto.ycsafehelper.util.Navigator;

import java.util.List;

/**
 * 菜单适配器
 */
public class MenuAdapter extends BaseAdapter {
    /**
     * Used to inflate rows, read the stored user, build intents, start activities and show the
     * purchase dialog.
     */
    Context context;
    /**
     * Backs every position. getCount reports its size, so the list view only asks for positions 0
     * to size-1.
     */
    List<CustomMenu> menus;
    public MenuAdapter(Context context, List<CustomMenu> menus) {
        this.context = context;
        this.menus = menus;
    }

    /**
     * List.get throws IndexOutOfBoundsException for a position outside the list.
     */
    public CustomMenu getMenu(int position){
        return menus.get(position);
    }

    @Override
    public int getCount() {
        return menus.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenu(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so an id follows the slot and not the entry when
        // the list changes.
        return position;
    }

     /**
      * Holds the row's child views after one lookup, so a recycled row skips findViewById.
      */
     static class ViewHolder{
        TextView titleText;
        TextView contentText;
        ImageView iconImage;
        ImageView reportIcon;
        public TextView unreadText;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A row is inflated only when the list view offers no recycled view to reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_main_work,
                    null);
            holder = new ViewHolder();
            holder.titleText = (TextView)convertView.findViewById(R.id.titleText);
            holder.contentText = (TextView)convertView.findViewById(R.id.contentText);
            holder.iconImage = (ImageView)convertView.findViewById(R.id.img);
            holder.reportIcon = (ImageView)convertView.findViewById(R.id.isReportImg);
            holder.unreadText = (TextView) convertView.findViewById(R.id.unread_deal_number);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was stored in its tag when it was
            // first inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        final CustomMenu menu = menus.get(position);
        holder.titleText.setText(menu.title);
        // Any exception from setting the icon is printed, and the rest of the row is still bound.
        try{
            holder.iconImage.setImageResource(menu.imgId);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Tags 1 and default leave reportIcon as it was; the unread badge is hidden here and only
        // tag 2 shows it.
        holder.unreadText.setVisibility(View.GONE);
        // Rows are recycled, so a case that leaves a view untouched keeps whatever the previous
        // entry set on it. The default case touches neither contentText nor reportIcon.
        switch (menu.tag){
            case 0:
                holder.contentText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);

                break;
            case 1:
                holder.contentText.setVisibility(View.GONE);
                break;
            case 2:
                if(UserPrefs.getUser(context).roleid == 5){
                }
                // The badge shows only when unDealCount is above zero. A count of 0 or less hides
                // it.
                if(menu.unDealCount > 0){
                    holder.unreadText.setVisibility(View.VISIBLE);
                }
                else {
                    holder.unreadText.setVisibility(View.GONE);
                }
                holder.contentText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 3:
                holder.contentText.setVisibility(View.VISIBLE);
                // For example, count 5 gives "本月已录入5条".
                holder.contentText.setText("本月已录入"+menu.count+"条");
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 4:
                holder.contentText.setVisibility(View.VISIBLE);
                // The count is wrapped in a font tag and rendered through Html.fromHtml. With
                // count 3 the text reads "本月有3条未销号", with the 3 styled red.
                holder.contentText.setText(Html.fromHtml("本月有<font size='28px' color='#e83e3e'>"
                        +menu.count+"</font>条未销号"));
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 5:
                holder.contentText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 6:
                holder.contentText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 7:
                holder.contentText.setVisibility(View.VISIBLE);
                // Tag 7 shows the entry's own context string as the second line.
                holder.contentText.setText(menu.context);
                holder.reportIcon.setVisibility(View.GONE);
                break;
            case 8:
                holder.contentText.setVisibility(View.GONE);
                holder.reportIcon.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        // A new listener is set on every bind and replaces the one left by the row's previous
        // entry. It captures the final menu, so a tap acts on the entry bound last.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The title extra goes in before the tag is checked, so every screen started
                // through this intent gets the row title.
                intent.putExtra("titleName",menu.title);
                // Tags 2 and 4 both open RiskListActivity. Tag 0 and any tag not listed start
                // nothing.
                switch (menu.tag) {
                    case 1:
                        intent.setClass(context, RiskCluesListActivity.class);
                        context.startActivity(intent);
                        break;
                    case 2:
                        intent.setClass(context, RiskListActivity.class);
                        context.startActivity(intent);
                        break;
                    case 3:
                        intent.setClass(context, RiskAddActivity.class);
                        context.startActivity(intent);
                        break;
                    case 4:
                        intent.setClass(context, RiskListActivity.class);
                        context.startActivity(intent);
                        break;
                    case 5:
                        intent.setClass(context, RectifyNoticeActivity.class);
                        context.startActivity(intent);
                        break;
                    case 6:
                        intent.setClass(context, CountRiskActivity.class);
                        context.startActivity(intent);
                        break;
                    case 7:
                        // Only a user whose hasUKey equals "1" can open the scanner. Calling
                        // equals on the literal gives false, not an exception, when hasUKey is
                        // null.
                        if("1".equals(UserPrefs.getUser(context).hasUKey)){
                            // A separate intent is used so the scanner gets its own title instead
                            // of the menu title.
                            Intent scanIntent = new Intent();
                            scanIntent.setClass(context, MipcaActivityCapture.class);
                            scanIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            scanIntent.putExtra("titleName", "二维码扫描");
                            // The scanner is started from MainActivity.instance with request code
                            // 1, so its result goes to that activity. When instance is null, the
                            // tap does nothing.
                            if(MainActivity.instance != null){
                                MainActivity.instance.startActivityForResult(scanIntent, 1);
                            }
                        }else{
                            // Without the key, a dialog offers a purchase link through
                            // Navigator.openGoodShopping. The cancel button has no listener and
                            // only closes the dialog.
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.prompt)
                                    .setMessage("U盾授权用户可扫描设备！")
                                    .setPositiveButton("去购买U盾", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Navigator.openGoodShopping(context);
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        }
                        break;
                    case 8:
                        // WebView1 opens with toNext as its "url" extra only when toNext is
                        // neither null nor empty. Otherwise the tap does nothing.
                        if(!TextUtils.isEmpty(menu.toNext)){
                            intent.setClass(context, WebView1.class);
                            intent.putExtra("url", menu.toNext);
                            context.startActivity(intent);
                        }
                        break;
                    case 9:
                        // Tags 9 and 10 have no display case above, so their rows fall to the
                        // display default.
                        intent.setClass(context, AlarmAddActivity.class);
                        context.startActivity(intent);
                        break;
                    case 10:
                        intent.setClass(context, VedioListActivity.class);
                        context.startActivity(intent);
                        break;
                }
            }
        });
        return convertView;
    }

}
