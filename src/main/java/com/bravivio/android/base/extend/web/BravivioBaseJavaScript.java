/*
 * Bridges page script to native code through one entry point. call posts each request to the main
 * thread, where invoke parses the JSON argument array into strings. It then finds a public
 * non-static method on the target class by name and argument count, creates a fresh target
 * instance linked back to this bridge, and calls it with a WebResponse as the first argument.
 * WebResponse sends any result back as a guarded callbackName(success, json) script on the main
 * thread. Target instances share the UI listener and the pending response with the receiving
 * bridge through host, so state they set outlives the call.
 */
package com.bravivio.android.base.extend.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bravivio.android.base.views.control.BravivioWebView;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

/**
 * 网页脚本桥：网页通过它调用本地方法。
 * <p>
 * 唯一入口（注入网页的对象名为 {@link #JS_NAME}，即 window.bravivio）：
 * <pre>
 *   bravivio.call(method, callbackName, argsJsonArray)
 * </pre>
 * <ul>
 * <li>method：目标类的公开方法名（目标类见 {@link #setTargetClass(Class)}，默认为 AConfig.getTargetJavaScriptClass()）；</li>
 * <li>callbackName：网页里回答用的函数名（如 "onUserId"、"app.onSearch"），空字符串表示不需要回答；
 * 本地以 callbackName(success, data) 回答，success 为 true/false，data 为结果的 JSON（fastjson）；</li>
 * <li>argsJsonArray：参数的 JSON 数组文本，每一项按字符串传给方法（数字、对象传其 JSON 文本，null 传 null），
 * 无参数时为 "[]"（或空）。</li>
 * </ul>
 * 例：
 * <pre>
 *   bravivio.call("getUserId", "onUserId", "[]");                      // → onUserId(true, 12)
 *   bravivio.call("setRightButton", "", '["保存", "doSave"]');          // 不需要回答
 *   bravivio.call("postEvent", "", '["refreshWork"]');                 // EventBus 发出 "WebViewEvent:refreshWork"
 * </pre>
 * 目标类的方法：公开、名称为 method、参数为 (WebResponse, String × 参数个数)，按名称和参数个数查找（可重载不同个数）。
 * 每次调用新建一个目标类实例（无参构造），设好 webView、handler，在主线程调用；方法用 WebResponse.callBack 回答，
 * 可以稍后回答（保存 WebResponse 或 setWebResponse 交给宿主页面）。找不到方法、参数不对或方法抛错时回答
 * callbackName(false, "错误说明")。
 * <p>
 * 网页选择文件（&lt;input type="file"&gt;）由 BravivioWebView.BravivioWebChromeClient 交给宿主页面选择并上传，
 * 上传结果以 {@link #FILE_UPLOAD_CALLBACK}(success, data) 回答网页（见 getWebResponse / setWebResponse）。
 */
public class BravivioBaseJavaScript {

    private static final String TAG = "BravivioBaseJavaScript";

    /**
     * 注入网页的脚本对象名
     */
    public static final String JS_NAME = "bravivio";

    /**
     * 网页选择文件后，上传结果回答的网页函数名
     */
    public static final String FILE_UPLOAD_CALLBACK = "onBravivioFileUpload";

    /**
     * 网页事件的前缀：postEvent("refreshUser") 发出 "WebViewEvent:refreshUser"
     */
    public static final String EVENT_PREFIX = "WebViewEvent:";

    /**
     * Accepts only identifier chains joined by dots, such as onResult or app.onResult. WebResponse
     * replaces any other name with null, so no other text is ever put into the evaluated callback
     * script.
     */
    private static final Pattern CALLBACK_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    /**
     * invoke copies both fields into each target instance, so targets use the same web view and
     * main-thread handler as the bridge that received the call.
     */
    protected BravivioWebView webView;
    protected Handler handler;

    /**
     * When null, calls resolve against this base class itself, where postEvent(WebResponse,
     * String) is the only method findMethod can match.
     */
    private Class<?> targetClass;
    /**
     * These two are used only where host is null; on target instances the accessors forward to the
     * host instead.
     */
    private OnWebViewUIListener onWebViewUIListener;
    private WebResponse webResponse;
    /**
     * 目标类实例所属的脚本桥（目标实例的界面监听和待回答对象都用它的）
     */
    private BravivioBaseJavaScript host;

    /**
     * 目标类用（反射创建）
     */
    public BravivioBaseJavaScript() {
        // The handler is bound to the main looper so that work posted from the script thread runs
        // on the UI thread. This public no-arg constructor is required because invoke builds
        // targets with newInstance.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public BravivioBaseJavaScript(BravivioWebView webView) {
        this();
        this.webView = webView;
    }

