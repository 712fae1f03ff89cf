/*
 * Reads audio entries from the Android MediaStore, either the internal or the external table, and
 * inserts new audio files into it. queryAudio builds a SQL selection string with ? placeholders
 * and, alongside it, a list of arguments in the same order, covering file extensions, an optional
 * text filter and an optional artist. It then turns each row, newest first, into an AudioItem,
 * skipping rows whose file has gone. insertAudioFile registers a file with a MIME type chosen from
 * AudioFormat and marks it as music.
 */
package com.lordavia.audiofitplus.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.common.MyApp;
import com.lordavia.core.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioMediaHelper {
    /**
     * Selects the MIME type written by insertAudioFile.
     */
    public enum AudioFormat {
        M4A, MP3, WAV
    }

    /**
     * Returns a new array on each call; queryAudio turns each entry into a "%.ext" LIKE pattern.
     */
    public static String[] getSupportedExtensions() {
        return new String[]{"mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg"};
    }

    /**
     * mediaStoreId 0 queries internal storage and 1 queries external storage; any other value
     * returns null rather than an empty list. Query failures are caught, so callers otherwise get
     * a list, possibly empty or partial.
     */
    public static List<AudioItem> queryAudio(int mediaStoreId, boolean allSupportedExtensions, String artist, String filter) {
        Uri trackURI;
        String[] trackColumns;
        // Arguments must be added in the same order as their ? placeholders appear in the
        // selection string.
        final ArrayList<String> prepared = new ArrayList<String>();
        switch (mediaStoreId) {
            case 0:
                trackURI = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                // Row reads below use these fixed positions. Column 12 is a quoted literal of the
                // content URI, so each row carries that URI string, which is later joined with the
                // row id.
                trackColumns = new String[]{
                        /*0*/ BaseColumns._ID,
                        /*1*/ MediaStore.Audio.Media.DATA,
                        /*2*/ MediaStore.Audio.Media.DATE_ADDED,
                        /*3*/ MediaStore.Audio.Media.TITLE,
                        /*4*/ MediaStore.Audio.Media.ARTIST,
                        /*5*/ MediaStore.Audio.Media.ALBUM,
                        /*6*/ MediaStore.Audio.Media.DURATION,
                        /*7*/ MediaStore.Audio.Media.SIZE,
                        /*8*/ MediaStore.Audio.Media.IS_RINGTONE,
                        /*9*/ MediaStore.Audio.Media.IS_ALARM,
                        /*10*/ MediaStore.Audio.Media.IS_NOTIFICATION,
                        /*11*/ MediaStore.Audio.Media.IS_MUSIC,
                        /*12*/ "\"" + trackURI + "\""
                };
                break;

            case 1:
                trackURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                trackColumns = new String[]{
                        /*0*/ BaseColumns._ID,
                        /*1*/ MediaStore.Audio.Media.DATA,
                        /*2*/ MediaStore.Audio.Media.DATE_ADDED,
                        /*3*/ MediaStore.Audio.Media.TITLE,
                        /*4*/ MediaStore.Audio.Media.ARTIST,
                        /*5*/ MediaStore.Audio.Media.ALBUM,
                        /*6*/ MediaStore.Audio.Media.DURATION,
                        /*7*/ MediaStore.Audio.Media.SIZE,
                        /*8*/ MediaStore.Audio.Media.IS_RINGTONE,
                        /*9*/ MediaStore.Audio.Media.IS_ALARM,
                        /*10*/ MediaStore.Audio.Media.IS_NOTIFICATION,
                        /*11*/ MediaStore.Audio.Media.IS_MUSIC,
                        /*12*/ "\"" + trackURI + "\""
                };
                break;

            default:
                return null;
        }

        String condition;
        if (allSupportedExtensions) {
            condition = "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            // LIKE '%' matches any non-null DATA value, so every row with a path passes.
            prepared.add("%");
        } else {
            final String[] exts = getSupportedExtensions();

            condition = "(";
            for (final String ext : exts) {
                prepared.add("%." + ext);
                // Adds " OR " only after the first term, since the string starts as "(" of length
                // 1. With eight extensions this gives eight OR-joined LIKE terms, then the NOT
                // LIKE term takes a ninth argument.
                if (condition.length() > 1) condition += " OR ";
                condition += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
            }
            condition += ")";
            condition = "(" + condition + ") AND (" + MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
            prepared.add("%espeak-data/scratch%"); // avoid returning unusable TTS files
        }

        if ((filter != null) && (filter.length() > 0)) {
            // Wrapped for substring matching and bound three times, once each for title, artist
            // and album.
            filter = "%" + filter + "%";
            condition = "(" + condition
                    + " AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?) OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?) OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
            prepared.add(filter);
            prepared.add(filter);
            prepared.add(filter);
        }

        if (!TextUtils.isEmpty(artist)) {
            // An exact artist match, added after any filter clause, with its argument appended
            // last to keep placeholder order.
            condition += " and artist = ? ";
            prepared.add(artist);
        }

        final String[] prep = prepared.toArray(new String[prepared.size()]);

        List<AudioItem> tracks = new ArrayList<AudioItem>();
        Cursor track = null;
        try {
            // DATE_ADDED descending puts the newest entries first.
            track = MyApp.getAppContext().getContentResolver().query(trackURI, trackColumns, condition, prep, MediaStore.Audio.Media.DATE_ADDED + " desc");
            if (track != null && track.moveToFirst()) {
                do {
                    final String path = track.getString(1);
                    // Inside do-while, continue jumps to moveToNext. Only non-empty paths whose
                    // file no longer exists are skipped; rows with an empty path are kept.
                    if (!TextUtils.isEmpty(path) && !new File(path).exists()) continue;
                    final AudioItem audioItem = new AudioItem();
                    audioItem.setId(track.getInt(0));
                    audioItem.setPath(path);
                    audioItem.setDateAdded(track.getLong(2));
                    audioItem.setDuration(track.getLong(6));
                    audioItem.setSize(track.getLong(7));
                    audioItem.setTitle(track.getString(3));
                    audioItem.setArtist(track.getString(4));
                    audioItem.setAlbum(track.getString(5));
                    audioItem.setRingtone(track.getInt(8) != 0);
                    audioItem.setNotification(track.getInt(10) != 0);
                    audioItem.setMusic(track.getInt(11) != 0);
                    audioItem.setAlarm(track.getInt(9) != 0);

                    int uriIndex = -1;
                    switch (mediaStoreId) {
                        case 0:
                            // The literal column may be named with or without its quotes depending
                            // on the provider, so both names are tried; if neither is found the
                            // item gets no Uri.
                            uriIndex = track.getColumnIndex(MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString());
                            if (uriIndex < 0)
                                uriIndex = track.getColumnIndex("\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\"");
                            break;
                        case 1:
                            uriIndex = track.getColumnIndex(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString());
                            if (uriIndex < 0)
                                uriIndex = track.getColumnIndex("\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\"");
                            break;
                    }
                    if (uriIndex != -1) {
                        // Joins the content URI and the row id, for example "<content uri>/42" for
                        // _ID 42.
                        final String uri = track.getString(uriIndex) + "/" + track.getString(0);
                        audioItem.setUri(Uri.parse(uri));
                    }
                    tracks.add(audioItem);

                } while (track.moveToNext());
            }
        } catch (Exception e) {
            // Rows already added before the failure stay in the returned list.
            LogUtils.error("getSystemAudio.", e);
        } finally {
            // Closes the cursor on every path, including after an exception.
            if (track != null) {
                track.close();
                track = null;
            }
        }
        return tracks;
    }

    public static Uri insertAudioFile(File file, long duration, AudioFormat format) {
        // Starts as the M4A type, which a null-safe switch would leave unchanged for any unlisted
        // format.
        String mimetype = "audio/mp4a-latm";
        switch (format) {
            case M4A:
                mimetype = "audio/mp4a-latm";
                break;
            case MP3:
                mimetype = "audio/mp3";
                break;
            case WAV:
                mimetype = "audio/wav";
                break;
        }
        // Concatenating with "" turns the CharSequence resource text into a String.
        String audioArtist = "" + MyApp.getAppContext().getResources().getText(R.string.app_name_common);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        // The title is the full file name, extension included.
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimetype);
        values.put(MediaStore.Audio.Media.ARTIST, audioArtist);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, true);


        // getContentUriForPath chooses the internal or external audio table from the file path,
        // and insert returns the new row's Uri.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        return MyApp.getAppContext().getContentResolver().insert(uri, values);
    }
}
