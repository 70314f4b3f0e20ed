/*
 * Base class for response objects. It keeps the keys fastjson cannot map to a subclass property in
 * an insertion-ordered map, through the unwrapped getter and putter, and reads them back as an int
 * or text. getInt and getString treat a missing key and a null value alike.
 */
package com.bravivio.android.base.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.bravivio.android.base.utils.NumberUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 接口返回对象的基类。
 * fastjson 解析时，子类没有对应属性的键都收进 entityValues，可按键读取（getInt/getString）；
 * 序列化时这些键照原样平铺输出。本类不是 Map，Gson 仍按字段解析子类。
 */
public class BaseEntity implements Serializable {

    /**
     * LinkedHashMap keeps keys in the order they were put, so unwrapped output lists them in the
     * order parsed.
     */
    private Map<String, Object> entityValues = new LinkedHashMap<>();

    public BaseEntity() {
    }

    /**
     * 未映射到属性的键值
     */
    @JSONField(unwrapped = true)
    public Map<String, Object> getEntityValues() {
        return entityValues;
    }

    /**
     * fastjson 解析时放入未映射到属性的键值
     */
    @JSONField(unwrapped = true)
    public void putEntityValue(String key, Object value) {
        // Recreated lazily, so putEntityValue still works if the map has been set to null.
        if (entityValues == null) {
            entityValues = new LinkedHashMap<>();
        }
        entityValues.put(key, value);
    }

    /**
     * @return key 对应的整数，没有或不是数字时为 0
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * @return key 对应的整数，没有该键时为 def，不是数字时为 0
     */
    public int getInt(String key, int def) {
        // A key present with a null value also returns def, the same as an absent key.
        if (entityValues == null || entityValues.get(key) == null) {
            return def;
        }
        // Only non-null values reach NumberUtils.formatToInt.
        return NumberUtils.formatToInt(entityValues.get(key));
    }

    /**
     * @return key 对应的文本，没有时为 null
     */
    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * @return key 对应的文本，没有时为 def
     */
    public String getString(String key, String def) {
        if (entityValues == null || entityValues.get(key) == null) {
            return def;
        }
        // String.valueOf turns any stored value into text; for example the number 12 becomes "12".
        return String.valueOf(entityValues.get(key));
    }
}
