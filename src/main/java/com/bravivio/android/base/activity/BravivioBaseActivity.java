/*
 * Base Activity for library pages. Each setContentView rebinds the title bar, onPostCreate
 * registers the page with EventBus after the subclass's onCreate, and onResume records the page as
 * the front page that AIntent's prompts use. onDestroy undoes the registration, the progress
 * dialog and the front-page reference. Back handling sets isCheckBack around finish(). The class
 * also provides alerts, progress dialogs, fullscreen modes, permission requests, version checking
 * and a fluent activity starter.
 */
package com.bravivio.android.base.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.R;
import com.bravivio.android.base.server.BaseRequest;
import com.bravivio.android.base.utils.BaseAppUtils;
import com.bravivio.android.base.utils.DensityUtils;
import com.bravivio.android.base.utils.DialogUtils;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.android.base.views.layout.BravivioTabBarLayout;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 所有页面的基类。
 * <ul>
 * <li>标题：布局（或 BravivioBaseSlidingActivity 加上的标题栏）中 id 为 android_base_tvTitle 的 TextView 即 tvTitleView
 * （没有时用页面中 BravivioTabBarLayout 的标题），setTitle 写到它上面，都没有时只用 Activity 自己的标题；id 为 android_base_ivBack 的视图点击后返回（isCheckBack 为 true）；
 * 打开页面时的 "EXTRA_TITLE" 参数自动作为标题（页面自己 setTitle 的优先）。</li>
 * <li>EventBus：onCreate 之后注册本页面（子类的 @Subscribe 方法因此生效），
 * 带 "EXTRA_DO_ACTION" 的 Intent 事件交给 onDefaultEvent(action, intent)。</li>
 * <li>提示、进度框、全屏、权限申请、版本检测、页面跳转等常用方法。</li>
 * </ul>
 */
