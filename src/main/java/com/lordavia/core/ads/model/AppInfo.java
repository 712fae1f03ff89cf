/*
 * Bundles the app's name and description into one immutable value that is handed to
 * AppInfoSplashService.
 */
package com.lordavia.core.ads.model;

/**
 * The app's name and description, shown by a splash ad.
 */
public class AppInfo {
    private final String name;
    private final String description;

    public AppInfo(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
