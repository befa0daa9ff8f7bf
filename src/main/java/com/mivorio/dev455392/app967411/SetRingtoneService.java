package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms directory, registers it with
 * the MediaStore and makes it the system default sound of that type. The outcome is a local
 * broadcast: RINGTONE_SET with the type and the content uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    LocalBroadcastManager broadcastManager;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        int typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeName = R.string.alarm_sound;
                break;

            default:
                broadcastError(getString(R.string.error_invalid_parameters));
                return;
        }

        if (item == null) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        // A live stream has no file to copy.
        if (item.source.isLive()) {
            broadcastError(getString(R.string.unable_to_set_live_stream, getString(typeName)));
            return;
        }

        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null) {
            broadcastError(getString(R.string.unable_to_determine_filename));
            return;
        }

        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, fileName);
            copyTrack(item, folder, file);

            String path = file.getAbsolutePath();
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // An earlier row for the same file is replaced.
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Unable to add " + path + " to the media store");
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            broadcastManager.sendBroadcast(result);
        } catch (Exception e) {
            // Storage, network, media store and settings failures all end as an ERROR broadcast.
            e.printStackTrace();
            broadcastError(e.getMessage());
        }
    }

    /**
     * An asset is read from the playlist's asset folder (the bare url when there is no folder),
     * a remote file is downloaded from its url.
     */
    private void copyTrack(AudioItem item, String folder, File toFile) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
            } else {
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                in = connection.getInputStream();
            }
            out = new FileOutputStream(toFile);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_URI = "com.mivorio.dev455392.app967411.SetRingtoneService.URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app967411.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.SetRingtoneService.ERROR";
}
