package com.bravivio.fengqiao;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.utils.OKHttpUtils;
import com.bravivio.base.easemob.EConfig;
import com.bravivio.base.easemob.EConstant;
import com.bravivio.fengqiao.entity.UserEntity;
import com.bravivio.fengqiao.server.ServerRequest;
import com.hyphenate.chat.EMClient;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's Robolectric tests: the app-server stand-in runs in this JVM (AppServerListener) and
 * FQApplication points at it. Helpers to sign in, start screens as the app does, and wait for server answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Screens this test opened: destroyed after it and their windows removed (as Android does after onDestroy, so
     * their views detach), so none of them goes on taking events (a chat marking messages read) in later tests.
     */
    private final List<Activity> screens = new ArrayList<>();

    /**
     * Runs before each test, so the callback is registered on that test's Application, and every
     * activity created afterwards lands in screens, however it was started.
     */
    @Before
    public void trackScreens() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    @After
    public void closeScreens() {
        // Reversing the list destroys the most recently opened screen first, so a screen started
        // from another goes before the one that started it.
        Collections.reverse(screens);
        for (Activity activity : screens) {
            // Screens the test already finished skip onDestroy but still have their windows
            // removed below.
            if (!activity.isDestroyed()) InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
            // peekDecorView gives null when the screen never built its window view, and then there
            // is nothing to detach.
            View decor = activity.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) activity.getWindowManager().removeViewImmediate(decor);
        }
    }

    /** Signs in as a seed user the way LoginActivity does (user saved, IM signed in) without the screen. */
    protected static UserEntity signIn(String userName) {
        // The user record is read from the answer's data member and stored as the app's current
        // user before the IM sign-in, which uses its user code.
        JSONObject answer = post("user/login", "username", userName, "password", "e14fcd72fc01736928c70c08a0328de5");
        UserEntity user = JSON.parseObject(answer.getString("data"), UserEntity.class);
        FQApplication.setUser(user);
        EMClient.getInstance().login(user.getUserCode(), "bravivio", null);
        return user;
    }

    /** Waits for the app's background answers (okhttp) and runs what they post on the main thread. */
    protected static void settle() {
        // Fifteen pauses of 60 ms give the app at least about 0.9 s, running main-thread work each
        // time, even when no call is in flight yet.
        for (int i = 0; i < 15; i++) {
            pause();
        }
        // On a loaded machine answers (and chains of them) can take longer: go on while okhttp still has calls
        Dispatcher dispatcher = httpClient().dispatcher();
        // The extra wait is capped at 10 s beyond the first 0.9 s. A call that never ends makes
        // settle return instead of hanging, and the test then sees whatever state was reached.
        long deadline = System.currentTimeMillis() + 10_000;
        while (dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() > 0 && System.currentTimeMillis() < deadline) {
            pause();
        }
        // A last idle runs whatever the final answers posted after the loop stopped waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pause() {
        try {
            Thread.sleep(60);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Idling after the sleep runs the callbacks that okhttp threads posted to the main looper
        // while it slept.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The client behind OKHttpUtils, whose dispatcher counts the app's calls still running or queued. */
    private static OkHttpClient httpClient() {
        try {
            // Reads the private client field of the OKHttpUtils singleton. A renamed field becomes
            // an AssertionError instead of a wait that silently counts nothing.
            Field client = OKHttpUtils.class.getDeclaredField("client");
            client.setAccessible(true);
            return (OkHttpClient) client.get(OKHttpUtils.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen from an Intent as Android would (implicit actions resolved through the manifest). */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        // An implicit intent carries no component, so the package manager resolves its action
        // through the manifest. A copy with the resolved component is used, and the caller's
        // intent is left as it was.
        if (intent.getComponent() == null) {
            intent = new Intent(intent).setComponent(RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(intent, 0).getComponentInfo().getComponentName());
        }
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup drives create, start and resume and makes the screen visible. settle then lets
            // its first server requests answer before the screen is returned.
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen the given one started last (null when none), already started. */
    protected static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second next for the same
        // start gives null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : AppTest.<T>start(intent);
    }

    /** Posts a form to the server stand-in directly (to set up or check its state), as the given user when named. */
    protected static JSONObject post(String path, Object... keyValues) {
        FormBody.Builder form = new FormBody.Builder();
        // Arguments come in key, value pairs, each turned into text with String.valueOf;
        // post("user/login", "username", "u1") sends username=u1.
        for (int i = 0; i < keyValues.length; i += 2) form.add(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
        try {
            // A fresh client with a 10 s read timeout is built for each call, so these requests
            // stay outside the app's dispatcher that settle watches.
            String body = new OkHttpClient.Builder().readTimeout(10, TimeUnit.SECONDS).build()
                    .newCall(new Request.Builder().url(ServerRequest.mainUrl + path).post(form.build()).build())
                    .execute().body().string();
            return JSON.parseObject(body);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The first shown TextView under root whose text is exactly this, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends TextView> T find(View root, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so text on a
        // hidden or gone branch is not found.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this type under root, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Unlike the text search, this one does not check visibility. It searches depth first and
        // returns the first match in child order.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Turns on a chat function this app leaves off, for this test (FQApplication sets the functions again for each test). */
    @SuppressWarnings("unchecked")
    protected static void openFunction(EConstant.ChatFunctionEnum function) {
        try {
            // The static set is changed in place through reflection; get(null) works because the
            // field belongs to the class, not an instance.
            Field open = EConfig.class.getDeclaredField("openFunctions");
            open.setAccessible(true);
            ((Set<EConstant.ChatFunctionEnum>) open.get(null)).add(function);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Builds a JSONObject, which is a Map, from key, value pairs and keeps each value's type;
     * map("a", 1) holds the Integer 1 under "a".
     */
    protected static Map<String, Object> map(Object... keyValues) {
        JSONObject map = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) map.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
        return map;
    }
}
