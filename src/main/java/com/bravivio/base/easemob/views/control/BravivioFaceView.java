/*
 * A picker view for emoji and sticker sets. The sets are kept as one JSON array in
 * SharedPreferences. The static methods at the bottom change that store and post each changed
 * EFaceEntity on EventBus, and onEvent applies the change to the open view. Each set becomes one
 * FaceListView page in the ViewPager and one header icon in the strip above it; header order and
 * page order both follow the faces list. On attach the view re-reads storage and rebuilds every
 * page. A recent-use list, capped at 21, is kept in the app cache and shown at the top of the
 * small-face set.
 */
package com.bravivio.base.easemob.views.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravivio.android.base.extend.adapter.BravivioPageAdapter;
import com.bravivio.android.base.extend.glide.GlideApp;
import com.bravivio.android.base.listener.OnBravivioFaceListener;
import com.bravivio.android.base.listener.OnBravivioMenuClick;
import com.bravivio.android.base.listener.OnBravivioRecyclerDataListener;
import com.bravivio.android.base.listener.PageDataCallBack;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.ViewUtils;
import com.bravivio.android.base.views.BravivioBaseFaceView;
import com.bravivio.android.base.views.control.BravivioViewHolder;
import com.bravivio.android.base.views.list.BravivioRecyclerView;
import com.bravivio.android.base.views.menu.BravivioMenuItem;
import com.bravivio.android.base.views.menu.BravivioPopupMenu;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.base.easemob.R;
import com.bravivio.base.easemob.entity.EFaceEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 表情选择控件
 */

