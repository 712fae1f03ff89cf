/*
 * Wraps LocalBroadcastManager so that parts of the app can send and listen for three in-app
 * events, each named by an action string built from the app's package name. Each register helper
 * builds an IntentFilter for one action and hands the receiver to registerLocalReceiver; each send
 * helper emits an Intent that carries only its action. The action strings are built when the class
 * loads, from MyApp.getAppContext(), which stays null until MyApp.onCreate has run, so this class
 * must not be touched before then.
 */
package com.lordavia.common;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastHelper {
    /**
     * Computed once at class load; with a null application context this throws and the class fails
     * to initialise.
     */
    public static final String packageName = MyApp.getAppContext().getPackageName();
    public static final String commentedAction = packageName+".COMMENTED";
    public static final String deleteVideoAction = packageName+".DELETE_VIDEO";
    public static final String removeAdAction = packageName+".ACTION_REMOVE_AD";

    /**
     * 只做应用内的消息广播
     * @param intent
     */
    public static void sendLocalBroadcast(Intent intent){
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).sendBroadcast(intent);
    }
    /**
     * A receiver registered here must be removed with unregisterLocalReceiver, using the same
     * instance.
     */
    public static void registerLocalReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter){
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).registerReceiver(broadcastReceiver, intentFilter);
    }
    public static void unregisterLocalReceiver(BroadcastReceiver broadcastReceiver){
        LocalBroadcastManager.getInstance(MyApp.getAppContext()).unregisterReceiver(broadcastReceiver);
    }
    public static void registerCommented(BroadcastReceiver broadcastReceiver){
        registerLocalReceiver(broadcastReceiver, new IntentFilter(commentedAction));
    }
    public static void sendCommented(){
        // The Intent carries no extras, so a receiver can tell which event fired only from its
        // action.
        Intent intent = new Intent();
        intent.setAction(commentedAction);
        sendLocalBroadcast(intent);
    }

    /**
     * The receiver passed here must later be removed with unregisterLocalReceiver, just as with
     * registerCommented.
     */
    public static void registerDeleteVideo(BroadcastReceiver broadcastReceiver){
        registerLocalReceiver(broadcastReceiver, new IntentFilter(deleteVideoAction));
    }
    public static void sendDeleteVideo(){
        Intent intent = new Intent();
        intent.setAction(deleteVideoAction);
        sendLocalBroadcast(intent);
    }

    public static void registerRemoveAd(BroadcastReceiver broadcastReceiver){
        registerLocalReceiver(broadcastReceiver, new IntentFilter(removeAdAction));
    }

}
