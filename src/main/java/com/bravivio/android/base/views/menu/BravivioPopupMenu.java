/*
 * Collects menu items and shows them in a PopupWindow. Each show call builds a fresh view tree
 * from the current items with buildMenuView, then hands it to createWindow. createWindow first
 * closes any window still open, so popupWindow holds at most one window. Anchored shows size the
 * window to menuWidth or to its content, while the centered show wraps the menu in a full-screen
 * mask window. Text items close the window before running their callback.
 */
package com.bravivio.android.base.views.menu;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.utils.ImageUtils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 弹出菜单：一列菜单项（文字项可带图标，也可放自定义视图），可带标题，项之间有分隔线。
 * 可在某个视图上方或右下方弹出，或在屏幕中间带半透明蒙层弹出；bindLongClick 让视图长按时在其上方弹出。
 * 点击文字项先关闭菜单，再调用该项的 OnBravivioMenuClick.onClick(项, 项的视图)。
 * 菜单在弹出时按当前的项构建，因此绑定长按之后再加的项也会出现。
 */
public class BravivioPopupMenu {

    private static final String TAG = "BravivioPopupMenu";

    private final Context context;
    private final List<BravivioMenuItem> items = new ArrayList<>();
    private String title;
    /**
     * Used both for the menu border and for the separator lines.
     */
    private int lineColor = Color.parseColor("#e5e5e5");
    /**
     * 0 or less means no width has been set.
     */
    private int menuWidth;
    private boolean animation = true;

    /**
     * The window currently shown, or null once closed.
     */
    private PopupWindow popupWindow;

    /**
     * Instances come only from newInstance.
     */
    private BravivioPopupMenu(Context context) {
        this.context = context;
    }

    public static BravivioPopupMenu newInstance(Context context) {
        return new BravivioPopupMenu(context);
    }

    /**
     * 在末尾添加一项
     */
    public BravivioPopupMenu addItem(String title, OnBravivioMenuClick onBravivioMenuClick) {
        return addItem(items.size(), title, onBravivioMenuClick);
    }

    /**
     * 在 index 处插入一项（越界时放到最近的一端）
     */
    public BravivioPopupMenu addItem(int index, String title, OnBravivioMenuClick onBravivioMenuClick) {
        // For example, index 5 with 2 items adds at 2, and a negative index adds at 0.
        items.add(Math.max(0, Math.min(index, items.size())), new BravivioMenuItem(title, null, null, null, onBravivioMenuClick));
        return this;
    }

    /**
     * 在末尾添加一项带图标的项
     *
     * @param icon    图标，为 null 时用 iconUrl
     * @param iconUrl 图标地址（网络地址或本地路径），两者都为空时不显示图标
     */
    public BravivioPopupMenu addItem(String title, Drawable icon, String iconUrl, OnBravivioMenuClick onBravivioMenuClick) {
        items.add(new BravivioMenuItem(title, icon, iconUrl, null, onBravivioMenuClick));
        return this;
    }

    /**
     * 在末尾添加一个自定义视图（其点击由视图自己处理）
     */
    public BravivioPopupMenu addItem(View view) {
        // A custom view gets no title or callback, and clicking it does not close the menu.
        items.add(new BravivioMenuItem(null, null, null, view, null));
        return this;
    }

