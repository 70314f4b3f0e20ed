/*
 * Drives the browser screen without a real web engine. open and next start the screen that AIntent
 * asks for. showPage reads the loaded asset's title and feeds it to the chrome client. call, send
 * and answer invoke the page bridge and parse the last script it evaluated. calls numbers the
 * callbacks so each answer can be matched to its request by name.
 */
package com.bravivio.fengqiao;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bravivio.android.base.AIntent;
import com.bravivio.android.base.views.control.BravivioWebView;
import com.bravivio.fengqiao.activity.BrowserActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Tests of the browser screen and its pages: open a page as the app does, let the web view report the page's title,
 * and call the script bridge as the page's script does (window.bravivio.call(method, callbackName, argsJsonArray)),
 * reading the answer from the script the bridge evaluates in the web view.
 */
public abstract class PageTest extends AppTest {

    /**
     * Matches the end of the evaluated script, a callback call closed by "); }", capturing the
     * callback's name and its argument text; DOTALL lets the arguments span lines.
     */
    private static final Pattern ANSWER = Pattern.compile("(\\w+)\\((.*)\\); }$", Pattern.DOTALL);
    /**
     * Static and never reset, so names such as answer1 and answer2 stay unique for the whole JVM
     * run.
     */
    private static int calls;

    /** Opens a page as the app does (AIntent.startBrowser) and returns the browser screen it started. */
    protected static BrowserActivity open(String url) {
        AIntent.startBrowser(RuntimeEnvironment.getApplication(), url);
        return next(RuntimeEnvironment.getApplication());
    }

    /** The screen the application context started last (null when none), already started. */
    protected static <T extends Activity> T next(Application from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : AppTest.<T>start(intent);
    }

    protected static BravivioWebView webView(Activity browser) {
        return browser.findViewById(R.id.webView);
    }

    /** The text the title bar shows. */
    protected static String title(Activity browser) {
        return ((TextView) browser.findViewById(R.id.android_base_tvTabTitle)).getText().toString();
    }

    /**
     * The web view loads the page it was given (an asset under file:///android_asset/) and reports the page's
     * &lt;title&gt; to the screen; returns what the title bar then shows.
     */
    protected static String showPage(Activity browser) {
        BravivioWebView webView = webView(browser);
        String url = shadowOf(webView).getLastLoadedUrl();
        String asset = url.substring("file:///android_asset/".length()).split("\\?")[0];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
            // The \A delimiter makes next return the whole stream as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The first title element wins; the non-greedy pattern without DOTALL does not cross
            // lines.
            Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(page);
            if (!m.find()) throw new AssertionError(asset + " has no title");
            shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, m.group(1));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return title(browser);
    }

    /**
     * The page's script calls bravivio.call(method, callbackName, JSON array of args); returns the arguments its
     * callback got right away (e.g. {@code true, "U001"}), or null when it got no answer (yet).
     */
    protected static String call(Activity browser, String method, String... args) {
        String callback = send(browser, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        String answer = answer(browser);
        // The answer counts only if the last evaluated script names this call's callback, so an
        // answer left over from an earlier call gives null.
        return answer != null && shadowOf(webView(browser)).getLastEvaluatedJavascript().contains(callback + "(") ? answer : null;
    }

    /** The page's script calls bravivio.call(...); the main thread has not run it yet. Returns the callback's name. */
    protected static String send(Activity browser, String method, String... args) {
        String callback = "answer" + (++calls);
        // Arguments travel as a JSON array string such as ["a","b"], and the answer reaches the
        // web view only once the main looper idles.
        webView(browser).getBravivioBaseJavaScript().call(method, callback, JSON.toJSONString(args));
        return callback;
    }

    /** The arguments of the last answer the bridge gave the page (e.g. {@code true, 12}), or null when none. */
    protected static String answer(Activity browser) {
        // Idling first lets a bridge answer that is still queued reach the web view.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView(browser)).getLastEvaluatedJavascript();
        if (script == null) return null;
        Matcher m = ANSWER.matcher(script);
        return m.find() ? m.group(2) : null;
    }
}
