/*
 * Wraps one view and caches lookups of its descendants by id, so binding code can set text,
 * visibility, clicks and images in one call each. getView is the single lookup path: it checks
 * that a cached view is still under the root and finds it again otherwise. Every setter goes
 * through getView and does nothing for a missing id. An optional RecyclerView.ViewHolder and
 * Adapter can be attached with chained setters, and the position comes from the attached holder.
 */
package com.bravivio.android.base.views.control;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.utils.ImageUtils;
import com.bumptech.glide.Glide;

/**
 * 视图持有者：包装一项（或任意一块）视图，按 id 查找并缓存子控件，提供常用的赋值方法。
 * 列表中它挂在 RecyclerView.ViewHolder 上（getSuperHolder），也可用 build(View) 直接包装任意视图。
 * 所有按 id 操作的方法在找不到该 id 时什么也不做并返回 null，因此不同布局可共用同一套渲染代码。
 */
public class BravivioViewHolder {

    /**
     * 该视图所在的 Context
     */
    public Context context;

    private final View itemView;
    /**
     * Maps each id to its found view. getView refreshes an entry when it is stale and removes it
     * when the id is no longer found.
     */
    private final SparseArray<View> views = new SparseArray<>();

    private RecyclerView.ViewHolder superHolder;
    private RecyclerView.Adapter adapter;

    public BravivioViewHolder(View itemView) {
        this.itemView = itemView;
        this.context = itemView.getContext();
    }

    public static BravivioViewHolder build(View itemView) {
        return new BravivioViewHolder(itemView);
    }

    /**
     * @return 根视图
     */
    public View getItemView() {
        return itemView;
    }

    /**
     * 按 id 查找子控件（含根视图本身），找不到返回 null
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View view = views.get(id);
        // A cached view that was removed from the tree or moved out of this root no longer counts
        // and is looked up again.
        if (view == null || !isInItemView(view)) {
            view = itemView.findViewById(id);
            if (view != null) {
                views.put(id, view);
            } else {
                views.remove(id);
            }
        }
        // The cast is unchecked. Asking for the wrong type, such as a TextView at an ImageView id,
        // throws ClassCastException where the caller assigns the result.
        return (T) view;
    }

    /**
     * 缓存的控件是否仍在根视图中（其中的内容可能被替换过）
     */
    private boolean isInItemView(View view) {
        while (view != null) {
            if (view == itemView) {
                return true;
            }
            // Walks up through the parents until it reaches the root. A view outside the root ends
            // with a null or non-View parent and returns false.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    /**
     * 同 getView
     */
    public <T extends View> T findViewById(int id) {
        return getView(id);
    }

    /**
     * 设置文字
     *
     * @return 该 TextView，找不到为 null
     */
    public TextView setTextView(int id, CharSequence text) {
        TextView textView = getView(id);
        if (textView != null) {
            textView.setText(text);
        }
        return textView;
    }

    /**
     * 设置文字：CharSequence 原样显示，null 显示为空，其余对象显示其字符串形式
     */
    public TextView setTextView(int id, Object value) {
        // A String or other CharSequence argument resolves at compile time to the CharSequence
        // overload, so this one serves other types. For example, Integer 12 shows as 12.
        CharSequence text;
        if (value == null) {
            text = "";
        } else if (value instanceof CharSequence) {
            text = (CharSequence) value;
        } else {
            text = String.valueOf(value);
        }
        return setTextView(id, text);
    }

    /**
     * 设置可见性
     *
     * @return 该控件，找不到为 null
     */
    public <T extends View> T setVisibility(int id, int visibility) {
        T view = getView(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    /**
     * 设置点击事件
     *
     * @return 该控件，找不到为 null
     */
    public View onClick(int id, View.OnClickListener onClickListener) {
        View view = getView(id);
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
        return view;
    }

    /**
     * 加载图片（网络地址或本地路径）
     */
    public void displayImage(int id, String url) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            ImageUtils.displayImage(imageView, url);
        }
    }

    /**
     * 加载图片，加载中、失败或地址为空时显示 placeholderRes
     */
    public void displayImage(int id, String url, int placeholderRes) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            ImageUtils.displayImage(imageView, url, placeholderRes);
        }
    }

    /**
     * 显示图片资源
     */
    public void displayImage(int id, int drawableRes) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            imageView.setImageResource(drawableRes);
        }
    }

    /**
     * 加载头像：裁剪为圆形
     */
    public void displayImage2(int id, String url) {
        ImageView imageView = getView(id);
        if (imageView != null) {
            // 用应用 Context 加载：异步回调里调用时所在页面可能已关闭
            Glide.with(imageView.getContext().getApplicationContext())
                    .load(ImageUtils.formatImagePath(url))
                    .circleCrop()
                    .into(imageView);
        }
    }

    /**
     * @return 在列表中的位置；不在列表中时为 -1
     */
    public int getAdapterPosition() {
        // NO_POSITION is -1. The position comes from the holder only after setSuperHolder has
        // attached one.
        return superHolder != null ? superHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
    }

    public RecyclerView.ViewHolder getSuperHolder() {
        return superHolder;
    }

    /**
     * Returns this so setSuperHolder and setAdapter can be chained after build.
     */
    public BravivioViewHolder setSuperHolder(RecyclerView.ViewHolder superHolder) {
        this.superHolder = superHolder;
        return this;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public BravivioViewHolder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }
}
