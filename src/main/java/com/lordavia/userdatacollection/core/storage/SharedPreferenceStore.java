/*
 * Implements PreferenceStore over one named SharedPreferences file opened in private mode. Every
 * read and write looks the file up again through getPrefs(), which subclasses can override to
 * change where data lives.
 */
package com.lordavia.userdatacollection.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lordavia.userdatacollection.core.PreferenceStore;

/**
 * 使用{@link android.content.SharedPreferences}存储数据。
 */
public class SharedPreferenceStore implements PreferenceStore {
    private Context context;
    private String prefsName;

    public SharedPreferenceStore(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        // apply updates the in-memory copy at once and writes to disk in the background, so a
        // following read sees the new value.
        editor.apply();
    }

    @Override
    public boolean getBoolean(String key) {
        // A missing key reads as false.
        return getPrefs().getBoolean(key, false);
    }

    /**
     * 取得布尔数据
     * @param key 键
     * @param defaultValue 默认值
     * @return 布尔数据
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    @Override
    public boolean contains(String key) {
        return getPrefs().contains(key);
    }

    /**
     * 返回保存数据的{@link SharedPreferences}
     * @return SharedPreferences
     */
    protected SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }
}
