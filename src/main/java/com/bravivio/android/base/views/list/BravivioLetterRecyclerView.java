/*
 * Wraps a BravivioRecyclerView with an A-Z and # index bar and a centered letter tip. applyPage
 * merges pages fetched through the letter listener into items. rebuild then sorts them, inserts a
 * letter row before each group and passes the display list to the inner list through setAllData,
 * recording each position's view type in dataViewTypes for the type provider set up in init.
 * Touching the index bar maps the finger's height to a letter and scrolls to that group's letter
 * row. setOnBravivioLetterListener installs the data listener on the inner list, so it must come
 * before any loading.
 */
package com.bravivio.android.base.views.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivio.android.base.listener.OnBravivioLetterListener;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.views.control.BravivioViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 字母索引列表：数据按 OnBravivioLetterListener.getLetter 给出的字母（A-Z，其余归入 #）排序分组，
 * 每组前插入一行字母行（数据类型 LetterView，数据为该组第一项），右侧是 A-Z、# 的索引条，
 * 按住索引条滑动时跳到对应字母的分组并在中间提示当前字母。
 * 数据、布局与绑定都由 OnBravivioLetterListener 提供（它也是 OnBravivioRecyclerDataListener）。
 *
 * @param <T> 列表项类型
 */
public class BravivioLetterRecyclerView<T> extends FrameLayout {

    /**
     * 27 entries in this order; letterRank and onLetterTouch both rely on it, with # last at index
     * 26.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private BravivioRecyclerView<T> recyclerView;
    private LinearLayout llLetterBar;
    private TextView tvLetterTip;

    private OnBravivioLetterListener<T> onBravivioLetterListener;

    /**
     * 已加载的数据（不含字母行）
     */
    private final List<T> items = new ArrayList<>();
    /**
     * 列表各位置的数据类型（BravivioViewTypeEnum 序号），与 recyclerView.getData() 一一对应
     */
    private final List<Integer> dataViewTypes = new ArrayList<>();
    /**
     * 已加载到的页、该页在 items 中的起始下标、是否还有下一页
     */
    private int loadedPage;
    /**
     * Used to replace a page delivered again: everything from this index on belongs to the last
     * loaded page.
     */
    private int itemsPageStart;
    /**
     * Passed to setAllData as whether further pages can be requested.
     */
    private boolean hasMore;

    public BravivioLetterRecyclerView(Context context) {
        super(context);
        init();
    }

