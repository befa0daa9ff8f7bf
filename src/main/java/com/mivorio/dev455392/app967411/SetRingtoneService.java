/*
 * Runs each request on the IntentService worker thread: onHandleIntent checks the type, item and
 * file name, opens the track through openTrack, and writes it into shared storage by one of two
 * paths chosen by SDK level. It then sets the system default and reports through broadcastManager,
 * which onCreate must set before any intent is handled, as the IntentService lifecycle ensures.
 * Every early return and every caught exception goes out through broadcastError, so each intent
 * ends with exactly one broadcast.
 */
package com.mivorio.dev455392.app967411;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms directory, registers it with
 * the MediaStore and makes it the system default sound of that type. The outcome is a local
 * broadcast: RINGTONE_SET with the type and the content uri, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Set in onCreate; every result and error broadcast goes through this local, in-process
     * manager.
     */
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
        // A missing extra gives -1, which matches no case and falls to the invalid parameters
        // error.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        // A string resource id naming the type, used only in the live-stream message.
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

        // For ".../music/song.mp3" this gives "song.mp3"; a url with no path gives null.
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null) {
            broadcastError(getString(R.string.unable_to_determine_filename));
            return;
        }

        try {
            // The track is opened before any storage work, so a missing asset or network failure
            // reaches the catch before anything is written.
            InputStream in = openTrack(item, folder);
            // Text after the last dot, lowercased: "Song.MP3" gives "mp3"; with no dot,
            // lastIndexOf is -1 and the whole name is used, for which MimeTypeMap returns null if
            // it does not know it.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // Exactly one of the three flags is true, matching the chosen type.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file in the shared directory and the
                // track is written through it. An earlier row for the same file is replaced.
                Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // RELATIVE_PATH is stored with a trailing slash, such as "Ringtones/", so the
                // match and the insert use that form.
                String[] args = {fileName, directory + "/"};
                Cursor earlier = getContentResolver().query(collection, new String[]{BaseColumns._ID},
                        MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?", args, null);
                // Each matching row is deleted by its own id uri, so a repeated request does not
                // leave duplicates.
                while (earlier != null && earlier.moveToNext()) {
                    getContentResolver().delete(ContentUris.withAppendedId(collection, earlier.getLong(0)), null, null);
                }
                if (earlier != null) {
                    earlier.close();
                }
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, args[1]);
                // The row is inserted first because its uri is what the track is written through.
                uri = getContentResolver().insert(collection, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + fileName + " to the media store");
                }
                // copy closes both the track stream and this output stream.
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result is ignored; if the directory cannot be made, FileOutputStream throws
                // and the catch reports it.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // An existing file of the same name is overwritten.
                copy(in, new FileOutputStream(file));

                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);

                // An earlier row for the same file is replaced.
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                // Rows are matched by absolute path, so the one file keeps a single row.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = getContentResolver().insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("Unable to add " + path + " to the media store");
                }
            }

            // Throws if the app may not write system settings, and the catch turns that into an
            // ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            // Receivers must list CATEGORY_DEFAULT in their filters to get this.
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            broadcastManager.sendBroadcast(result);
        } catch (Exception e) {
            // Storage, network, media store and settings failures all end as an ERROR broadcast.
            e.printStackTrace();
            // getMessage can be null, so the error extra may be null.
            broadcastError(e.getMessage());
        }
    }

    /**
     * An asset is read from the playlist's asset folder (the bare url when there is no folder),
     * a remote file is downloaded from its url.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Folder "podcasts" with url "ep1.mp3" opens "podcasts/ep1.mp3"; a null or empty folder
        // uses the url as it is.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        // The whole response body is read straight from the connection and becomes the file.
        return new URL(item.url).openConnection().getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at end of stream, and count can be less than the buffer, so only
            // count bytes are written.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed here on every path, so callers hand ownership of both to
            // copy.
            in.close();
            out.close();
        }
    }

    private void broadcastError(String message) {
        // Carries the same category as the success broadcast, so one receiver filter can take
        // both.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keys carry the class name as prefix, so they do not clash with other extras in the app.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev455392.app967411.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_URI = "com.mivorio.dev455392.app967411.SetRingtoneService.URI";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app967411.SetRingtoneService.ERROR_MESSAGE";

    /**
     * The actions receivers register for; every intent ends in exactly one of them.
     */
    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev455392.app967411.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev455392.app967411.SetRingtoneService.ERROR";
}
