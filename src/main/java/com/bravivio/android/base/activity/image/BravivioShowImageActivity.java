/*
 * Shows the image or video addresses from the intent in a horizontal pager. onCreate reads the
 * arrays, finishes at once if there are no paths, and picks the start index by matching
 * EXTRA_FIRST_PATH. ShowAdapter builds each page lazily through buildPage and caches it in pages.
 * showPage is the only writer of currentPosition; it updates the index label and starts the
 * selected page's video while pausing the others. buildPage reads currentPosition to start a video
 * built for the selected page, and onPause pauses every cached video.
 */
package com.bravivio.android.base.activity.image;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravivio.android.base.R;
import com.bravivio.android.base.activity.BravivioBaseActivity;
import com.bravivio.android.base.utils.FileUtils;
import com.bravivio.android.base.utils.ImageUtils;
import com.bumptech.glide.Glide;

/**
 * 查看图片和视频：左右翻页，图片用 Glide 显示（有缩略图时先显示缩略图），视频用 VideoView 播放（翻到该页时开始）。
 * 点击图片关闭。
 * <p>
 * 参数：EXTRA_IMAGES_PATH（String[] 图片或视频地址，必填）、EXTRA_THUMB_IMAGES_PATH（String[] 缩略图，可选）、
 * EXTRA_FILE_NAME（String[] 文件名，按扩展名区分视频，可选）、EXTRA_FIRST_PATH（String 先显示的地址，可选）。
 */
public class BravivioShowImageActivity extends BravivioBaseActivity {

    public static final String EXTRA_IMAGES_PATH = "EXTRA_IMAGES_PATH";
    public static final String EXTRA_THUMB_IMAGES_PATH = "EXTRA_THUMB_IMAGES_PATH";
    public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";
    public static final String EXTRA_FIRST_PATH = "EXTRA_FIRST_PATH";

    /**
     * Required addresses. Their count fixes the page count and the size of pages.
     */
    private String[] imagesPath;
    /**
     * Optional thumbnails matched by index; when the array is absent or shorter, the pages beyond
     * it simply load without a thumbnail.
     */
    private String[] thumbImagesPath;
    /**
     * Optional names matched by index, used only for the video check in isVideo.
     */
    private String[] fileNames;
    /**
     * Built pages, indexed like imagesPath. A page is built once and reused when ViewPager
     * re-instantiates it. A video page is a FrameLayout whose child 0 is the VideoView, the shape
     * that showPage and onPause look for.
     */
    private View[] pages;
    private TextView tvIndex;
    /**
     * Index of the selected page; only showPage writes it.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.android_base_activity_show_image);

        imagesPath = getIntent().getStringArrayExtra(EXTRA_IMAGES_PATH);
        thumbImagesPath = getIntent().getStringArrayExtra(EXTRA_THUMB_IMAGES_PATH);
        fileNames = getIntent().getStringArrayExtra(EXTRA_FILE_NAME);
        if (imagesPath == null || imagesPath.length == 0) {
            finish();
            return;
        }
        // Allocated before showPage runs, because showPage loops over it.
        pages = new View[imagesPath.length];

        int first = 0;
        String firstPath = getIntent().getStringExtra(EXTRA_FIRST_PATH);
        // With no EXTRA_FIRST_PATH or no match, the first page is shown; if the address occurs
        // more than once, the first match wins.
        for (int i = 0; firstPath != null && i < imagesPath.length; i++) {
            if (firstPath.equals(imagesPath[i])) {
                first = i;
                break;
            }
        }

        tvIndex = (TextView) findViewById(R.id.android_base_tvIndex);
        // Called before the adapter is set, so currentPosition already holds the start index when
        // buildPage creates that page; a starting video then begins on its own.
        showPage(first);
        ViewPager viewPager = (ViewPager) findViewById(R.id.android_base_viewPager);
        viewPager.setAdapter(new ShowAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // false jumps straight to the start page without a scroll animation.
        viewPager.setCurrentItem(first, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pages is still null if onCreate finished early for lack of paths, hence the empty
        // fallback.
        for (View page : pages == null ? new View[0] : pages) {
            if (page instanceof FrameLayout && ((FrameLayout) page).getChildAt(0) instanceof VideoView) {
                ((VideoView) ((FrameLayout) page).getChildAt(0)).pause();
            }
        }
    }

    private boolean isVideo(int position) {
        // The file name is checked first, then the address itself; either one being a video
        // address counts.
        String name = fileNames != null && position < fileNames.length ? fileNames[position] : null;
        return FileUtils.isVideoUrl(name) || FileUtils.isVideoUrl(imagesPath[position]);
    }

    /**
     * 显示第 position 页：更新页码，播放该页视频、暂停其他页视频
     */
    private void showPage(int position) {
        currentPosition = position;
        // Example: position 2 of 5 shows "3/5"; with a single item the label is empty.
        tvIndex.setText(imagesPath.length > 1 ? (position + 1) + "/" + imagesPath.length : "");
        // Only pages already built are touched; unbuilt entries are null and fail the instanceof
        // check.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] instanceof FrameLayout && ((FrameLayout) pages[i]).getChildAt(0) instanceof VideoView) {
                VideoView videoView = (VideoView) ((FrameLayout) pages[i]).getChildAt(0);
                if (i == position) {
                    videoView.start();
                } else {
                    videoView.pause();
                }
            }
        }
    }

    private View buildPage(int position) {
        String path = imagesPath[position];
        if (isVideo(position)) {
            FrameLayout frameLayout = new FrameLayout(this);
            VideoView videoView = new VideoView(this);
            // The video fills the width, wraps its height, and is centred vertically in the page.
            frameLayout.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            // The address goes through ImageUtils.formatImagePath before parsing, the same as
            // image addresses.
            videoView.setVideoURI(Uri.parse(ImageUtils.formatImagePath(path)));
            // A neighbouring page built ahead of time stays stopped until showPage selects it.
            if (position == currentPosition) {
                videoView.start();
            }
            return frameLayout;
        }
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        String thumb = thumbImagesPath != null && position < thumbImagesPath.length ? thumbImagesPath[position] : null;
        // An empty thumbnail string is treated like no thumbnail.
        if (thumb != null && !thumb.isEmpty()) {
            // Glide shows the thumbnail request until the full image arrives.
            Glide.with(this).load(ImageUtils.formatImagePath(path))
                    .thumbnail(Glide.with(this).load(ImageUtils.formatImagePath(thumb)))
                    .into(imageView);
        } else {
            Glide.with(this).load(ImageUtils.formatImagePath(path)).into(imageView);
        }
        // Only image pages get this listener, so a tap on a video page does not close the
        // activity.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return imageView;
    }

    private class ShowAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imagesPath.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Reusing the cached view avoids reloading the image or resetting the video each time
            // ViewPager recreates the page.
            if (pages[position] == null) {
                pages[position] = buildPage(position);
            }
            container.addView(pages[position], new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return pages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is removed from the pager but kept in pages for reuse.
            container.removeView((View) object);
        }
    }
}
