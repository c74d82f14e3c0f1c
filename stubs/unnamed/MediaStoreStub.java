// Stand-in for the Android host's media store (Robolectric has none): a provider for authority "media" listing the files in external storage.
package unnamed;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Not in the manifest: tests and the start register it with
 * Robolectric.setupContentProvider(MediaStoreStub.class, "media").
 * Answers content://media/<volume>/{images,audio,video}/media[/<id>].
 * Each query walks the external storage directory again (as the media scanner would: hidden
 * files and folders holding ".nomedia" are left out) into an in-memory SQLite table with the
 * MediaStore columns, then runs the caller's projection, selection, arguments and sort order on it.
 * delete, openFile, getType and openTypedAssetFile (a video's thumbnail) act on the rows of the
 * last walk, the ones the caller was shown. A delete also deletes the files, as the host's media
 * store does. The "internal" volume has no files. Ids stay the same for a path while the provider
 * lives. duration is 0: MediaMetadataRetriever reads no file under Robolectric.
 */
public class MediaStoreStub extends ContentProvider {

    private static final int IMAGE = 1, AUDIO = 2, VIDEO = 3;
    private static final String TABLE = "files";

    private SQLiteDatabase db;
    private boolean scanned;
    private final Map<String, Long> ids = new HashMap<String, Long>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, media_type INTEGER, volume_name TEXT,"
                + " _data TEXT, _display_name TEXT, title TEXT, title_key TEXT, mime_type TEXT, _size INTEGER,"
                + " date_added INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, duration INTEGER, artist TEXT, album TEXT,"
                + " is_music INTEGER, is_ringtone INTEGER,"
                + " is_alarm INTEGER, is_notification INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        scan();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!scanned)
            scan();
        List<String> args = new ArrayList<String>();
        String where = where(uri, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[0]);
        Cursor c = db.query(TABLE, new String[]{"_data"}, where, whereArgs, null, null, null);
        while (c.moveToNext())
            new File(c.getString(0)).delete();
        c.close();
        return db.delete(TABLE, where, whereArgs);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = column(uri, "_data");
        if (path == null)
            throw new FileNotFoundException("no media file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * A video's thumbnail, as ContentResolver.loadThumbnail asks for it ("image/*"): its first
     * frame as a JPEG, taken by Debian's ffmpeg into the cache folder.
     */
    @Override
    public synchronized AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
            throws FileNotFoundException {
        String type = getType(uri);
        if (type == null || !type.startsWith("video/") || !"image/*".equals(mimeTypeFilter))
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        File thumb = new File(getContext().getCacheDir(), "videothumb_" + uri.getLastPathSegment() + ".jpg");
        try {
            Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", column(uri, "_data"),
                    "-frames:v", "1", thumb.getPath()).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            p.getOutputStream().close();
            if (p.waitFor() != 0)
                throw new FileNotFoundException("no frame in " + uri);
        } catch (IOException | InterruptedException e) {
            throw new FileNotFoundException(e.toString());
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY), 0,
                AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public synchronized String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the media store stand-in only lists files found on storage");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in only lists files found on storage");
    }

    /** A column of the row an id uri names, or null. */
    private String column(Uri uri, String column) {
        if (!scanned)
            scan();
        List<String> args = new ArrayList<String>();
        String where = where(uri, null, null, args);
        Cursor c = db.query(TABLE, new String[]{column}, where, args.toArray(new String[0]), null, null, null);
        String value = c.moveToFirst() && isItem(uri) ? c.getString(0) : null;
        c.close();
        return value;
    }

    /** The rows the uri names (volume, media type, id) and the caller's selection, with its args. */
    private static String where(Uri uri, String selection, String[] selectionArgs, List<String> args) {
        List<String> seg = uri.getPathSegments();
        String type = seg.size() > 1 ? seg.get(1) : "";
        int mediaType = "images".equals(type) ? IMAGE : "audio".equals(type) ? AUDIO : "video".equals(type) ? VIDEO : 0;
        String where = "volume_name=? AND media_type=?";
        args.add("internal".equals(seg.get(0)) ? "internal" : "external");
        args.add(String.valueOf(mediaType));
        if (isItem(uri)) {
            where += " AND _id=?";
            args.add(seg.get(3));
        }
        if (selection != null && selection.length() > 0) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null)
                args.addAll(Arrays.asList(selectionArgs));
        }
        return where;
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() == 4;
    }

    /** Fills the table again from the files now in external storage. */
    private void scan() {
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            walk(Environment.getExternalStorageDirectory());
            db.setTransactionSuccessful();
            scanned = true;
        } finally {
            db.endTransaction();
        }
    }

    private void walk(File dir) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists())
            return;
        for (File f : files) {
            if (f.getName().startsWith("."))
                continue;
            if (f.isDirectory())
                walk(f);
            else
                add(f);
        }
    }

    private void add(File f) {
        String name = f.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime;
        int mediaType;
        if (ext.equals("jpg") || ext.equals("jpeg")) {
            mime = "image/jpeg";
            mediaType = IMAGE;
        } else if (ext.equals("png")) {
            mime = "image/png";
            mediaType = IMAGE;
        } else if (ext.matches("mp3|m4a|wav|aac|ogg|amr|flac")) {
            mime = ext.equals("mp3") ? "audio/mpeg" : ext.equals("m4a") ? "audio/mp4"
                    : ext.equals("wav") ? "audio/x-wav" : "audio/" + ext;
            mediaType = AUDIO;
        } else if (ext.equals("mp4")) {
            mime = "video/mp4";
            mediaType = VIDEO;
        } else {
            return;
        }
        String path = f.getAbsolutePath();
        Long id = ids.get(path);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(path, id);
        }
        File parent = f.getParentFile();
        String title = name.substring(0, name.lastIndexOf('.'));
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("media_type", mediaType);
        v.put("volume_name", "external");
        v.put("_data", path);
        v.put("_display_name", name);
        v.put("title", title);
        v.put("title_key", title.toLowerCase(Locale.US));
        v.put("mime_type", mime);
        v.put("_size", f.length());
        v.put("date_added", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        v.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.US).hashCode());
        v.put("bucket_display_name", parent.getName());
        v.put("duration", 0);
        v.put("artist", MediaStore.UNKNOWN_STRING);
        v.put("album", parent.getName());
        v.put("is_music", mediaType == AUDIO ? 1 : 0);
        v.put("is_ringtone", 0);
        v.put("is_alarm", 0);
        v.put("is_notification", 0);
        db.insert(TABLE, null, v);
    }
}