    /**
     * @param title 菜单顶部的标题
     */
    public BravivioPopupMenu setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * @param lineColor 分隔线颜色
     */
    public BravivioPopupMenu setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    /**
     * @param menuWidth 菜单宽度（像素）；不设置时贴边弹出按内容、居中弹出为屏宽的 80%
     */
    public BravivioPopupMenu setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
        return this;
    }

    /**
     * @param animation 弹出与关闭时是否有动画
     */
    public BravivioPopupMenu setAnimation(boolean animation) {
        this.animation = animation;
        return this;
    }

    /**
     * 在 anchor 下方弹出，右边与它对齐
     */
    public void showAnchorRight(View anchor) {
        View menuView = buildMenuView();
        PopupWindow window = createWindow(menuView, anchoredWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    /**
     * 在 anchor 上方弹出，水平居中对齐；上方放不下时放到下方
     */
    public void showAnchorTop(View anchor) {
        View menuView = buildMenuView();
        int width = anchoredWidth();
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The menu is measured before showing because its size is needed to place it. Its width is
        // exact when menuWidth is set, otherwise at most the screen width; its height is
        // unbounded.
        menuView.measure(
                width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int measuredWidth = menuView.getMeasuredWidth();
        int measuredHeight = menuView.getMeasuredHeight();

        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // For example, an anchor at x 100 with width 200 and a menu 300 wide gives x = 100 + 100 -
        // 150 = 50. It is then clamped to 0..screenWidth-300 so the menu stays on screen.
        int x = location[0] + anchor.getWidth() / 2 - measuredWidth / 2;
        x = Math.max(0, Math.min(x, screenWidth - measuredWidth));
        // When the menu would start above the top of the screen, it is placed just below the
        // anchor's bottom edge.
        int y = location[1] - measuredHeight;
        if (y < 0) {
            y = location[1] + anchor.getHeight();
        }
        PopupWindow window = createWindow(menuView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * 在屏幕中间弹出，背后是半透明蒙层，点蒙层关闭
     */
    public void showFromCenterMask() {
        // Showing at the decor view needs an Activity window, and a finishing Activity is skipped
        // as well.
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "showFromCenterMask needs an Activity context");
            return;
        }
        View parent = activity.getWindow().getDecorView();

        FrameLayout maskView = new FrameLayout(context);
        // The mask fills the window and takes every click outside the menu.
        maskView.setBackgroundColor(Color.parseColor("#66000000"));
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        View menuView = buildMenuView();
        // 点在菜单上不算点蒙层
        menuView.setClickable(true);
        // For example, a 1080 px wide screen gives 864 px.
        int width = menuWidth > 0 ? menuWidth : (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f);
        maskView.addView(menuView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        PopupWindow window = createWindow(maskView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (animation) {
            // With animation off, createWindow has already set the animation style to 0.
            window.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        // 菜单里有输入框时（如转发附言）随键盘上移
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    /**
     * 长按这些视图时在其上方弹出菜单（没有菜单项时不弹出）
     */
    public void bindLongClick(View... views) {
        if (views == null) {
            return;
        }
        for (View view : views) {
            if (view == null) {
                continue;
            }
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Items are checked at press time, so items added after binding count.
                    // Returning false leaves the long press unconsumed.
                    if (items.isEmpty()) {
                        return false;
                    }
                    showAnchorTop(v);
                    return true;
                }
            });
        }
    }

    /**
     * 关闭菜单
     */
    public void close() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // Cleared even when an outside touch has already dismissed the window.
        popupWindow = null;
    }

    private int anchoredWidth() {
        return menuWidth > 0 ? menuWidth : ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private PopupWindow createWindow(View contentView, int width, int height) {
        // Closing first means a new show replaces any menu still open.
        close();
        // Focusable, with the transparent background and outside-touchable set below, lets the
        // window dismiss on touches outside it and on back.
        PopupWindow window = new PopupWindow(contentView, width, height, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setOutsideTouchable(true);
        if (!animation) {
            // A style of 0 turns the window animation off.
            window.setAnimationStyle(0);
        }
        popupWindow = window;
        return window;
    }

    private View buildMenuView() {
        LinearLayout menuView = new LinearLayout(context);
        menuView.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(6));
        // At least 1 px, even where 0.5 dp rounds down to 0.
        background.setStroke(Math.max(1, dp(0.5f)), lineColor);
        menuView.setBackground(background);
        if (menuWidth <= 0) {
            // Without a set width, the menu is at least 140 dp wide.
            menuView.setMinimumWidth(dp(140));
        }

        if (!TextUtils.isEmpty(title)) {
            TextView tvTitle = new TextView(context);
            tvTitle.setText(title);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tvTitle.setTextColor(Color.parseColor("#999999"));
            tvTitle.setPadding(dp(16), dp(12), dp(16), dp(12));
            menuView.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        for (int i = 0; i < items.size(); i++) {
            BravivioMenuItem item = items.get(i);
            item.setIndex(i);
            // A separator goes before every item except the first, and before the first as well
            // when a title is shown.
            if (i > 0 || !TextUtils.isEmpty(title)) {
                menuView.addView(buildLine());
            }
            View itemView = item.getView();
            if (itemView != null) {
                // 自定义视图可能还在上一次弹出的菜单里
                if (itemView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) itemView.getParent()).removeView(itemView);
                }
            } else {
                itemView = buildItemView(item);
            }
            menuView.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return menuView;
    }

    private View buildLine() {
        View line = new View(context);
        line.setBackgroundColor(lineColor);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(0.5f))));
        return line;
    }

    private View buildItemView(final BravivioMenuItem item) {
        LinearLayout itemView = new LinearLayout(context);
        itemView.setOrientation(LinearLayout.HORIZONTAL);
        itemView.setGravity(Gravity.CENTER_VERTICAL);
        itemView.setMinimumHeight(dp(48));
        itemView.setPadding(dp(16), dp(12), dp(16), dp(12));
        StateListDrawable pressed = new StateListDrawable();
        pressed.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#eeeeee")));
        pressed.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        itemView.setBackground(pressed);

        // A drawable is used before the URL; an item with neither shows text only.
        if (item.getIcon() != null || !TextUtils.isEmpty(item.getIconUrl())) {
            ImageView imgIcon = new ImageView(context);
            imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(20), dp(20));
            iconParams.rightMargin = dp(10);
            itemView.addView(imgIcon, iconParams);
            if (item.getIcon() != null) {
                imgIcon.setImageDrawable(item.getIcon());
            } else {
                // Loading with the application context keeps the request out of the Activity's
                // lifecycle.
                Glide.with(context.getApplicationContext()).load(ImageUtils.formatImagePath(item.getIconUrl())).into(imgIcon);
            }
        }

        TextView tvTitle = new TextView(context);
        tvTitle.setText(item.getTitle());
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvTitle.setTextColor(Color.parseColor("#333333"));
        itemView.addView(tvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window closes before the callback runs, so a callback that shows this menu
                // again is not closed straight after.
                close();
                if (item.getOnBravivioMenuClick() != null) {
                    item.getOnBravivioMenuClick().onClick(item, v);
                }
            }
        });
        return itemView;
    }

    private int dp(float value) {
        // Rounds to nearest: 6 dp at density 2.75 gives 16.5 + 0.5 = 17 px. 0.5 dp at density 0.75
        // gives 0.875, truncated to 0, which is why line widths use max(1, ...).
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    private static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers until an Activity is found; for an application context or
        // a non-wrapper base, it returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
