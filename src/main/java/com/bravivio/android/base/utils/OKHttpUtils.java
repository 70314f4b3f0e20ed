package com.bravivio.android.base.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bravivio.android.base.entity.SimpleHttpCallBack;
import com.bravivio.android.base.entity.dao.AppCacheEntity;
import com.bravivio.android.base.entity.dao.AppCacheHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 网络请求工具（okhttp3）。
 * <p>
 * 所有请求都是表单 POST；参数里有 File 值时改为 multipart 上传。每个请求都带上 addFinalParams 加入的公共参数，
 * 发出前交给 OnRequestListener（例如加 token 请求头）。
 * 服务器返回 {"success": true|false, "msg": "…", "data": …}，回调得到 (success, msg, data)，
 * data 为 fastjson 解析出的值（JSONObject / JSONArray / String / Number / null）。
 */
public class OKHttpUtils {

    private static final String TAG = "OKHttpUtils";
    private static final String NET_ERROR = "网络连接失败，请检查网络！";
    private static final String PARSE_ERROR = "数据解析失败！";

    private static OKHttpUtils instance;
    private static OnRequestListener onRequestListener;
    // 每个请求都带上的公共参数（如登录用户的 userId、userCode）
    private static final Map<String, Object> finalParams = new LinkedHashMap<>();

    private final OkHttpClient client;
    private final Handler mainHandler;

