/*
 * A ListView with a pull-down header and a pull-up footer, both built in code. onTouchEvent
 * divides finger movement by OFFSET_RATIO and uses it to grow the header container's height or the
 * footer's bottom margin. On release it starts a refresh or a load when the stretch passed its
 * threshold, then a shared Scroller animates the stretch back, stepped from computeScroll, with
 * scrollBack telling which one it drives. The list listens to its own scrolling to learn the item
 * count. pullRefreshing and pullLoading stay set until stopRefresh or stopLoadMore is called.
 */
package com.alreto.ycsafehelper.widget.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载更多的ListView。
 * 顶部的刷新头和底部的加载更多条目在代码中创建：下拉超过刷新头高度后松开调用
 * {@link XListViewListener#onRefresh()}；开启上拉加载后，在底部上拉一段距离松开或点击底部条目调用
 * {@link XListViewListener#onLoadMore()}。加载结束后由调用方调用 stopRefresh()/stopLoadMore() 复位。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * States only choose hint text, and the header and the footer use the same three values.
     */
    private static final int STATE_NORMAL = 0; // 普通状态
    private static final int STATE_READY = 1; // 松开即可刷新/加载
    private static final int STATE_LOADING = 2; // 正在刷新/加载

    /**
     * Tells computeScroll whether the shared Scroller's current value is the header height or the
     * footer margin.
     */
    private static final int SCROLLBACK_HEADER = 0;
    private static final int SCROLLBACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400; // 回弹动画时长
    /**
     * A 90 px drag of the finger stretches the header or the footer by 50 px.
     */
    private static final float OFFSET_RATIO = 1.8f; // 手指移动距离与拉伸距离之比

    /**
     * -1 marks that no gesture is being tracked, so the next event becomes the starting point
     * instead of a stale y.
     */
    private float lastY = -1;
    private Scroller scroller;
    private int scrollBack;
    private XListViewListener listViewListener;
    /**
     * Kept current by onScroll and compared with the last visible position to tell that the final
     * row is on screen.
     */
    private int totalItemCount;

    // 刷新头：headerView 包着高度可变的 headerContainer，headerContent 固定高度并贴底显示
    private LinearLayout headerView;
    private LinearLayout headerContainer;
    private LinearLayout headerContent;
    private TextView headerHintView;
    private TextView headerTimeView;
    /**
     * Both the content's fixed height and the stretch past which a release starts a refresh; 60dp.
     */
    private int headerHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    // 加载更多：上拉时增大 footerContent 的底边距
    private LinearLayout footerView;
    private LinearLayout footerContent;
    private TextView footerHintView;
    /**
     * Footer margin past which a release starts a load; 50dp.
     */
    private int pullLoadDelta;
    private boolean enablePullLoad;
    private boolean pullLoading;
    /**
     * Keeps a second setAdapter call from adding the footer again.
     */
    private boolean footerAdded = false;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    private void initWithContext(Context context) {
        // The list is its own scroll listener so that totalItemCount stays current; a later
        // setOnScrollListener call from outside replaces this registration and totalItemCount
        // stops updating.
        scroller = new Scroller(context, new DecelerateInterpolator());
        super.setOnScrollListener(this);
        headerHeight = dp(60);
        pullLoadDelta = dp(50);

        // 刷新头
        headerHintView = new TextView(context);
        headerHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerHintView.setTextColor(0xff666666);
        headerTimeView = new TextView(context);
        headerTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerTimeView.setTextColor(0xff999999);
        headerTimeView.setVisibility(View.GONE);

        headerContent = new LinearLayout(context);
        headerContent.setOrientation(LinearLayout.VERTICAL);
        headerContent.setGravity(Gravity.CENTER);
        headerContent.addView(headerHintView);
        headerContent.addView(headerTimeView);

        // Gravity BOTTOM keeps the fixed-height content pinned to the container's lower edge, so
        // as the container grows from 0 the hint comes into view from below.
        headerContainer = new LinearLayout(context);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.setGravity(Gravity.BOTTOM);
        headerContainer.addView(headerContent,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

        headerView = new LinearLayout(context);
        // Height 0 is the closed header; setHeaderVisibleHeight later changes this same params
        // object.
        headerView.addView(headerContainer,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setHeaderState(STATE_NORMAL);
        // Added as not selectable and with no data object, so the header does not act as a list
        // item.
        addHeaderView(headerView, null, false);

        // 加载更多
        footerHintView = new TextView(context);
        footerHintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        footerHintView.setTextColor(0xff666666);
        footerHintView.setGravity(Gravity.CENTER);
        footerHintView.setPadding(0, dp(12), 0, dp(12));

        footerContent = new LinearLayout(context);
        footerContent.setGravity(Gravity.CENTER);
        footerContent.addView(footerHintView);

        // footerView wraps footerContent, so hiding the content collapses the footer while the
        // footer stays attached to the list.
        footerView = new LinearLayout(context);
        footerView.addView(footerContent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        footerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setFooterState(STATE_NORMAL);
        // 默认关闭上拉加载，由调用方 setPullLoadEnable(true) 打开
        footerContent.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // 加载更多条目最后添加，保证它在调用方添加的所有 footer 之后
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView, null, false);
        }
        super.setAdapter(adapter);
    }

    /**
     * 开启或关闭下拉刷新
     */
    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // INVISIBLE rather than GONE keeps the content's space in the container and only hides its
        // text.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 开启或关闭上拉加载更多；关闭时隐藏底部条目
     */
    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            // Enabling clears any load still marked as running, so a new load can start.
            pullLoading = false;
            footerContent.setVisibility(View.VISIBLE);
            setFooterState(STATE_NORMAL);
            // Tapping the footer starts a load just as a pull does; startLoadMore ignores it while
            // a load runs.
            footerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            footerContent.setVisibility(View.GONE);
            footerView.setOnClickListener(null);
        }
    }

    /**
     * 结束刷新，刷新头收起
     */
    public void stopRefresh() {
        // Only a running refresh has a header held open to close; the hint text is reset in every
        // case.
        if (pullRefreshing) {
            pullRefreshing = false;
            resetHeaderHeight();
        }
        setHeaderState(STATE_NORMAL);
    }

    /**
     * 结束加载更多
     */
    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            setFooterState(STATE_NORMAL);
        }
    }

    /**
     * 设置刷新头上显示的最近刷新时间
     */
    public void setRefreshTime(String time) {
        // The time line stays hidden until the first call and is shown after a fixed label.
        headerTimeView.setText("最近更新：" + time);
        headerTimeView.setVisibility(View.VISIBLE);
    }

    public void setXListViewListener(XListViewListener l) {
        listViewListener = l;
    }

    private void setHeaderState(int state) {
        switch (state) {
            case STATE_READY:
                headerHintView.setText("松开刷新数据");
                break;
            case STATE_LOADING:
                headerHintView.setText("正在加载...");
                break;
            default:
                headerHintView.setText("下拉刷新");
                break;
        }
    }

    private void setFooterState(int state) {
        switch (state) {
            case STATE_READY:
                footerHintView.setText("松开载入更多");
                break;
            case STATE_LOADING:
                footerHintView.setText("正在加载...");
                break;
            default:
                footerHintView.setText("查看更多");
                break;
        }
    }

    private int getHeaderVisibleHeight() {
        // The container's params height is the stretch itself, so it is read from there rather
        // than measured.
        return headerContainer.getLayoutParams().height;
    }

    private void setHeaderVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
        // Floored at 0, so pushing up past closed never gives a negative height.
        lp.height = Math.max(height, 0);
        headerContainer.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
        // Crossing headerHeight flips the hint between the pull and the release text; while a
        // refresh runs, the loading text stays.
        if (!pullRefreshing) {
            setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
        }
        setSelection(0); // 拉伸时保持在顶部
    }

    /**
     * 收起刷新头：正在刷新时停在刷新头高度，否则完全收起
     */
    private void resetHeaderHeight() {
        int height = getHeaderVisibleHeight();
        // There is nothing to animate when the header is closed, or during a refresh with the
        // header at or below its full height; a partly open header then stays until stopRefresh.
        if (height == 0)
            return;
        if (pullRefreshing && height <= headerHeight)
            return;
        // Released at 150 px during a refresh with a 120 px header, the scroller runs by -30 to
        // rest at 120; without a refresh it runs by -150 to 0.
        int finalHeight = pullRefreshing ? headerHeight : 0;
        scrollBack = SCROLLBACK_HEADER;
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private int getFooterBottomMargin() {
        return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
    }

    private void setFooterBottomMargin(int margin) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
        // Floored at 0, so moving back down past rest cannot make the margin negative.
        lp.bottomMargin = Math.max(margin, 0);
        footerContent.setLayoutParams(lp);
    }

    private void updateFooterHeight(float delta) {
        // With pullLoadDelta at 100 px, a margin of 101 shows the release hint and 100 or less
        // shows the normal one.
        int margin = getFooterBottomMargin() + (int) delta;
        if (!pullLoading) {
            setFooterState(margin > pullLoadDelta ? STATE_READY : STATE_NORMAL);
        }
        setFooterBottomMargin(margin);
    }

    private void resetFooterHeight() {
        int margin = getFooterBottomMargin();
        if (margin > 0) {
            scrollBack = SCROLLBACK_FOOTER;
            // Animates the margin from its current value back to 0 over SCROLL_DURATION.
            scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
            invalidate();
        }
    }

    private void startRefresh() {
        pullRefreshing = true;
        setHeaderState(STATE_LOADING);
        if (listViewListener != null)
            listViewListener.onRefresh();
    }

    private void startLoadMore() {
        // A second trigger while a load runs, from a tap or a pull, is ignored.
        if (pullLoading)
            return;
        pullLoading = true;
        setFooterState(STATE_LOADING);
        if (listViewListener != null)
            listViewListener.onLoadMore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Starts tracking from the first event seen when no gesture is being tracked.
        if (lastY == -1)
            lastY = ev.getRawY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Change since the previous event in raw screen coordinates; positive when the
                // finger moves down.
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header is checked first. Once it is open, moves either way resize it; while
                // it is closed, only a downward move at the top opens it. The footer needs pull-up
                // enabled, the footer added and the last row visible.
                if (enablePullRefresh && getFirstVisiblePosition() == 0
                        && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                } else if (enablePullLoad && footerAdded && getLastVisiblePosition() == totalItemCount - 1
                        && (getFooterBottomMargin() > 0 || deltaY < 0)) {
                    // Negated so that moving the finger up, a negative delta, grows the margin.
                    updateFooterHeight(-deltaY / OFFSET_RATIO);
                }
                break;
            default: // ACTION_UP / ACTION_CANCEL
                lastY = -1;
                // At the top, a header pulled past headerHeight starts a refresh. Because
                // startRefresh sets pullRefreshing first, the following reset settles the header
                // at headerHeight instead of closing it.
                if (getFirstVisiblePosition() == 0) {
                    if (enablePullRefresh && !pullRefreshing && getHeaderVisibleHeight() > headerHeight) {
                        startRefresh();
                    }
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    // At the bottom, a margin past pullLoadDelta starts a load, and then the
                    // margin springs back to 0 while the footer keeps its loading hint.
                    if (enablePullLoad && getFooterBottomMargin() > pullLoadDelta) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // Every event still goes to the list, so it scrolls and handles clicks as usual alongside
        // the stretching.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame applies its current value and posts another
        // invalidate, which brings computeScroll back until the animation ends.
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLLBACK_HEADER) {
                setHeaderVisibleHeight(scroller.getCurrY());
            } else {
                setFooterBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 记录条目总数（含刷新头和加载更多条目），用于判断是否滑到底部
        this.totalItemCount = totalItemCount;
    }

    /**
     * 下拉刷新、上拉加载更多的回调
     */
    public interface XListViewListener {
        void onRefresh();

        void onLoadMore();
    }
}
