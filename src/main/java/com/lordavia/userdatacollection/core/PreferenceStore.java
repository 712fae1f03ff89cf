/*
 * Stores and reads boolean flags by key, and contains tells whether a flag was ever written.
 */
package com.lordavia.userdatacollection.core;

/**
 * Key-value storage of the consent flags.
 */
public interface PreferenceStore {
    void putBoolean(String key, boolean value);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    boolean contains(String key);
}