    private OKHttpUtils() {
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized OKHttpUtils getInstance() {
        if (instance == null) {
            instance = new OKHttpUtils();
        }
        return instance;
    }

    /**
     * 同 getInstance()；请求缓存使用应用的上下文，与传入的 context 无关
     */
    public static OKHttpUtils getInstance(Context context) {
        return getInstance();
    }

    /**
     * 设置请求发出前的监听（可修改请求，例如加请求头）
     */
    public static void setOnRequestListener(OnRequestListener listener) {
        onRequestListener = listener;
    }

    /**
     * 加入每个请求都带上的公共参数；value 为 null 时移除
     */
    public static void addFinalParams(String key, Object value) {
        synchronized (finalParams) {
            if (value == null) {
                finalParams.remove(key);
            } else {
                finalParams.put(key, value);
            }
        }
    }

    /**
     * 移除公共参数
     */
    public static void removeFinalParams(String key) {
        synchronized (finalParams) {
            finalParams.remove(key);
        }
    }

    /**
     * 异步 POST，不使用缓存，回调在主线程
     */
    public void post(String url, Map<String, Object> params, HttpCallBack callBack) {
        post(url, params, callBack, true, false, true);
    }

    /**
     * 异步 POST
     *
     * @param mainThread true：回调在主线程；false：回调在网络线程
     * @param useCache   true：先回调本地缓存的结果（isCacheData = true），再回调网络结果；成功的网络结果存入缓存
     */
    public void post(String url, Map<String, Object> params, HttpCallBack callBack, boolean mainThread, boolean useCache) {
        post(url, params, callBack, mainThread, useCache, true);
    }

    /**
     * 异步 POST
     *
     * @param mainThread true：回调在主线程；false：回调在网络线程
     * @param useCache   true：成功的网络结果存入缓存
     * @param readCache  useCache 时是否先回调本地缓存的结果；false 时只请求网络并刷新缓存（静默刷新）
     */
    public void post(final String url, Map<String, Object> params, final HttpCallBack callBack,
                     final boolean mainThread, final boolean useCache, boolean readCache) {
        final Map<String, Object> allParams = new LinkedHashMap<>();
        synchronized (finalParams) {
            allParams.putAll(finalParams);
        }
        if (params != null) {
            allParams.putAll(params);
        }
        final String cacheKey = getCacheKey(url, allParams);

        // 有缓存时先交出缓存结果；之后的网络失败不再回调（调用方已有数据）
        boolean cacheDelivered = false;
        if (useCache && readCache) {
            AppCacheEntity cacheEntity = null;
            try {
                cacheEntity = AppCacheHelper.getCache(cacheKey);
            } catch (Exception e) {
                Log.w(TAG, "read cache failed: " + url, e);
            }
            if (cacheEntity != null && cacheEntity.getCacheContent() != null) {
                cacheDelivered = deliverBody(callBack, cacheEntity.getCacheContent(), true, mainThread);
            }
        }
        final boolean hasCacheAnswer = cacheDelivered;

        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url).post(buildBody(allParams));
            if (onRequestListener != null) {
                onRequestListener.onBeforeRequest(builder);
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "bad request: " + url, e);
            if (!hasCacheAnswer) {
                deliver(callBack, false, NET_ERROR, null, false, mainThread);
            }
            return;
        }

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "request failed: " + url, e);
                if (!hasCacheAnswer) {
                    deliver(callBack, false, NET_ERROR, null, false, mainThread);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                String body;
                try {
                    if (!response.isSuccessful()) {
                        if (!hasCacheAnswer) {
                            deliver(callBack, false, "服务器异常（" + response.code() + "）", null, false, mainThread);
                        }
                        return;
                    }
                    body = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    Log.w(TAG, "read response failed: " + url, e);
                    if (!hasCacheAnswer) {
                        deliver(callBack, false, NET_ERROR, null, false, mainThread);
                    }
                    return;
                } finally {
                    response.close();
                }
                JSONObject envelope = parseEnvelope(body);
                if (envelope == null && hasCacheAnswer) {
                    return;
                }
                if (envelope != null && envelope.getBooleanValue("success") && useCache) {
                    try {
                        AppCacheHelper.setCache(url, cacheKey, body);
                    } catch (Exception e) {
                        Log.w(TAG, "write cache failed: " + url, e);
                    }
                }
                deliverEnvelope(callBack, envelope, false, mainThread);
            }
        });
    }

    /**
     * 删除该地址的全部请求缓存（不论参数）
     */
    public void deleteCache(String url) {
        AppCacheHelper.deleteCacheByTag(url);
    }

    /**
     * 删除该地址加这组参数（含公共参数）的请求缓存
     */
    public void deleteCache(String url, Map<String, Object> params) {
        Map<String, Object> allParams = new LinkedHashMap<>();
        synchronized (finalParams) {
            allParams.putAll(finalParams);
        }
        if (params != null) {
            allParams.putAll(params);
        }
        AppCacheHelper.deleteCache(getCacheKey(url, allParams));
    }

    /**
     * 检查地址是否可访问（同步，需在子线程调用）
     *
     * @return 服务器对该地址返回成功状态时为 true
     */
    public boolean ping(String url) {
        try {
            Request.Builder builder = new Request.Builder().url(url).head();
            if (onRequestListener != null) {
                onRequestListener.onBeforeRequest(builder);
            }
            Response response = client.newCall(builder.build()).execute();
            try {
                if (response.code() != 405) {
                    return response.isSuccessful();
                }
            } finally {
                response.close();
            }
            // 不支持 HEAD 的服务器改用 GET（只看状态，不读内容）
            builder = new Request.Builder().url(url).get();
            if (onRequestListener != null) {
                onRequestListener.onBeforeRequest(builder);
            }
            response = client.newCall(builder.build()).execute();
            try {
                return response.isSuccessful();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "ping failed: " + url, e);
            return false;
        }
    }

    /**
     * 异步下载文件到 savePath。回调都在下载线程：
     * 下载中 onDownLoad(文件大小（未知时为 -1）, 已下载大小, savePath)，返回 false 取消下载（删除未完成的文件）；
     * 完成后再回调一次 onDownLoad(文件大小, 文件大小, 文件路径)；失败时 onDownFail(原因)。
     */
    public void downFile(Context context, final String url, final String savePath, final HttpDownFileCallBack callBack) {
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url).get();
            if (onRequestListener != null) {
                onRequestListener.onBeforeRequest(builder);
            }
            request = builder.build();
        } catch (Exception e) {
            Log.w(TAG, "bad download url: " + url, e);
            callBack.onDownFail("下载地址错误");
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "download failed: " + url, e);
                callBack.onDownFail(NET_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File target = new File(savePath);
                File temp = new File(savePath + ".download");
                try {
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) {
                        callBack.onDownFail("下载失败（" + response.code() + "）");
                        return;
                    }
                    File parent = target.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        callBack.onDownFail("无法创建目录：" + parent.getPath());
                        return;
                    }
                    long total = body.contentLength();
                    long read = 0;
                    boolean goOn = true;
                    InputStream in = body.byteStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            read += len;
                            if ((total < 0 || read < total) && !callBack.onDownLoad(total, read, savePath)) {
                                goOn = false;
                                break;
                            }
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                    if (!goOn) {
                        call.cancel();
                        temp.delete();
                        return;
                    }
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!temp.renameTo(target)) {
                        temp.delete();
                        callBack.onDownFail("无法保存文件：" + savePath);
                        return;
                    }
                    callBack.onDownLoad(read, read, target.getAbsolutePath());
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + url, e);
                    temp.delete();
                    callBack.onDownFail(NET_ERROR);
                } finally {
                    response.close();
                }
            }
        });
    }

    //------------------------------------------------------------------------------------------

    private static RequestBody buildBody(Map<String, Object> params) {
        boolean multipart = false;
        for (Object value : params.values()) {
            if (value instanceof File) {
                multipart = true;
                break;
            }
        }
        if (multipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (value instanceof File) {
                    File file = (File) value;
                    String mime = URLConnection.guessContentTypeFromName(file.getName());
                    MediaType mediaType = MediaType.parse(mime != null ? mime : "application/octet-stream");
                    builder.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(mediaType, file));
                } else {
                    builder.addFormDataPart(entry.getKey(), formatValue(value));
                }
            }
            return builder.build();
        }
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), formatValue(entry.getValue()));
            }
        }
        return builder.build();
    }

    /**
     * 文本、数字、布尔值按原样，其余对象按 JSON 发送
     */
    private static String formatValue(Object value) {
        if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        }
        return JSON.toJSONString(value);
    }

    /**
     * 缓存键：地址 + 按键排序的参数（含公共参数，所以不同用户的缓存互不相混）
     */
    private static String getCacheKey(String url, Map<String, Object> params) {
        StringBuilder key = new StringBuilder(url).append('?');
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            Object value = entry.getValue() instanceof File ? ((File) entry.getValue()).getAbsolutePath() : formatValue(entry.getValue());
            key.append(entry.getKey()).append('=').append(value).append('&');
        }
        return key.toString();
    }

    private static JSONObject parseEnvelope(String body) {
        try {
            return JSON.parseObject(body);
        } catch (Exception e) {
            Log.w(TAG, "bad response: " + body, e);
            return null;
        }
    }

    private boolean deliverBody(HttpCallBack callBack, String body, boolean isCacheData, boolean mainThread) {
        JSONObject envelope = parseEnvelope(body);
        if (envelope == null) {
            return false;
        }
        deliverEnvelope(callBack, envelope, isCacheData, mainThread);
        return true;
    }

    private void deliverEnvelope(HttpCallBack callBack, JSONObject envelope, boolean isCacheData, boolean mainThread) {
        if (envelope == null) {
            deliver(callBack, false, PARSE_ERROR, null, isCacheData, mainThread);
            return;
        }
        boolean success = envelope.getBooleanValue("success");
        String msg = envelope.getString("msg");
        if (msg == null) {
            msg = success ? "" : "请求失败！";
        }
        deliver(callBack, success, msg, envelope.get("data"), isCacheData, mainThread);
    }

    private void deliver(final HttpCallBack callBack, final boolean success, final String msg, final Object data,
                         final boolean isCacheData, boolean mainThread) {
        if (callBack == null) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (callBack instanceof SimpleHttpCallBack) {
                    SimpleHttpCallBack<?> simpleHttpCallBack = (SimpleHttpCallBack<?>) callBack;
                    // 已取消的请求不再回调
                    if (simpleHttpCallBack.isCancelRequest()) {
                        return;
                    }
                    simpleHttpCallBack.isCacheData = isCacheData;
                }
                callBack.onCallBack(success, msg, data);
            }
        };
        if (mainThread) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    //------------------------------------------------------------------------------------------

    /**
     * 请求结果回调
     */
    public interface HttpCallBack {
        /**
         * @param isSuccess 服务器返回的 success
         * @param message   服务器返回的 msg，网络失败时为失败原因
         * @param data      服务器返回的 data（JSONObject / JSONArray / String / Number / null）
         */
        void onCallBack(boolean isSuccess, String message, Object data);
    }

    /**
     * 请求发出前的监听
     */
    public interface OnRequestListener {
        void onBeforeRequest(Request.Builder builder);
    }

    /**
     * 文件下载回调（在下载线程）
     */
    public interface HttpDownFileCallBack {
        /**
         * @param fileSize     文件大小（未知时为 -1；完成时等于 readSize）
         * @param readSize     已下载大小
         * @param downLoadPath 文件保存路径
         * @return false 取消下载
         */
        boolean onDownLoad(long fileSize, long readSize, String downLoadPath);

        void onDownFail(String errorMsg);
    }
}
