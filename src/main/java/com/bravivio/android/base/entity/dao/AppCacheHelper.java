/*
 * Key-value cache kept in one SQLite table and opened lazily through a single shared
 * SQLiteOpenHelper on the application context. getDatabase and every public method are
 * synchronized on the class, so saves, reads and deletes run one at a time. Each row holds a
 * primary key, a tag indexed for group deletes, the content and the time written. cache_time is
 * written on every save but never read here.
 */
package com.bravivio.android.base.entity.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravivio.android.base.BaseApplication;

/**
 * 本地持久缓存（SQLite）：键值对，每条带一个分组标记 tag。
 * 网络请求缓存以请求地址为 tag、地址加参数为 key；聊天背景以 "ChatBg" 为 tag。
 */
public class AppCacheHelper {

    private static final String DB_NAME = "bravivio_app_cache.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "app_cache";

    /**
     * Created on first use and kept for the process; later getWritableDatabase calls return the
     * database it already opened.
     */
    private static SQLiteOpenHelper openHelper;

    private static synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(BaseApplication.getInstance(), DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The primary key allows one row per key, which the replace in setCache relies
                    // on.
                    db.execSQL("CREATE TABLE " + TABLE + " ("
                            + "cache_key TEXT PRIMARY KEY NOT NULL, "
                            + "cache_tag TEXT, "
                            + "cache_content TEXT, "
                            + "cache_time INTEGER)");
                    // The index on cache_tag serves deleteCacheByTag.
                    db.execSQL("CREATE INDEX idx_" + TABLE + "_tag ON " + TABLE + " (cache_tag)");
                }

                // Empty at DB_VERSION 1; raising the version with this still empty leaves the
                // existing table unchanged.
                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    /**
     * 保存（覆盖）缓存；value 为 null 时删除该键
     */
    public static synchronized void setCache(String tag, String key, String value) {
        // A null key is ignored silently.
        if (key == null) {
            return;
        }
        // A null value deletes the row, so a later getCache returns null.
        if (value == null) {
            deleteCache(key);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("cache_key", key);
        values.put("cache_tag", tag);
        values.put("cache_content", value);
        values.put("cache_time", System.currentTimeMillis());
        // CONFLICT_REPLACE removes any row with the same key before inserting, so the tag and time
        // are updated along with the content.
        getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return 该键的缓存，没有时为 null
     */
    public static synchronized AppCacheEntity getCache(String key) {
        if (key == null) {
            return null;
        }
        // The key is bound as a ? argument, not concatenated into the SQL.
        Cursor cursor = getDatabase().rawQuery("SELECT cache_tag, cache_key, cache_content FROM " + TABLE + " WHERE cache_key = ?",
                new String[]{key});
        try {
            if (cursor.moveToFirst()) {
                // The selected column order matches the constructor order: tag, key, content.
                return new AppCacheEntity(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
            return null;
        } finally {
            // The cursor is closed in finally, also when reading a column throws.
            cursor.close();
        }
    }

    /**
     * 删除一个键的缓存
     */
    public static synchronized void deleteCache(String key) {
        if (key == null) {
            return;
        }
        getDatabase().delete(TABLE, "cache_key = ?", new String[]{key});
    }

    /**
     * 删除某分组标记下的全部缓存
     */
    public static synchronized void deleteCacheByTag(String tag) {
        if (tag == null) {
            return;
        }
        getDatabase().delete(TABLE, "cache_tag = ?", new String[]{tag});
    }
}
