/*
 * Turns the raw onCallBack(success, message, data) into a typed onCallBackEntity. It reads T from
 * the concrete subclass's generic superclass and converts data with fastjson. When T cannot be
 * resolved, data is passed on unchanged through an unchecked cast. When conversion throws, success
 * becomes false and the entity null. flag and isCacheData are never read here and are left to
 * callers; cancelRequest is volatile, so a cancel on one thread is seen by the thread delivering
 * the result.
 */
package com.bravivio.android.base.entity;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.bravivio.android.base.utils.OKHttpUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 请求回调：先 onCallBack(success, msg, data)，再 onCallBackEntity(success, msg, T)。
 * T 取自匿名子类的泛型参数（如 new SimpleHttpCallBack&lt;List&lt;UserEntity&gt;&gt;(){}），用 fastjson 由 data 解析；
 * 取不到 T（原始类型使用）时 onCallBackEntity 得到 data 本身。
 * data 为空而 T 是列表时得到空列表；解析失败时 success 为 false。
 *
 * @param <T> 结果类型
 */
public class SimpleHttpCallBack<T> implements OKHttpUtils.HttpCallBack {

    private static final String TAG = "SimpleHttpCallBack";

    /**
     * 供调用方使用的标记，初始为 true（常用于同一请求的缓存与网络两次回调只处理第一次）
     */
    public boolean flag = true;

    /**
     * 本次回调是否为本地缓存的结果
     */
    public boolean isCacheData;

    private volatile boolean cancelRequest;

    @Override
    @SuppressWarnings("unchecked")
    public void onCallBack(boolean isSuccess, String message, Object data) {
        // Resolved by reflection on every call; nothing is cached.
        Type type = getEntityType();
        if (type == null) {
            // The cast is unchecked because of erasure, so a mismatched type shows up only where
            // the subclass uses the entity.
            onCallBackEntity(isSuccess, message, (T) data);
            return;
        }
        T entity;
        try {
            entity = (T) parseEntity(data, type);
        } catch (Exception e) {
            Log.w(TAG, "parse " + type + " failed: " + data, e);
            // The original success flag and message are replaced by this failure.
            onCallBackEntity(false, "数据解析失败！", null);
            return;
        }
        onCallBackEntity(isSuccess, message, entity);
    }

    /**
     * @param isSuccess 是否成功
     * @param message   提示信息
     * @param entity    解析后的结果（失败时一般为 null）
     */
    public void onCallBackEntity(boolean isSuccess, String message, T entity) {
    }

    /**
     * 取消请求：之后到达的结果不再回调
     */
    public void cancelRequest() {
        cancelRequest = true;
    }

    /**
     * @return 是否已取消
     */
    public boolean isCancelRequest() {
        return cancelRequest;
    }

    /**
     * 子类声明的 SimpleHttpCallBack 泛型参数，取不到时为 null
     */
    private Type getEntityType() {
        Class<?> cls = getClass();
        // Walks up the hierarchy to find the class that extended SimpleHttpCallBack. Example: with
        // class A extends SimpleHttpCallBack<User> and new A(){}, the anonymous class's superclass
        // A is skipped, and A's own superclass yields User.
        while (cls != null && cls != SimpleHttpCallBack.class) {
            Type superType = cls.getGenericSuperclass();
            if (superType instanceof ParameterizedType && ((ParameterizedType) superType).getRawType() == SimpleHttpCallBack.class) {
                Type type = ((ParameterizedType) superType).getActualTypeArguments()[0];
                // A type variable, as when a generic subclass passes its own T through, cannot be
                // resolved and gives null.
                return type instanceof TypeVariable ? null : type;
            }
            cls = cls.getSuperclass();
        }
        return null;
    }

    private static Object parseEntity(Object data, Type type) {
        // The raw class of a parameterized type, for example List for List<User>.
        Class<?> rawClass = TypeUtils.getClass(type);
        if (data == null) {
            // Null data for a collection type gives an empty ArrayList; any other null stays null.
            if (rawClass != null && Collection.class.isAssignableFrom(rawClass)) {
                return new ArrayList<>();
            }
            return null;
        }
        if (type == Object.class) {
            return data;
        }
        if (type == String.class) {
            // A String target takes strings as they are and serializes any other value to JSON
            // text.
            return data instanceof String ? data : JSON.toJSONString(data);
        }
        if (data instanceof JSON) {
            // Parsed JSON objects and arrays are re-serialized and then parsed into the full
            // generic type.
            return JSON.parseObject(((JSON) data).toJSONString(), type);
        }
        if (data instanceof String) {
            return JSON.parseObject((String) data, type);
        }
        // Other values, such as numbers or maps, are converted by TypeUtils.cast with the global
        // parser config.
        return TypeUtils.cast(data, type, ParserConfig.getGlobalInstance());
    }
}
