/*
 * Static helpers with no shared state: one builds the path of a new take, one shows a blocking
 * progress dialog, and one lists the device's audio through a MediaStore query.
 */
package com.melvalia.voice.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.melvalia.voice.object.AudioModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CommonUtils {

    /**
     * A new WAV path for a take: <external storage>/FunnyVoice/records/record_<millis>.wav. The
     * caller makes the folder. Takes stay out of FunnyVoice itself, which holds the saved voices.
     */
    public static String getNewRecordFilePath() {
        File dir = new File(new File(Environment.getExternalStorageDirectory(), "FunnyVoice"), "records");
        // The name comes from the current millisecond, so two calls within the same millisecond
        // return the same path.
        return new File(dir, "record_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
    }

    public static ProgressDialog showLoadingDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the back key doesn't close it; the caller must dismiss the returned
        // dialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * The device's audio files from MediaStore: path, name, duration (ms) and date added (s).
     * Never null.
     */
    public static List<AudioModel> getAllAudioFromDevice(Context context) {
        List<AudioModel> audioList = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_ADDED
        };
        // No selection and no sort order: every audio row, in the provider's default order.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        // query returns null when the provider can't be reached; the result is then an empty list.
        if (cursor == null) {
            return audioList;
        }
        try {
            while (cursor.moveToNext()) {
                // Each column is in the projection, so getColumnIndex finds it.
                audioList.add(new AudioModel(
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)),
                        cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)),
                        cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED))));
            }
        } finally {
            // Closed in finally so the cursor is freed even if a row throws.
            cursor.close();
        }
        return audioList;
    }
}