    /**
     * 网页调用本地方法的唯一入口（在网页的脚本线程上调用，转到主线程执行）
     *
     * @param method        目标类的方法名
     * @param callbackName  回答用的网页函数名，空表示不回答
     * @param argsJsonArray 参数的 JSON 数组
     */
    @JavascriptInterface
    public void call(final String method, final String callbackName, final String argsJsonArray) {
        // JavascriptInterface methods run on a WebView background thread, so the request is posted
        // to the main thread; call returns before the native method has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                invoke(method, callbackName, argsJsonArray);
            }
        });
    }

    private void invoke(String method, String callbackName, String argsJsonArray) {
        // The response is created first so that every failure below can answer the page. With an
        // empty or rejected callbackName, all of these answers are silently dropped.
        WebResponse response = new WebResponse(webView, callbackName);
        String[] args;
        try {
            // Malformed text such as "[1," answers false with the raw text and stops before any
            // method lookup.
            args = parseArgs(argsJsonArray);
        } catch (Exception e) {
            response.callBack(false, "参数格式错误：" + argsJsonArray);
            return;
        }
        Class<?> target = targetClass != null ? targetClass : BravivioBaseJavaScript.class;
        // Lookup goes by argument count: a two-item array needs a public method taking
        // (WebResponse, String, String).
        Method targetMethod = findMethod(target, method, args.length);
        if (targetMethod == null) {
            response.callBack(false, "没有找到方法：" + method + "（" + args.length + "个参数）");
            return;
        }
        try {
            // Each call gets a new instance, so target fields never survive between calls; state
            // that must persist goes through the host-forwarding accessors. The cast cannot fail
            // because findMethod accepts only subclasses, and instantiation errors such as an
            // abstract class fall into the generic catch.
            BravivioBaseJavaScript instance = (BravivioBaseJavaScript) target.newInstance();
            instance.webView = webView;
            instance.handler = handler;
            // Setting host routes the target's listener and pending-response accessors back to
            // this bridge.
            instance.host = this;
            // Arguments shift one place so the response fills the first parameter; for two args,
            // values is [response, arg0, arg1].
            Object[] values = new Object[args.length + 1];
            values[0] = response;
            System.arraycopy(args, 0, values, 1, args.length);
            targetMethod.invoke(instance, values);
        } catch (InvocationTargetException e) {
            // Exceptions thrown inside the target method arrive wrapped in
            // InvocationTargetException, so the cause's message is sent; String.valueOf turns a
            // null message into the text null.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            Log.e(TAG, "call " + method + " failed", cause);
            response.callBack(false, String.valueOf(cause.getMessage()));
        } catch (Exception e) {
            Log.e(TAG, "call " + method + " failed", e);
            response.callBack(false, String.valueOf(e.getMessage()));
        }
    }

    /**
     * 公开的 (WebResponse, String...) 方法，名称与参数个数相同
     */
    private static Method findMethod(Class<?> target, String name, int argCount) {
        // Rejecting null names and classes outside this hierarchy lets invoke cast the new
        // instance without a check.
        if (name == null || !BravivioBaseJavaScript.class.isAssignableFrom(target)) {
            return null;
        }
        for (Method m : target.getMethods()) {
            // Static methods and setWebResponse are skipped; setWebResponse(WebResponse) would
            // otherwise match a zero-argument call from the page.
            if (!m.getName().equals(name) || Modifier.isStatic(m.getModifiers()) || "setWebResponse".equals(name)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            // The parameter count must be argCount + 1 with WebResponse first, which is how
            // overloads that differ only in count are told apart.
            if (types.length != argCount + 1 || types[0] != WebResponse.class) {
                continue;
            }
            boolean allString = true;
            for (int i = 1; i < types.length; i++) {
                if (types[i] != String.class) {
                    allString = false;
                    break;
                }
            }
            if (allString) {
                return m;
            }
        }
        return null;
    }

    private static String[] parseArgs(String argsJsonArray) {
        // Null, empty or whitespace-only text means no arguments, so a method taking only
        // (WebResponse) is looked up.
        if (argsJsonArray == null || argsJsonArray.trim().isEmpty()) {
            return new String[0];
        }
        JSONArray array = JSON.parseArray(argsJsonArray);
        String[] args = new String[array.size()];
        for (int i = 0; i < array.size(); i++) {
            Object item = array.get(i);
            // Strings pass through unchanged and JSON null becomes Java null; numbers, booleans,
            // objects and arrays are serialized again, so [12, {"a":1}] yields the strings 12 and
            // {"a":1}.
            if (item == null || item instanceof String) {
                args[i] = (String) item;
            } else {
                args[i] = JSON.toJSONString(item);
            }
        }
        return args;
    }

    /**
     * 网页方法：发出网页事件，EventBus 发送字符串 "WebViewEvent:" + eventName（如 refreshUser、refreshWork），回答 true
     */
    public void postEvent(WebResponse webResponse, String eventName) {
        // A plain String is posted, so subscribers must accept String events and compare against
        // EVENT_PREFIX plus the name; the reply echoes the event name.
        EventBus.getDefault().post(EVENT_PREFIX + eventName);
        webResponse.callBack(true, eventName);
    }

    /**
     * 设置网页调用的目标类（BravivioBaseJavaScript 的子类）
     */
    public void setTargetClass(Class<?> targetClass) {
        // invoke reads this on every call, so a change affects later calls only. A class outside
        // this hierarchy makes every call answer method not found.
        this.targetClass = targetClass;
    }

    public OnWebViewUIListener getOnWebViewUIListener() {
        // Follows host links until it reaches an object whose host is null; for a target, that is
        // normally the bridge that received the call.
        return host != null ? host.getOnWebViewUIListener() : onWebViewUIListener;
    }

    public void setOnWebViewUIListener(OnWebViewUIListener onWebViewUIListener) {
        if (host != null) {
            host.setOnWebViewUIListener(onWebViewUIListener);
        } else {
            this.onWebViewUIListener = onWebViewUIListener;
        }
    }

    /**
     * 等待稍后回答的网页请求（如选择文件后的上传结果）
     */
    public WebResponse getWebResponse() {
        // A target can store its WebResponse here so the host page answers later, for example with
        // the file upload result.
        return host != null ? host.getWebResponse() : webResponse;
    }

    public void setWebResponse(WebResponse webResponse) {
        if (host != null) {
            host.setWebResponse(webResponse);
        } else {
            this.webResponse = webResponse;
        }
    }

    /**
     * 回答网页的一次调用：在网页里执行 callbackName(success, data 的 JSON)
     */
    public static class WebResponse {

        private final BravivioWebView webView;
        private final String callbackName;
        /**
         * This handler is bound to the main looper, so callBack can be called from any thread
         * while evaluateJavascript still runs on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        /**
         * @param callbackName 网页函数名（如 onResult、app.onResult）；空或不是函数名时不回答
         */
        public WebResponse(BravivioWebView webView, String callbackName) {
            this.webView = webView;
            // A name that fails CALLBACK_NAME, such as alert(1) or one containing spaces, is
            // logged and replaced by null, which silences every later callBack.
            if (callbackName != null && !callbackName.isEmpty() && !CALLBACK_NAME.matcher(callbackName).matches()) {
                Log.w(TAG, "not a function name, no answer: " + callbackName);
                callbackName = null;
            }
            this.callbackName = callbackName;
        }

        /**
         * 回答网页（任何线程都可调用）
         *
         * @param success 是否成功
         * @param data    结果，转为 JSON 交给网页
         */
        public void callBack(boolean success, Object data) {
            // With no web view (for example a bridge built with the no-arg constructor) or no
            // callback name, the answer is dropped without an error.
            if (webView == null || callbackName == null || callbackName.isEmpty()) {
                return;
            }
            // fastjson turns 12 into 12, true into true and strings into quoted literals. U+2028
            // and U+2029 are escaped because older JavaScript treats them as line terminators
            // inside string literals, which would break the script.
            String json = JSON.toJSONString(data).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
            // The typeof guard makes a missing page function a no-op; callBack(true, 12) for
            // onUserId runs if (typeof onUserId === 'function') { onUserId(true, 12); }.
            final String script = "if (typeof " + callbackName + " === 'function') { " + callbackName + "(" + success + ", " + json + "); }";
            // Posting is used even on the main thread, so the script always runs after the current
            // work finishes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.evaluateJavascript(script, null);
                }
            });
        }
    }

    /**
     * 网页控制宿主页面界面（标题栏按钮、菜单、搜索框），由宿主页面实现
     */
    public interface OnWebViewUIListener {

        /**
         * 标题栏分段按钮
         *
         * @param titles        逗号分隔的标题（至少两个）
         * @param clickFunction 选中时调用的网页函数名，参数为序号
         */
        void setTabButton(String titles, String clickFunction);

        /**
         * 标题栏右侧按钮
         *
         * @param title         文字，以 "@image" 结尾时为图片地址
         * @param clickFunction 点击时调用的网页函数名
         * @param messageNumber 角标数字，"0" 为不显示
         */
        void setRightButton(String title, String clickFunction, String messageNumber);

        /**
         * 标题栏右侧菜单
         *
         * @param iconUrl       菜单按钮图标
         * @param menuTexts     逗号分隔的菜单文字
         * @param menuIcons     逗号分隔的菜单图标
         * @param clickFunction 点击菜单项时调用的网页函数名，参数为序号
         */
        void setRightMenu(String iconUrl, String menuTexts, String menuIcons, String clickFunction);

        /**
         * 标题栏搜索框
         *
         * @param searchHint    提示文字，以 "@readonly" 结尾时只读（点击调用 clickFunction）
         * @param clickFunction 搜索时调用的网页函数名，参数为搜索词
         */
        void setSearch(String searchHint, String clickFunction);

        /**
         * @return 搜索框当前文字
         */
        String getSearchValue();

        /**
         * 宿主页面销毁时释放网页
         */
        void destroy();
    }
}