    public BravivioLetterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BravivioLetterRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        recyclerView = new BravivioRecyclerView<>(getContext());
        recyclerView.dataViewTypeProvider = new BravivioRecyclerView.DataViewTypeProvider() {
            @Override
            public int getDataViewType(int position) {
                // Positions beyond the recorded types are treated as data rows.
                return position < dataViewTypes.size() ? dataViewTypes.get(position) : BravivioViewTypeEnum.DataView.ordinal();
            }
        };
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        llLetterBar = new LinearLayout(getContext());
        llLetterBar.setOrientation(LinearLayout.VERTICAL);
        llLetterBar.setGravity(Gravity.CENTER_HORIZONTAL);
        for (String letter : LETTERS) {
            TextView tvLetter = new TextView(getContext());
            tvLetter.setText(letter);
            tvLetter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            tvLetter.setTextColor(Color.parseColor("#666666"));
            tvLetter.setGravity(Gravity.CENTER);
            llLetterBar.addView(tvLetter, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        llLetterBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onLetterTouch(event);
            }
        });
        addView(llLetterBar, new LayoutParams(dp(24), LayoutParams.MATCH_PARENT, Gravity.END));

        tvLetterTip = new TextView(getContext());
        tvLetterTip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
        tvLetterTip.setTextColor(Color.WHITE);
        tvLetterTip.setGravity(Gravity.CENTER);
        GradientDrawable tipBackground = new GradientDrawable();
        tipBackground.setColor(Color.parseColor("#99000000"));
        tipBackground.setCornerRadius(dp(8));
        tvLetterTip.setBackground(tipBackground);
        tvLetterTip.setVisibility(GONE);
        addView(tvLetterTip, new LayoutParams(dp(72), dp(72), Gravity.CENTER));
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 索引条触摸：按手指所在的字母跳到对应分组，松开后隐藏提示
     */
    private boolean onLetterTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            tvLetterTip.setVisibility(GONE);
            llLetterBar.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }
        int height = llLetterBar.getHeight();
        if (height <= 0) {
            return true;
        }
        // Finger height maps linearly to a letter. For example, with the bar 540px high and y at
        // 100, 100/540*27 = 5, giving F.
        int index = (int) (event.getY() / height * LETTERS.length);
        // Clamped because the finger can move above or below the bar while still pressed.
        index = Math.max(0, Math.min(index, LETTERS.length - 1));
        String letter = LETTERS[index];
        llLetterBar.setBackgroundColor(Color.parseColor("#22000000"));
        tvLetterTip.setText(letter);
        tvLetterTip.setVisibility(VISIBLE);
        scrollToLetter(letter);
        return true;
    }

    /**
     * 跳到某个字母的分组；没有该字母时不动
     */
    private void scrollToLetter(String letter) {
        List<T> data = recyclerView.getData();
        // A letter row carries the first item of its group as data, so letterOf on that item gives
        // the group's letter.
        for (int i = 0; i < data.size() && i < dataViewTypes.size(); i++) {
            if (dataViewTypes.get(i) == BravivioViewTypeEnum.LetterView.ordinal() && letter.equals(letterOf(data.get(i)))) {
                // A linear layout manager can put the row at the very top; other managers fall
                // back to scrollToPosition, which only brings it into view.
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(i, 0);
                } else {
                    recyclerView.getSuperRecyclerView().scrollToPosition(i);
                }
                return;
            }
        }
    }

    /**
     * 某项的索引字母：首字符转大写，不是 A-Z 的归入 #
     */
    private String letterOf(T item) {
        String letter = onBravivioLetterListener != null ? onBravivioLetterListener.getLetter(item) : null;
        if (letter == null || letter.length() == 0) {
            return "#";
        }
        // Only the first character counts: "bob" gives B, while "3x" or a name starting outside
        // A-Z gives #.
        char first = Character.toUpperCase(letter.charAt(0));
        if (first >= 'A' && first <= 'Z') {
            return String.valueOf(first);
        }
        return "#";
    }

    /**
     * 并入第 page 页：第 1 页替换，同一页再次交回时替换该页原来的数据，其余追加
     */
    private void applyPage(int page, List<T> list, boolean allLoaded) {
        // Copied, so later changes to the caller's list do not reach items.
        List<T> newItems = list == null ? new ArrayList<T>() : new ArrayList<>(list);
        // Page 1 or lower always resets everything, even when page 1 was the last page loaded.
        if (page <= 1) {
            page = 1;
            items.clear();
            itemsPageStart = 0;
        } else if (page == loadedPage) {
            // For the same page again, the old rows from itemsPageStart on are removed first. For
            // example, pages 1 and 2 with 20 items each, then page 2 again with 15, leave 35
            // items.
            items.subList(Math.min(itemsPageStart, items.size()), items.size()).clear();
        } else {
            // A new page starts where the current data ends, for example at 20 after one page of
            // 20.
            itemsPageStart = items.size();
        }
        items.addAll(newItems);
        loadedPage = page;
        // An empty page also ends loading, even if the caller did not mark everything as loaded.
        hasMore = !allLoaded && newItems.size() > 0;
        rebuild();
    }

    /**
     * 重新排序分组，交给列表显示
     */
    private void rebuild() {
        // 按字母排序（同一字母保持原顺序），# 排在最后
        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                // Ranks run from 0 to 26, so this difference cannot overflow.
                return letterRank(letterOf(o1)) - letterRank(letterOf(o2));
            }
        });
        List<T> display = new ArrayList<>();
        dataViewTypes.clear();
        String lastLetter = null;
        for (T item : sorted) {
            String letter = letterOf(item);
            // A change of letter starts a group, and its first item is added twice: once as the
            // letter row and once as a data row. For example, Ann, Bob, Ben become an A row, Ann,
            // a B row, Bob, Ben.
            if (!letter.equals(lastLetter)) {
                display.add(item);
                dataViewTypes.add(BravivioViewTypeEnum.LetterView.ordinal());
                lastLetter = letter;
            }
            display.add(item);
            dataViewTypes.add(BravivioViewTypeEnum.DataView.ordinal());
        }
        // The page is at least 1, so an empty first load still reports page 1.
        recyclerView.setAllData(Math.max(loadedPage, 1), display, hasMore);
    }

    private static int letterRank(String letter) {
        // A maps to 0, Z to 25 and # to 26.
        return "#".equals(letter) ? 26 : letter.charAt(0) - 'A';
    }

    public void setOnBravivioLetterListener(OnBravivioLetterListener<T> onBravivioLetterListener) {
        this.onBravivioLetterListener = onBravivioLetterListener;
        // The data listener reads onBravivioLetterListener on each call, so the latest letter
        // listener is always used.
        recyclerView.setOnBravivioRecyclerDataListener(new LetterDataListener());
    }

    public OnBravivioLetterListener<T> getOnBravivioLetterListener() {
        return onBravivioLetterListener;
    }

    /**
     * @return 里面的列表（其数据含字母行）
     */
    public BravivioRecyclerView<T> getRecyclerView() {
        return recyclerView;
    }

    /**
     * @return 数据项的条数（不含字母行）
     */
    public int getDataCount() {
        return items.size();
    }

    /**
     * 列表的数据提供方：取数据时先整理分组，布局与绑定交给字母数据提供方
     */
    private class LetterDataListener implements OnBravivioRecyclerDataListener<T> {

        @Override
        public void getData(final int page, final PageDataCallBack<T> callBack) {
            // Results reach the list only through applyPage and rebuild; the inner callback is
            // used just to report loadDone.
            onBravivioLetterListener.getData(page, new PageDataCallBack<T>() {
                @Override
                public void loadData(List<T> data) {
                    // Without an explicit flag, a null or empty page counts as everything loaded.
                    applyPage(page, data, data == null || data.isEmpty());
                }

                @Override
                public void loadData(List<T> data, boolean allLoaded) {
                    applyPage(page, data, allLoaded);
                }

                // These overloads merge the data under the page given here, not the page that was
                // requested.
                @Override
                public void loadData(int page, List<T> data) {
                    applyPage(page, data, data == null || data.isEmpty());
                }

                @Override
                public void loadData(int page, List<T> data, boolean allLoaded) {
                    applyPage(page, data, allLoaded);
                }

                @Override
                public void loadDone() {
                    callBack.loadDone();
                }

                @Override
                public boolean appendData(List<T> data, int index) {
                    if (data == null || data.isEmpty()) {
                        return false;
                    }
                    // The index is clamped to the current items, so -1 inserts at the front and a
                    // large index appends.
                    int start = Math.max(0, Math.min(index, items.size()));
                    items.addAll(start, data);
                    // Items inserted before the last page shift its start, so a later replacement
                    // of that page removes the right rows.
                    if (start < itemsPageStart) {
                        itemsPageStart += data.size();
                    }
                    rebuild();
                    return true;
                }

                @Override
                public boolean appendData(T data, int index) {
                    return appendData(Collections.singletonList(data), index);
                }
            });
        }

        @Override
        public int getItemViewLayout(T data, int position, int viewType) {
            return onBravivioLetterListener.getItemViewLayout(data, position, viewType);
        }

        @Override
        public void onRenderView(T data, int position, int viewType, BravivioViewHolder holder) {
            onBravivioLetterListener.onRenderView(data, position, viewType, holder);
        }
    }
}
