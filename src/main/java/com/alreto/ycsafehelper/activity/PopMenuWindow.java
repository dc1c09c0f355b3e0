/*
 * Shows a list of menu entries in a full-screen, transparent, focusable popup and reports which
 * entry the user taps. The constructor inflates the popup layout, binds the given list to an inner
 * adapter and installs a touch listener that closes the popup when a finished touch lands outside
 * the visible menu box. The adapter keeps the caller's list object itself, so a caller that edits
 * that list must then call refreshData to redraw the rows. Row taps go to whatever listener was
 * last passed to setOnImageClickListener; with none set they are ignored.
 */
package com.alreto.ycsafehelper.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.domain.PopMenu;

import java.util.List;

public class PopMenuWindow extends PopupWindow {

    public ListView listView;

    private View contentView;

    MenuAdapter adapter;

    public PopMenuWindow(Activity context, List<PopMenu> menus) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.pop_menu, null);
        listView = (ListView) contentView.findViewById(R.id.listView);

        adapter = new MenuAdapter(context, menus);
        listView.setAdapter(adapter);

        // 设置弹出窗体的View
        this.setContentView(contentView);
        // 设置弹出窗体的高
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的宽
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体可点击
        this.setFocusable(true);
        // 设置弹出窗体的软键盘模式
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // 实例化一个ColorDrawable颜色为透明
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        // 设置弹出窗体的背景
        this.setBackgroundDrawable(dw);
        // contentView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
        contentView.setOnTouchListener(new View.OnTouchListener() {

            // Reads the menu box bounds again on every event, so a layout change between taps is
            // picked up. Only ACTION_UP can dismiss, and only for a point strictly outside an
            // edge: with the box spanning x 100 to 400, a lift at x 50 closes the popup while one
            // at x 100 does not.
            public boolean onTouch(View v, MotionEvent event) {

                int left = contentView.findViewById(R.id.pop_layout)
                        .getLeft();
                int right = contentView.findViewById(R.id.pop_layout)
                        .getRight();
                int top = contentView.findViewById(R.id.pop_layout)
                        .getTop();
                int buttom = contentView.findViewById(R.id.pop_layout)
                        .getBottom();

                int x = (int) event.getX();
                int y = (int) event.getY();

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (x < left || x > right || y < top || y > buttom) {
                        dismiss();
                    }
                }
                // Every event is reported as consumed, whether or not it dismissed the popup.
                return true;
            }
        });
    }

    /**
     * Redraws the rows after the caller has changed the list it passed in, since the adapter reads
     * that same list on each pass.
     */
    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    static class MenuItemHolder {
        TextView titleView;
        ImageView iconView;
    }

    class MenuAdapter extends BaseAdapter {
        Context context;
        List<PopMenu> menus;

        public MenuAdapter(Context context, List<PopMenu> menus) {
            this.context = context;
            this.menus = menus;
        }

        public PopMenu getMenu(int position) {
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
            // Uses the position itself as the id, so an id stays tied to an entry only while the
            // list order is unchanged.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            MenuItemHolder holder;
            // A null convertView means no recycled row is available, so a new row is inflated and
            // its holder stored as the tag; otherwise the holder from the earlier inflation is
            // reused.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_pop_menu, null);
                holder = new MenuItemHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.iconView = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (MenuItemHolder) convertView.getTag();
            }
            final PopMenu menu = menus.get(position);
            holder.titleView.setText(menu.title);
            // An icon id of 0 means no icon. The image is hidden with GONE so it takes no space,
            // and a recycled row that showed an icon before is hidden again.
            if (menu.imgUrlId != 0) {
                holder.iconView.setImageResource(menu.imgUrlId);
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            // The click listener is replaced on each bind so a recycled row reports its current
            // entry and position, not those of the row it held before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(menu, position);
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Receives row taps; despite its name it fires for a tap anywhere on the row.
     */
    OnImageClickListener listener;

    public void setOnImageClickListener(OnImageClickListener listener) {
        this.listener = listener;
    }

    public interface OnImageClickListener {
        void onImageClick(PopMenu menu, int position);
    }
}
