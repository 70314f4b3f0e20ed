// Stand-in for the Hyphenate (Easemob) IM SDK, written from this project's callers (not the vendor's code).
package com.hyphenate.chat;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * IM 客户端入口（单例）：登录状态、聊天管理、连接监听。
 * 登录由本进程内的替身服务处理：接受任何账号与密码，记下当前用户。
 */
public class EMClient {

    private static final EMClient instance = new EMClient();

    private final EMChatManager chatManager = new EMChatManager();
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private volatile String currentUser;

    private EMClient() {
    }

    public static EMClient getInstance() {
        return instance;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    /**
     * 当前登录用户，未登录时为 null
     */
    public String getCurrentUser() {
        return currentUser;
    }

    /**
     * 登录：记下用户，通知连接监听 onConnected，再回调 onSuccess（都在调用线程上）
     */
    public void login(String user, String pwd, EMCallBack callBack) {
        // Any user and password are accepted and login never fails here; the Hyphenate SDK checks
        // the credentials with its server asynchronously and can report onError.
        currentUser = user;
        for (EMConnectionListener listener : connectionListeners) {
            listener.onConnected();
        }
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    public void logout(boolean unbindToken) {
        // unbindToken is ignored; in the Hyphenate SDK, true also unbinds the device's push token.
        currentUser = null;
    }

    public void logout(boolean unbindToken, EMCallBack callBack) {
        logout(unbindToken);
        if (callBack != null) {
            callBack.onSuccess();
        }
    }

    /**
     * 是否有已登录的用户
     */
    public boolean isLoggedInBefore() {
        return currentUser != null;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    /**
     * IM 服务端断开当前账号（如 EMError.USER_LOGIN_ANOTHER_DEVICE、USER_REMOVED）：通知每个连接监听 onDisconnected
     */
    public void reportDisconnected(int errorCode) {
        for (EMConnectionListener listener : connectionListeners) {
            listener.onDisconnected(errorCode);
        }
    }
}
