/*
 * Keeps a map of attributes per name for the life of the process, in a static concurrent map. get
 * creates a record on first use and returns the same instance after that, and the typed getters
 * convert stored values leniently. Records are never removed, so every distinct name stays in
 * memory.
 */
package com.bravivio.android.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存中的记录：按名称（如消息ID）保存一组属性，进程内有效，如消息的下载/播放状态。
 * ARecord.get(msgId).setAttr("play", true)；ARecord.get(msgId).getBoolean("play", false)
 */
public class ARecord {

    private static final Map<String, ARecord> RECORDS = new ConcurrentHashMap<>();

    private final Map<String, Object> attrs = new ConcurrentHashMap<>();

    private ARecord() {
    }

    /**
     * @param recordName 记录名称
     * @return 该名称的记录，不存在时新建
     */
    public static ARecord get(String recordName) {
        // A null name maps to the empty-string record, because ConcurrentHashMap rejects null
        // keys.
        String key = recordName == null ? "" : recordName;
        ARecord record = RECORDS.get(key);
        if (record == null) {
            ARecord created = new ARecord();
            // putIfAbsent settles a race: if another thread inserted first, its record is returned
            // and ours is discarded, so every caller shares one instance.
            record = RECORDS.putIfAbsent(key, created);
            if (record == null) {
                record = created;
            }
        }
        return record;
    }

    /**
     * 设置属性，value 为 null 时移除
     */
    public void setAttr(String key, Object value) {
        if (key == null) {
            return;
        }
        // Removing on null is required because ConcurrentHashMap rejects null values.
        if (value == null) {
            attrs.remove(key);
        } else {
            attrs.put(key, value);
        }
    }

    public boolean getBoolean(String key, boolean defValue) {
        Object value = key == null ? null : attrs.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value != null) {
            // Non-Boolean values go through toString, and only "true" (any case) gives true, so a
            // stored 1 reads as false.
            return Boolean.parseBoolean(value.toString());
        }
        return defValue;
    }

    public int getInt(String key, int defValue) {
        Object value = key == null ? null : attrs.get(key);
        if (value instanceof Number) {
            // Numbers are truncated, so 2.9 gives 2; strings are trimmed and parsed, so " 42 "
            // gives 42 and "4.2" gives defValue.
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }
        return defValue;
    }
}
