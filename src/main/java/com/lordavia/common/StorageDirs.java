/*
 * Finds, and creates on demand, the directories the app writes to: a temp folder inside the
 * AppDirs "recorderDir" directory, and Audios and Videos folders under a shared "lordavia" folder
 * on external storage. The Audios and Videos paths share the same two parent levels, named after
 * the app_name_common string. Each method returns its File whether or not mkdir succeeded, so the
 * path it returns may not exist.
 */
package com.lordavia.common;

import android.content.Context;
import android.os.Environment;

import com.lordavia.audiofitplus.R;
import com.lordavia.core.utils.files.AppDirs;

import java.io.File;

public class StorageDirs {

    /**
     * 临时文件目录
     * @param context
     * @return recorderDir下的temp文件夹
     */
    public static File getTempDir(Context context){
        // mkdir creates only the final "temp" level, so it can succeed only if recorderDir already
        // exists.
        File recorderDir = AppDirs.getAppDir(context, "recorderDir");
        File tempDir = new File(recorderDir, "temp");
        // If a plain file named "temp" is already there, the test fails, mkdir also fails, and
        // that file's path is returned anyway.
        if (tempDir.exists() && tempDir.isDirectory()){
            return tempDir;
        }else {
            tempDir.mkdir();
        }
        return tempDir ;
    }

    /**
     * 所有录音文件
     * @param context
     * @return lordavia/应用名称/Audios
     */
    public static File getAudiosDir(Context context){
        Environment.getExternalStorageState();
        File sdFile = Environment.getExternalStorageDirectory();
        // Yields <external storage>/lordavia/<app_name_common>/Audios. Each level is created in
        // turn because mkdir does not create missing parents.
        File lordaviaDir = new File(sdFile.getAbsoluteFile() + File.separator + "lordavia");
        if (!lordaviaDir.exists()){
            lordaviaDir.mkdir();
        }
        // getString returns the value for the current locale, so a translated app_name_common
        // would lead to a different folder name.
        File appDir = new File(lordaviaDir, context.getResources().getString(R.string.app_name_common));
        if (!appDir.exists()){
            appDir.mkdir();
        }
        File audios = new File(appDir, "Audios");
        if (audios.exists() && audios.isDirectory()){
            return audios;
        }else {
            audios.mkdir();
        }
        return audios ;
    }

    /**
     * 所有视频文件存储路径
     * @param context
     * @return lordavia/应用名称/Videos
     */
    public static File getVideosDir(Context context){
        Environment.getExternalStorageState();
        File sdFile = Environment.getExternalStorageDirectory();
        // Same layout as getAudiosDir, so audio and video files end up as siblings under one app
        // folder.
        File lordaviaDir = new File(sdFile.getAbsoluteFile() + File.separator + "lordavia");
        if (!lordaviaDir.exists()){
            lordaviaDir.mkdir();
        }
        File appDir = new File(lordaviaDir, context.getResources().getString(R.string.app_name_common));
        if (!appDir.exists()){
            appDir.mkdir();
        }
        // Returned even when mkdir fails, so callers need to check that it exists before writing
        // into it.
        File videos = new File(appDir, "Videos");
        if (videos.exists() && videos.isDirectory()){
            return videos;
        }else {
            videos.mkdir();
        }
        return videos;
    }
}