public class BravivioFaceView extends BravivioBaseFaceView implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * A Handler created without a looper binds to the thread that builds the view, so delRun runs
     * on that thread.
     */
    private Handler handler=new Handler();

    /**
     * Holds one header per non-empty set, each followed by a divider. Each header is tagged with
     * its EFaceEntity, so findViewWithTag(entity) finds the header for a page.
     */
    private LinearLayout llFaceHead;

    /**
     * Its items are FaceListView pages in the same order as faces, so page i shows faces.get(i);
     * onEvent and removeFaceView depend on this.
     */
    private BravivioPageAdapter pageAdapter;
    private ViewPager viewPager;
    private List<EFaceEntity> faces=new ArrayList<>();

    /**
     * Index of the header that is currently highlighted, or -1 before the first markSelect.
     */
    private int currPosition=-1;
    /**
     * Shows or hides the more-faces area; checkMoreFaceAction applies it.
     */
    private boolean more;

    /**
     * Every constructor calls initView, so the view inflates its layout and registers on EventBus
     * as soon as it is constructed.
     */
    public BravivioFaceView(Context context) {
        super(context);
        initView();
    }

    public BravivioFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BravivioFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.android_base_easemob_rface_layout,this);

        findViewById(R.id.android_base_imgDel).setOnClickListener(this);
        findViewById(R.id.android_base_imgDel).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Posting runs the first delete at once. Returning true consumes the long click,
                // so no extra single click follows.
                handler.post(delRun);
                return true;
            }
        });
        findViewById(R.id.android_base_imgDel).setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_UP or ACTION_CANCEL (the parent took the gesture, or the view left the
                // window while held) stops the repeat. Returning false lets the click and
                // long-click listeners still see the event.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.removeCallbacks(delRun);
                }
                return false;
            }
        });
        llFaceHead=findViewById(R.id.android_base_llFaceHead);
        viewPager=findViewById(R.id.android_base_viewPager);

        pageAdapter=new BravivioPageAdapter();
        viewPager.setAdapter(pageAdapter);

        // Swiping pages moves the header highlight to the new page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                markSelect(position);
            }
        });

        findViewById(R.id.android_base_imgMore).setOnClickListener(this);

        // This first registration happens at construction; onAttachedToWindow registers again only
        // after a detach has unregistered the view.
        EventBus.getDefault().register(this);
    }

    /**
     * Repeats the delete click every 30 ms while the delete button is held. The long-click
     * listener starts it and only the ACTION_UP/ACTION_CANCEL branch of the touch listener removes
     * it, so that listener must stay attached or the loop never ends.
     */
    private Runnable delRun=new Runnable() {
        @Override
        public void run() {
            // Each tick goes through onClick, so the listener sees a sequence of onFaceDelete
            // calls.
            onClick(findViewById(R.id.android_base_imgDel));
            handler.postDelayed(this,30);
        }
    };

    private void initFace() {
        try{
            if(faces==null){
                return;
            }
            // Pages, headers and faces share one order, so the sets are sorted before any page is
            // built; pages of an earlier attach are dropped first.
            sortFace();
            pageAdapter.getItems().clear();
            for (EFaceEntity item : faces) {
                // Each add(0, …) inserts at the front, so for a set [a, b] and recent faces [r1,
                // r2] the list becomes [use@, r1, r2, all@, a, b]. These markers are only added in
                // memory, and restore re-reads storage before each attach, so they do not build up
                // across attaches.
                if (item.isSmallFace()&&EConfig.isOpenFunction(EConstant.ChatFunctionEnum.常用表情记录)&&getUseFace().size()>0) {
                    item.getFaceItems().add(0, "all@");
                    item.getFaceItems().addAll(0, getUseFace());
                    item.getFaceItems().add(0, "use@");
                }
                // One page per set, created in sorted order.
                FaceListView faceListView = new FaceListView(getContext());
                faceListView.setFaceEntity(item);
                pageAdapter.getItems().add(faceListView);
            }
            pageAdapter.notifyDataSetChanged();

            // Headers are built after the pages so that markSelect(0) can find the first header.
            refreshFaceHead();
            markSelect(0);
        }catch (Exception e){

        }
    }

    /**
     * 标记当前选择项目
     * @param position
     */
    private void markSelect(int position){
        // Positions past the end are ignored. A set with no items has no header, so currView is
        // null and the old highlight stays.
        if(position>=faces.size()){
            return;
        }
        View currView= findViewWithTag(faces.get(position));
        if(currView==null){
            return;
        }
        currView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        // The bound check skips restoring the old header when faces has shrunk since it was
        // highlighted.
        if(currPosition!=position&&currPosition!=-1&&currPosition<=faces.size()-1){
            ViewUtils.setViewSelectableItemBackground(findViewWithTag(faces.get(currPosition)));
        }
        currPosition=position;
    }

    /**
     * Rebuilds the strip from scratch, one header and divider per set that has items.
     */
    public void refreshFaceHead() {
        llFaceHead.removeAllViews();

        List<String> emptyCodes = new ArrayList<>();
        for (EFaceEntity item : faces) {
            if(item.getFaceItems().size()==0){
                // An empty set gets no header and is deleted from storage. The deletion comes back
                // to onEvent at once and changes faces, so it waits until the loop is done.
                emptyCodes.add(item.getFaceCode());
                continue;
            }
            buildFaceHeadView(item);
        }
        if(emptyCodes.size()>0){
            removeFace(getContext(),emptyCodes.toArray(new String[0]));
        }
    }

    /**
     * 移除表情
     * @param index
     */
    public void removeFaceView(int index){
        // Calling setAdapter again makes the ViewPager rebuild its pages after the removal. The
        // caller must remove the matching entry from faces separately.
        pageAdapter.getItems().remove(index);
        viewPager.setAdapter(pageAdapter);
    }

    /**
     * All headers share one id, which is how onClick recognises a header; the tag maps it back to
     * a page through faces.indexOf.
     */
    private void buildFaceHeadView(EFaceEntity item) {
        FrameLayout headView = new FrameLayout(getContext());
        headView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        headView.setTag(item);
        headView.setId(R.id.android_base_face_head);
        ViewUtils.setViewSelectableItemBackground(headView);
        headView.setClickable(true);
        headView.setOnClickListener(this);

        ImageView imageView = new ImageView(getContext());
        // The header is 60dp wide with 10dp padding, and the icon is loaded at 20dp.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(60), FrameLayout.LayoutParams.MATCH_PARENT));
        int padding = DensityUtils.dip2px( 10);
        imageView.setPadding(padding, padding, padding, padding);

        int imageSize = DensityUtils.dip2px(20);
        GlideApp.with(getContext().getApplicationContext()).load(item.getFaceHead()).override(imageSize, imageSize).into(imageView);
        headView.addView(imageView);

        // A 0.5dp divider is added after every header.
        View view=new View(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dip2px(0.5f), FrameLayout.LayoutParams.MATCH_PARENT));
        view.setBackgroundColor(Color.parseColor("#E7E7E7"));

        llFaceHead.addView(headView);
        llFaceHead.addView(view);
    }

    /**
     * Returns the live list, not a copy; changes made by a caller affect the pages and headers.
     */
    public List<EFaceEntity> getFaces() {
        return faces;
    }

    /**
     * Linear search by face code; returns null when no set matches.
     */
    public EFaceEntity checkFace(String code){
        for (EFaceEntity eFaceEntity : faces) {
            if(eFaceEntity.getFaceCode().equals(code)){
                return eFaceEntity;
            }
        }
        return null;
    }

    private void restore(){
        SharedPreferences sharedPreferences = getContext().getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        // Replaces faces with the stored list. With nothing stored, parseArray gives null, and
        // faces starts empty so that the first set added later has a list to join.
        faces = JSON.parseArray(sharedPreferences.getString(cacheKey, null),EFaceEntity.class);
        if(faces==null){
            faces=new ArrayList<>();
        }
    }

    @Subscribe
    public void onEvent(EFaceEntity faceEntity){
        // Type 0 marks an added or changed set and type -1 a removed one; the static methods set
        // these before posting.
        if(faceEntity.getType()==0){
            EFaceEntity eFaceEntity = checkFace(faceEntity.getFaceCode());
            if(eFaceEntity!=null){
                // The stored set is updated in place. The page holds the same entity object, so a
                // reload shows the new items.
                eFaceEntity.update(faceEntity);
                int index = faces.indexOf(eFaceEntity);
                if(eFaceEntity.getFaceItems().size()==0){
                    // An emptied set loses its header, and refreshFaceHead deletes it from
                    // storage, which feeds back a type -1 event.
                    refreshFaceHead();
                    markSelect(0);
                }
                // Only the visible page reloads; other pages read their items the next time they
                // load.
                if(index==viewPager.getCurrentItem()){
                   ((BravivioRecyclerView)pageAdapter.getItems().get(index)).loadData(1);
                }
            }else{
                // A new set goes to the end without sorting, and it does not get the recent-use
                // rows; both are applied on the next attach.
                faces.add(faceEntity);
                FaceListView faceListView = new FaceListView(getContext());
                faceListView.setFaceEntity(faceEntity);
                pageAdapter.getItems().add(faceListView);
                pageAdapter.notifyDataSetChanged();

                buildFaceHeadView(faceEntity);
            }
        }else if(faceEntity.getType()==-1){
            List<EFaceEntity> removeEntity = new ArrayList<>();
            // Removes only the first set whose code matches. Its page is removed at the same index
            // so pages and faces stay aligned.
            for (int i = 0; i < faces.size(); i++) {
                if (faces.get(i).getFaceCode().equals(faceEntity.getFaceCode())) {
                    removeEntity.add(faces.get(i));
                    removeFaceView(i);
                    break;
                }
            }
            if(removeEntity.size()>0){
                faces.removeAll(removeEntity);
                refreshFaceHead();
                markSelect(0);
            }
        }
        // Later subscribers, including any other registered instance of this view, do not receive
        // this event.
        EventBus.getDefault().cancelEventDelivery(faceEntity);
    }


    @Override
    public void onClick(View v) {
         if(v.getId()==R.id.android_base_face_head) {
            EFaceEntity faceEntity = (EFaceEntity) v.getTag();
             // Changing the page fires onPageSelected, which moves the highlight.
             viewPager.setCurrentItem(faces.indexOf(faceEntity));
        }else if(v.getId()==R.id.android_base_imgDel) {
            //删除
             if(onBravivioFaceListener!=null){
                 onBravivioFaceListener.onFaceDelete();
             }
        }else if(v.getId()==R.id.android_base_imgMore){
            if(onBravivioFaceListener!=null){
                onBravivioFaceListener.onMoreFace();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again after a detach, which unregistered this view.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // restore must run before initFace, because initFace builds the pages from the faces list
        // that restore loads.
        checkMoreFaceAction();
        restore();
        initFace();
    }

    private void checkMoreFaceAction(){
        if(more){
            findViewById(R.id.android_base_llMore).setVisibility(VISIBLE);
        }else{
            findViewById(R.id.android_base_llMore).setVisibility(GONE);
        }
    }

    /**
     * The comparator puts a set first only when its sortIndex is lower. The collect set gets
     * sortIndex -99 in addFaceItem.
     */
    private void sortFace(){
        Collections.sort(faces, new Comparator<EFaceEntity>() {
            @Override
            public int compare(EFaceEntity o1, EFaceEntity o2) {

                return o1.getSortIndex()<o2.getSortIndex()?-1:0;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in initView and onAttachedToWindow.
        EventBus.getDefault().unregister(this);
    }

    /**
     * These interface methods are empty; page selection is handled by the listener added in
     * initView.
     */
    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public OnBravivioFaceListener getOnBravivioFaceListener() {
        return onBravivioFaceListener;
    }

    @Override
    public void setOnBravivioFaceListener(OnBravivioFaceListener onBravivioFaceListener) {
        this.onBravivioFaceListener = onBravivioFaceListener;
    }

    public boolean isMore() {
        return more;
    }

    /**
     * Takes effect at once and is applied again on each attach.
     */
    public void setMore(boolean more) {
        this.more = more;
        checkMoreFaceAction();
    }

    /**
     * One page of the picker. Its items are the set's strings: image URLs or paths, plus the use@
     * and all@ markers.
     */
    public class FaceListView extends BravivioRecyclerView<String> implements OnBravivioRecyclerDataListener<String> {
        private EFaceEntity faceEntity;

        public FaceListView(Context context) {
            super(context);
            initView();
        }

        public void initView() {
            setOnBravivioRecyclerDataListener(this);
            //增大ViewHolder缓存数量
            getSuperRecyclerView().setItemViewCacheSize(50);
        }

        public void setFaceEntity(EFaceEntity faceEntity) {
            this.faceEntity = faceEntity;

            // The marker rows span the whole row and every face takes one cell. With 4 columns,
            // use@ fills a row and the next four faces share the row below.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), faceEntity.getColumnCount());
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    String item = getData().get(position);
                    if (item.equals("all@") || item.equals("use@")) {
                        return FaceListView.this.faceEntity.getColumnCount();
                    }
                    return 1;
                }
            });
            getSuperRecyclerView().setLayoutManager(gridLayoutManager);
        }

        @Override
        public void getData(int page, PageDataCallBack<String> pageDataCallBack) {
            // Every page request returns the whole item list, whatever page number is asked for.
            pageDataCallBack.loadData(faceEntity.getFaceItems(), true);
        }

        @Override
        public int getItemViewLayout(String item, int position, int viewType) {

            // Small sets use a separate title layout for marker rows; all other sets use the
            // normal layout for every item.
            if (faceEntity.isSmallFace()) {
                if (item.equals("all@") || item.equals("use@")) {
                    return R.layout.android_base_easemob_view_item_face_small_head;
                }else {
                    return R.layout.android_base_easemob_view_item_face_small;
                }
            }
            return R.layout.android_base_easemob_view_item_face_normal;
        }

        @Override
        public void onRenderView(String item, int position, int viewType, BravivioViewHolder holder) {
            ImageView imageView = (ImageView) holder.findViewById(R.id.android_base_imgFace);
            if (faceEntity.isSmallFace()) {
                // Marker rows only set their title text and return before any image loading or
                // click wiring.
                if (item.equals("all@")) {
                    holder.setTextView(R.id.android_base_tvTitle, "全部表情");
                    return;
                }else if (item.equals("use@")) {
                    holder.setTextView(R.id.android_base_tvTitle, "常用表情");
                    return;
                }
                // Small faces are loaded at 20dp and normal ones at 50dp.
                int imageSize = DensityUtils.dip2px(20);
                GlideApp.with(getContext().getApplicationContext()).load(item).override(imageSize, imageSize).into(imageView);
            } else {
                GlideApp.with(getContext().getApplicationContext()).load(item).override(DensityUtils.dip2px(50), DensityUtils.dip2px(50)).into(imageView);
            }

            // For the collect set, a long press offers removal. removeCollectFaceItem writes the
            // store and posts an event, and onEvent then reloads the visible page.
            if (faceEntity.isCollectFace()) {
                BravivioPopupMenu.newInstance(getContext()).addItem("移除表情", new OnBravivioMenuClick() {
                    @Override
                    public void onClick(BravivioMenuItem bravivioMenuItem, View view) {
                        removeCollectFaceItem(getContext(), item);
                    }
                }).bindLongClick(imageView);
            }

            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onBravivioFaceListener != null) {
                        // Small faces pass the item string as is. Normal faces are reported as a
                        // local file path.
                        if (faceEntity.isSmallFace()) {
                            onBravivioFaceListener.onFaceClick(item, faceEntity.isSmallFace());
                        } else {
                            if (item.startsWith("file://")){
                                onBravivioFaceListener.onFaceClick(item.replace("file://",""), faceEntity.isSmallFace());
                            }else {
                                // Glide fetches the remote image into a file and reports that
                                // file's absolute path once it is ready. On failure nothing is
                                // reported, and returning false leaves the failure to Glide.
                                GlideApp.with(getContext().getApplicationContext())
                                        .asFile()
                                        .load(item)
                                        .listener(new RequestListener<File>() {
                                            @Override
                                            public boolean onLoadFailed(GlideException e, Object o, Target<File> target, boolean b) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(File file, Object o, Target<File> target, DataSource dataSource, boolean b) {
                                                onBravivioFaceListener.onFaceClick(file.getAbsolutePath(), faceEntity.isSmallFace());
                                                return false;
                                            }
                                        }).submit();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * The store is one SharedPreferences group with a single key that holds the JSON array of all
     * sets.
     */
    private static final String cacheGroup = "BravivioFaces";
    private static final String cacheKey = "faces";

    /**
     * Merges sets by faceCode. A set that already exists is updated in place without an event; a
     * new set is appended and posted. A repeated code within one call matches the copy just
     * appended and updates it. commit writes synchronously.
     */
    public static void addFace(Context context, EFaceEntity... icon) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(cacheKey, null);
        List<EFaceEntity> faceEntities = JSON.parseArray(cache, EFaceEntity.class);
        if (faceEntities == null) {
            faceEntities = new ArrayList<>();
        }
        for (EFaceEntity currIcon : icon) {
            boolean isExists = false;
            for (EFaceEntity item : faceEntities) {
                if (item.getFaceCode().equals(currIcon.getFaceCode())) {
                    item.update(currIcon);
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                faceEntities.add(currIcon);
                EventBus.getDefault().post(currIcon);
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faceEntities));
        editor.commit();
    }

    /**
     * 移除表情
     *
     * @param context
     * @param faceCodes
     */
    public static void removeFace(Context context, String... faceCodes) {
        // Each found set is marked type -1 and posted, and then dropped from the store. Codes that
        // are not found are ignored.
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(cacheKey, null);
        List<EFaceEntity> faceEntities = JSON.parseArray(cache, EFaceEntity.class);
        if (faceEntities == null) {
            faceEntities = new ArrayList<>();
        }
        List<EFaceEntity> backList = new ArrayList<>();
        for (String currCode : faceCodes) {
            for (EFaceEntity item : faceEntities) {
                if (item.getFaceCode().equals(currCode)) {
                    item.setType(-1);
                    backList.add(item);
                    EventBus.getDefault().post(item);
                    break;
                }
            }
        }
        faceEntities.removeAll(backList);

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faceEntities));
        editor.commit();
    }

    /**
     * 获取某个表情包
     *
     * @param context
     * @param code
     * @return
     */
    public static EFaceEntity getFace(Context context, String code) {
        // Reads the store fresh on every call. The result is parsed from JSON, so changes made to
        // it are not saved unless they are written back.
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(cacheKey, null);
        List<EFaceEntity> faceEntities = JSON.parseArray(cache, EFaceEntity.class);
        if (faceEntities == null) {
            faceEntities = new ArrayList<>();
        }
        for (EFaceEntity item : faceEntities) {
            if (item.getFaceCode().equals(code)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Appends items to every set with a matching code and posts each one as type 0, without
     * checking for duplicates. When no set matches, a 4×2 set is created; the CollectFace code
     * also gets sortIndex -99 and the collect header image.
     */
    public static void addFaceItem(Context context, String faceCode, String... faceItems) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(cacheKey, null);
        List<EFaceEntity> faceEntities = JSON.parseArray(cache, EFaceEntity.class);
        if (faceEntities == null) {
            faceEntities = new ArrayList<>();
        }

        boolean addFace = false;
        for (EFaceEntity item : faceEntities) {
            if (item.getFaceCode().equals(faceCode)) {
                item.setType(0);
                for (String curr : faceItems) {
                    item.getFaceItems().add(formatPath(curr));
                }
                EventBus.getDefault().post(item);
                addFace = true;
            }
        }
        if (!addFace) {
            EFaceEntity currFaceIcon = new EFaceEntity();
            currFaceIcon.setFaceCode(faceCode);
            currFaceIcon.setColumnCount(4);
            currFaceIcon.setRowCount(2);
            if (faceCode.equals("CollectFace")) {
                currFaceIcon.setSortIndex(-99);
                currFaceIcon.setFaceHead("file:///android_asset/collect/collect_head.png");
            }
            for (String curr : faceItems) {
                currFaceIcon.getFaceItems().add(formatPath(curr));
            }
            faceEntities.add(currFaceIcon);
            EventBus.getDefault().post(currFaceIcon);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faceEntities));
        editor.commit();
    }

    /**
     * Removes exact strings, so callers must pass the stored, formatted form. The collect menu
     * passes the rendered item, which is already in that form. The event is posted even when
     * nothing was removed; a set left empty is deleted by the view's refreshFaceHead.
     */
    public static void removeFaceItem(Context context, String faceCode, String... faceItems) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(cacheGroup, Context.MODE_PRIVATE);
        String cache = sharedPreferences.getString(cacheKey, null);
        List<EFaceEntity> faceEntities = JSON.parseArray(cache, EFaceEntity.class);
        if (faceEntities == null) {
            faceEntities = new ArrayList<>();
        }
        for (EFaceEntity item : faceEntities) {
            if (item.getFaceCode().equals(faceCode)) {
                item.setType(0);
                for (String currItem : faceItems) {
                    item.getFaceItems().remove(currItem);
                }
                EventBus.getDefault().post(item);
            }
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cacheKey, JSON.toJSONString(faceEntities));
        editor.commit();
    }

    public static void addCollectFaceItem(Context context, String... faceItems) {
        addFaceItem(context, "CollectFace", faceItems);
    }

    public static void removeCollectFaceItem(Context context, String... faceItems) {
        removeFaceItem(context, "CollectFace", faceItems);
    }

    /**
     * 格式化地址，本地路径补充file://前缀
     */
    private static String formatPath(String url) {
        if (url.startsWith("http://")
                || url.startsWith("https://")
                || url.startsWith("assets://")
                || url.startsWith("file://")) {
            return url;
        }
        return "file://" + url;
    }

    /**
     * 添加最近使用表情
     */
    public static void addUseFace(String faceUrl) {
        // A face already in the list is left where it is, not moved to the front. A new face is
        // put first, and the list is cut to 21: with 21 stored entries, adding one drops the
        // oldest.
        List<String> list = getUseFace();
        if (list.contains(faceUrl)) {
            return;
        }
        list.add(0, faceUrl);
        //最多保留21个
        if (list.size() > 21) {
            list = list.subList(0, 21);
        }
        BaseAppUtils.setCache("UseFace", JSON.toJSONString(list));
    }

    public static void addUseFace(List<String> faceUrl) {
        List<String> list = getUseFace();
        // Unlike the single-value version, faces already present are removed first and then put
        // back at the front in the given order, so they move up. The list is then cut to 21.
        list.removeAll(faceUrl);

        list.addAll(0, faceUrl);
        //最多保留21个
        if (list.size() > 21) {
            list = list.subList(0, 21);
        }
        BaseAppUtils.setCache("UseFace", JSON.toJSONString(list));
    }

    /**
     * 获取最近使用表情
     *
     * @return
     */
    public static List<String> getUseFace() {
        // When nothing is cached the default empty JSON array gives an empty list, so callers can
        // read size() without a null check.
        return JSON.parseArray(BaseAppUtils.getCache("UseFace", "[]"), String.class);
    }
}