public class BravivioBaseActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "BravivioBaseActivity";

    /**
     * 打开页面时携带的标题参数
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * EventBus Intent 事件中的动作参数
     */
    public static final String EXTRA_DO_ACTION = "EXTRA_DO_ACTION";

    /**
     * checkPermission 的请求码
     */
    public static final int REQUEST_CODE_PERMISSION = 0x0B01;

    /**
     * 最近一个回到前台的页面（AIntent.doAlert 等在它上面显示）
     */
    private static WeakReference<BravivioBaseActivity> frontActivity;

    /**
     * 当前页面
     */
    protected Context context;

    /**
     * 主线程 Handler
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 表示页面要接收 EventBus 结果（如其他页面发回的 Intent）。基类在 onCreate 之后总会注册页面，
     * 因为有的页面声明了 @Subscribe 方法却不设置它。
     */
    protected boolean isEvent = false;

    /**
     * 为 true 时本次 finish() 来自返回键或标题栏返回按钮（在 finish() 中读取，结束后复位）
     */
    protected boolean isCheckBack = false;

    /**
     * 选项菜单（onCreateOptionsMenu 之后可用，见 onOptionsMenuInitDone）
     */
    protected Menu optionMenu;

    /**
     * 标题文字视图（布局中没有标题栏时为 null）
     */
    protected TextView tvTitleView;

    /**
     * Holds only the dialog from showProgress; AIntent.doShowProgress keeps its own reference, so
     * hideProgress never closes that one.
     */
    private Dialog progressDialog;

    /**
     * 页面 onCreate 完成时的标题，resetTitle 恢复它
     */
    private CharSequence defaultTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so anything that super.onCreate triggers can already use it.
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Read here rather than in onCreate, so the title set during the subclass's onCreate,
        // including an EXTRA_TITLE applied by initTitleBar, becomes what resetTitle restores.
        defaultTitle = getTitle();
        // 子类 onCreate 已执行完，此时注册才能包含子类的 @Subscribe 方法
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume overwrites the reference, so the most recently resumed page stays the front
        // page even after it pauses.
        frontActivity = new WeakReference<>(this);
    }

    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // The page's own progress dialog is dismissed before its window goes away.
        hideProgress();
        // Cleared only if the reference still points to this page, so a newer front page is kept.
        if (frontActivity != null && frontActivity.get() == this) {
            frontActivity = null;
        }
        super.onDestroy();
    }

    /**
     * @return 最近回到前台、尚未销毁的页面，没有时为 null
     */
    public static BravivioBaseActivity getFrontActivity() {
        BravivioBaseActivity activity = frontActivity != null ? frontActivity.get() : null;
        // A page that is finishing or destroyed can no longer host dialogs, so it is reported as
        // null even while the reference is alive.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return null;
        }
        return activity;
    }

    //------------------------------------------------------------------------------ 布局与标题

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // initTitleBar runs after every setContentView variant, so a layout swapped in later gets
        // its title and back button bound again.
        initTitleBar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initTitleBar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initTitleBar();
    }

    /**
     * 绑定标题栏：android_base_toolbar（Toolbar，作为 ActionBar，菜单显示在其中）、android_base_tvTitle、android_base_ivBack；
     * 并把 "EXTRA_TITLE" 参数（没有时为页面原标题）设为标题
     */
    protected void initTitleBar() {
        View toolbar = findViewById(R.id.android_base_toolbar);
        // Skipped when an action bar already exists, because AppCompat throws if the window decor
        // already supplies one.
        if (toolbar instanceof Toolbar && getSupportActionBar() == null) {
            setSupportActionBar((Toolbar) toolbar);
        }
        // The toolbar is searched first, so its title view wins over another android_base_tvTitle
        // elsewhere in the layout.
        View title = toolbar != null ? toolbar.findViewById(R.id.android_base_tvTitle) : null;
        if (title == null) {
            title = findViewById(R.id.android_base_tvTitle);
        }
        if (title == null) {
            // 页面自带的 BravivioTabBarLayout（如网页页面）：标题写到它的标题视图
            BravivioTabBarLayout tabBar = findViewOfType(findViewById(android.R.id.content), BravivioTabBarLayout.class);
            if (tabBar != null) {
                title = tabBar.getTitleView();
            }
        }
        // A view with the title id that is not a TextView is ignored, and tvTitleView keeps any
        // earlier binding.
        if (title instanceof TextView) {
            tvTitleView = (TextView) title;
        }
        View back = toolbar != null ? toolbar.findViewById(R.id.android_base_ivBack) : null;
        if (back == null) {
            back = findViewById(R.id.android_base_ivBack);
        }
        if (back != null) {
            back.setOnClickListener(this);
        }
        CharSequence current = getTitle();
        // Example: with EXTRA_TITLE "Help" the title becomes "Help". Without the extra, the
        // current title is applied again so that it reaches the newly bound tvTitleView.
        setTitle(getExtraTitle(current == null ? "" : current.toString()));
    }

    /**
     * @return root 及其子孙中第一个 type 类型的视图，没有时为 null
     */
    protected static <T extends View> T findViewOfType(View root, Class<T> type) {
        if (root == null) {
            return null;
        }
        // isInstance also matches subclasses of type.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // super.setTitle always runs, so the Activity title and any action bar follow; the bound
        // text view is updated as well.
        if (tvTitleView != null) {
            tvTitleView.setText(title);
        }
    }

    /**
     * 恢复页面原标题（onCreate 完成时的标题），如关闭搜索后
     */
    public void resetTitle() {
        // Before onPostCreate, defaultTitle is null and the title is cleared to an empty string.
        setTitle(defaultTitle != null ? defaultTitle : "");
    }

    /**
     * @return 打开页面时的 "EXTRA_TITLE" 参数，没有时为 defaultTitle
     */
    public String getExtraTitle(String defaultTitle) {
        String title = getIntent() != null ? getIntent().getStringExtra(EXTRA_TITLE) : null;
        // An empty EXTRA_TITLE counts as missing and falls back to defaultTitle.
        return StringUtils.isNotEmpty(title) ? title : defaultTitle;
    }

    /**
     * @return 应用名称
     */
    public String getApplicationName() {
        return BaseAppUtils.getApplicationName(this);
    }

    /**
     * 按 id 取视图（不需强转）
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) findViewById(id);
    }

    //------------------------------------------------------------------------------ 菜单、点击、返回

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 子类先 inflate 菜单，最后调用 super
        optionMenu = menu;
        boolean result = super.onCreateOptionsMenu(menu);
        // The hook runs after super, once the menu holds the items the subclass inflated.
        onOptionsMenuInitDone();
        return result;
    }

    /**
     * 选项菜单已建好，optionMenu 可用
     */
    public void onOptionsMenuInitDone() {
    }

    @Override
    public void onClick(View v) {
        // Only the back view is handled here; a subclass that overrides onClick must call super to
        // keep the back button working.
        if (v.getId() == R.id.android_base_ivBack) {
            isCheckBack = true;
            try {
                finish();
            } finally {
                // The finally block resets the flag even if finish() throws, so a later finish
                // from elsewhere is not taken for a back press.
                isCheckBack = false;
            }
        }
    }

    /**
     * 返回键：有碎片回退等已注册的返回处理时交给它们；否则直接 finish()（isCheckBack 为 true）。
     * 不用系统的默认处理，因为 Android 12 起它可能稍后才结束页面（或只把任务退到后台），finish() 中就读不到 isCheckBack
     */
    @Override
    public void onBackPressed() {
        // Enabled callbacks, such as a fragment back stack or a subclass handler, get the press
        // through the default path, and isCheckBack stays false.
        if (getOnBackPressedDispatcher().hasEnabledCallbacks()) {
            super.onBackPressed();
            return;
        }
        isCheckBack = true;
        try {
            finish();
        } finally {
            isCheckBack = false;
        }
    }

    //------------------------------------------------------------------------------ EventBus

    /**
     * 带 "EXTRA_DO_ACTION" 的 Intent 事件交给 onDefaultEvent（方法名不用 onEvent，以免被子类的 onEvent(Intent) 覆盖）
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseIntentEvent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Events without EXTRA_DO_ACTION are ignored here, though a subclass's own
        // @Subscribe(Intent) methods still receive them. Every registered page gets every posted
        // Intent, so onDefaultEvent implementations must check the action.
        String action = intent.getStringExtra(EXTRA_DO_ACTION);
        if (action != null) {
            onDefaultEvent(action, intent);
        }
    }

    /**
     * 收到 EventBus 动作事件（其他页面发回的结果等）
     *
     * @param action 事件中的 "EXTRA_DO_ACTION"
     * @param data   事件 Intent
     */
    public void onDefaultEvent(String action, Intent data) {
    }

    /**
     * 以 setResult(RESULT_OK, result) 返回并结束；启动参数带 "EXTRA_DO_ACTION" 时再由 EventBus 发出带同一
     * "EXTRA_DO_ACTION" 的 result 副本
     */
    protected void finishWithResult(Intent result) {
        setResult(RESULT_OK, result);

        // The action comes from this page's launch Intent, so a caller that set EXTRA_DO_ACTION
        // when opening it also receives the result through EventBus, besides onActivityResult.
        String doAction = getIntent().getStringExtra(EXTRA_DO_ACTION);
        if (doAction != null && !doAction.isEmpty()) {
            // A copy is posted, so adding the action does not change the Intent already passed to
            // setResult.
            Intent event = new Intent(result);
            event.putExtra(EXTRA_DO_ACTION, doAction);
            EventBus.getDefault().post(event);
        }
        finish();
    }

    //------------------------------------------------------------------------------ 提示

    public void toast(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 提示框（标题“系统提醒”）
     */
    public void alert(String message) {
        alert("系统提醒", message);
    }

    public void alert(String title, String message) {
        // A finishing or destroyed page cannot host a dialog, so the message is shown as a toast
        // instead.
        if (isFinishing() || isDestroyed()) {
            toast(message);
            return;
        }
        DialogUtils.alert(this, title, message);
    }

    /**
     * 提示框，关闭后执行 onClose
     */
    public void alert(String message, final Runnable onClose) {
        if (isFinishing() || isDestroyed()) {
            toast(message);
            // onClose still runs in the fallback, so callers that wait for it to continue are not
            // left hanging.
            if (onClose != null) {
                onClose.run();
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("系统提醒")
                .setMessage(message)
                .setPositiveButton("确定", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onClose != null) {
                            onClose.run();
                        }
                    }
                })
                .show();
    }

    /**
     * 显示进度框（可按返回取消，点外部不关闭），替换之前的进度框
     */
    @SuppressWarnings("deprecation")
    public Dialog showProgress(String message) {
        hideProgress();
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Stored and returned even when it is not shown, so hideProgress and the caller behave the
        // same either way.
        progressDialog = dialog;
        if (!isFinishing() && !isDestroyed()) {
            dialog.show();
        }
        return dialog;
    }

    public void hideProgress() {
        if (progressDialog != null) {
            try {
                // Checking isShowing avoids dismissing a dialog that was never shown because the
                // page was finishing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "hideProgress", e);
            }
            // Cleared after dismissing, and also when dismiss fails, so repeated calls do nothing.
            progressDialog = null;
        }
    }

    //------------------------------------------------------------------------------ 全屏

    /**
     * 全屏，隐藏状态栏（如启动页）
     */
    public void fullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * 沉浸式状态栏：状态栏透明，内容从屏幕顶端开始
     *
     * @param isLight 状态栏是否为浅色背景（图标与文字改为深色）
     * @return true 表示内容已延伸到状态栏下，页面需自己留出状态栏高度；
     * 有标题栏（android_base_toolbar）时由标题栏留出，返回 false
     */
    public boolean fullScreen(boolean isLight) {
        // Before Lollipop the window is left unchanged and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        Window window = getWindow();
        // The translucent flag is cleared and the system-bar-background flag added so that
        // setStatusBarColor takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The light status bar flag exists only from M, so on Lollipop isLight has no effect.
        if (isLight && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        View toolbar = findViewById(R.id.android_base_toolbar);
        if (toolbar != null) {
            // The tag marks the toolbar as already adjusted, so calling fullScreen again does not
            // add the status bar height twice.
            if (toolbar.getTag(R.id.android_base_toolbar) == null) {
                // 标题栏加高一个状态栏高度，内容下移
                int statusBarHeight = DensityUtils.getStatusBarHeight(this);
                ViewGroup.LayoutParams params = toolbar.getLayoutParams();
                // Only fixed heights are enlarged, since wrap_content and match_parent are
                // negative constants. Example: 168px plus a 72px status bar gives 240px, and the
                // top padding also grows by 72px.
                if (params != null && params.height > 0) {
                    params.height += statusBarHeight;
                    toolbar.setLayoutParams(params);
                }
                toolbar.setPadding(toolbar.getPaddingLeft(), toolbar.getPaddingTop() + statusBarHeight,
                        toolbar.getPaddingRight(), toolbar.getPaddingBottom());
                toolbar.setTag(R.id.android_base_toolbar, Boolean.TRUE);
            }
            return false;
        }
        return true;
    }

    //------------------------------------------------------------------------------ 权限

    /**
     * 申请清单中声明、尚未授予的危险权限
     */
    public void checkPermission() {
        PackageManager pm = getPackageManager();
        String[] requested;
        try {
            // GET_PERMISSIONS fills requestedPermissions with every permission in the manifest,
            // including normal ones.
            PackageInfo info = pm.getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            requested = info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (requested == null) {
            return;
        }
        List<String> need = new ArrayList<>();
        for (String permission : requested) {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            try {
                PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                // From P, getProtection gives the base level directly; earlier versions mask it
                // out of protectionLevel, which also carries flag bits.
                int protection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? permissionInfo.getProtection()
                        : permissionInfo.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE;
                // Only dangerous permissions can be requested at runtime; normal and signature
                // ones are skipped.
                if (protection == PermissionInfo.PROTECTION_DANGEROUS) {
                    need.add(permission);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // 系统不认识的权限不申请
            }
        }
        if (!need.isEmpty()) {
            // Results arrive in onRequestPermissionsResult with REQUEST_CODE_PERMISSION; this
            // class handles none of them.
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), REQUEST_CODE_PERMISSION);
        }
    }

    //------------------------------------------------------------------------------ 版本检测

    /**
     * 检测新版本（有新版本时提示下载，已是最新时不提示）
     */
    public void checkAppVersion() {
        checkAppVersion(false);
    }

    /**
     * 检测新版本：向 BaseRequest.checkVersionUrl 提交当前版本，服务器返回的版本比当前新时提示并可打开下载地址
     *
     * @param showResult true 时显示检测进度，已是最新版本或检测失败也提示
     */
    public void checkAppVersion(final boolean showResult) {
        // Without a URL there is no request, no progress and no message, even when showResult is
        // true.
        if (StringUtils.isEmpty(BaseRequest.checkVersionUrl)) {
            Log.w(TAG, "BaseRequest.checkVersionUrl not set");
            return;
        }
        if (showResult) {
            showProgress("正在检测新版本，请稍后……");
        }
        BaseRequest.checkVersion(this, new OKHttpUtils.HttpCallBack() {
            @Override
            public void onCallBack(boolean isSuccess, String message, Object data) {
                // The callback may arrive after the page has closed; it then returns without
                // touching dialogs or toasts.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (showResult) {
                    hideProgress();
                }
                if (!isSuccess) {
                    if (showResult) {
                        toast(StringUtils.isNotEmpty(message) ? message : "版本检测失败！");
                    }
                    return;
                }
                // data may be a parsed JSONObject or a JSON string; anything else, or text that
                // fails to parse, gives null and is treated as already up to date.
                JSONObject version = toJSONObject(data);
                if (version != null && BaseRequest.isNewVersion(context, version)) {
                    showNewVersion(version);
                } else if (showResult) {
                    toast("已是最新版本");
                }
            }
        });
    }

    private static JSONObject toJSONObject(Object data) {
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String) {
            try {
                return JSON.parseObject((String) data);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private void showNewVersion(JSONObject version) {
        final String downloadUrl = BaseRequest.getDownloadUrl(version);
        StringBuilder message = new StringBuilder("最新版本：").append(BaseRequest.getVersionName(version));
        String content = BaseRequest.getVersionContent(version);
        if (StringUtils.isNotEmpty(content)) {
            message.append("\n").append(content);
        }
        // Without a download URL, only an informational alert is shown.
        if (StringUtils.isEmpty(downloadUrl)) {
            alert("发现新版本", message.toString());
            return;
        }
        DialogUtils.confirm(this, "发现新版本，是否下载？", message.toString(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Opened with ACTION_VIEW so the system chooses a handler; if none exists, a
                    // toast shows the URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                } catch (ActivityNotFoundException e) {
                    toast("无法打开下载地址：" + downloadUrl);
                }
            }
        });
    }

    //------------------------------------------------------------------------------ 页面跳转

    /**
     * 打开页面：getActivity(X.class).putExtra(...).startActivity()
     */
    public ActivityStarter getActivity(Class<? extends Activity> cls) {
        // An explicit Intent to cls; extras are added through the returned starter.
        return new ActivityStarter(new Intent(this, cls));
    }

    /**
     * 打开页面的参数与启动
     */
    public class ActivityStarter {

        /**
         * Each starter wraps one Intent, so extras build up across putExtra calls and stay in
         * place if start is called again.
         */
        private final Intent intent;

        ActivityStarter(Intent intent) {
            this.intent = intent;
        }

        public ActivityStarter putExtra(String key, String value) {
            intent.putExtra(key, value);
            return this;
        }

        public ActivityStarter putExtra(String key, boolean value) {
            intent.putExtra(key, value);
            return this;
        }

        public ActivityStarter putExtra(String key, int value) {
            intent.putExtra(key, value);
            return this;
        }

        public ActivityStarter putExtra(String key, int[] value) {
            intent.putExtra(key, value);
            return this;
        }

        public void startActivity() {
            // Launched from the enclosing page, so no new-task flag is needed.
            BravivioBaseActivity.this.startActivity(intent);
        }

        public void startActivityForResult(int requestCode) {
            BravivioBaseActivity.this.startActivityForResult(intent, requestCode);
        }
    }

    //------------------------------------------------------------------------------ 标题栏

    /**
     * 标题栏（布局 android_base_title_bar）：作为 ActionBar 放菜单；标题（setTitle 与 ActionBar.setTitle）写到子视图 android_base_tvTitle
     */
    public static class TitleBar extends Toolbar {

        private CharSequence titleText;

        public TitleBar(Context context) {
            super(context);
        }

        public TitleBar(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        public void setTitle(CharSequence title) {
            // Kept even when there is no android_base_tvTitle child, so getTitle returns what was
            // set rather than the Toolbar's own title.
            titleText = title;
            View view = findViewById(R.id.android_base_tvTitle);
            // When the child exists, super.setTitle is skipped so the Toolbar does not draw a
            // second title beside it.
            if (view instanceof TextView) {
                ((TextView) view).setText(title);
            } else {
                super.setTitle(title);
            }
        }

        @Override
        public CharSequence getTitle() {
            // Returns only the last text passed to setTitle, not the Toolbar's internal title.
            return titleText;
        }
    }
}
