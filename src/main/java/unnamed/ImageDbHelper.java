/*
 * Keeps the app's photo selection in a bundled SQLite file. The constructor opens that file from
 * the app's database folder if it is there, and otherwise copies the asset of the same name into
 * that folder. onCreate creates three tables if they are missing and also runs after openDatabase.
 * insertImage, updateImagePosition, loadImages and clearTables each get the helper's writable
 * database and close it when they finish. loadImages adds the imagedetail rows, sorted by imgpos,
 * to AppState.selectedPhotos.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class ImageDbHelper extends SQLiteOpenHelper {


    /**
     * Used both as the file name on disk and as the asset name.
     */
    private static String databaseName = "imgdata.sqlite";
    private static String imageDetailTable = "imagedetail";
    private static String cropDetailTable = "cropdetail";
    private static String instaImageTable = "instaimage";

    private String databasePath = "";
    public SQLiteDatabase database;
    private Context context;

    public ImageDbHelper(Context context) throws IOException {
        // Schema version 1. onUpgrade does nothing.
        super(context, databaseName, null, 1);
        this.context = context;

        // The app's database folder. The asset copy writes to this exact path, and openDatabase
        // reads from it.
        databasePath = this.context.getDatabasePath(databaseName).getParent() + "/";

        // Only the openDatabase path sets the database field. After the copy path it stays null.
        if (databaseExists()) {
            openDatabase();
        } else {
            prepareDatabase();
        }

    }

    private boolean databaseExists() {
        boolean exist = false;

        try {
            // Only checks that the file is on disk, not that it is a valid database.
            File file = new File(databasePath + databaseName);
            if (file.exists()) {
                exist = true;
            }
        } catch (SQLiteException ex) {
            System.out.println("Database doesn't exist");
        }

        return exist;
    }

    private void copyDatabaseFromAssets() throws IOException {
        InputStream mInput = context.getAssets().open(databaseName);
        OutputStream mOutput = new FileOutputStream(databasePath + databaseName);
        byte[] mBuffer = new byte[1024];
        int mLength;
        // Copies in 1024-byte blocks until read returns -1 at the end of the asset.
        while ((mLength = mInput.read(mBuffer)) > 0) {
            mOutput.write(mBuffer, 0, mLength);
        }
        mOutput.flush();
        mOutput.close();
        mInput.close();
    }

    public void prepareDatabase() {
        if (!databaseExists()) {
            // getReadableDatabase makes the helper create the database file, and with it the
            // folder, before the copy writes over that file.
            this.getReadableDatabase();
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy is raised as an Error, which stops the constructor.
                throw new Error("Error copying database");
            }
        }
    }

    public void updateImagePosition(int imageIndex, int position) {
        SQLiteDatabase db = this.getWritableDatabase();
        String table = imageDetailTable;
        String whereClause = " indexid = ?";
        String[] whereArgs = new String[]{String.valueOf(imageIndex)};
        ContentValues cv = new ContentValues();
        cv.put("imgpos", position);

        // Updates every row whose indexid matches. If none matches, nothing changes.
        db.update(table, cv, whereClause, whereArgs);

        db.close();
    }

    public void insertImage(PhotoInfo photoInfo) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // loadImages reads the columns back in the same positional order, so change both
        // together.
        values.put("indexid", photoInfo.getImageIndex());
        values.put("imgid", photoInfo.getImageId());
        values.put("imguri", photoInfo.getPath());
        values.put("cropindex", photoInfo.getCropIndex());
        values.put("isfb", photoInfo.isFromWeb());
        values.put("imgpos", photoInfo.getPosition());
        values.put("isdrop", photoInfo.isFile());
        // The table has no key, so inserting the same indexid twice stores two rows.
        db.insert(imageDetailTable, null, values);
        db.close();
    }

    public void openDatabase() {
        database = SQLiteDatabase.openDatabase(databasePath + databaseName, null, SQLiteDatabase.OPEN_READWRITE);
        // All three statements use CREATE TABLE IF NOT EXISTS, so running them on an existing
        // database only adds tables that are missing.
        this.onCreate(database);
    }

    public void loadImages() {
        String selectQuery = "SELECT  * FROM " + imageDetailTable + " Order By imgpos";
        SQLiteDatabase db = this.getWritableDatabase();
        PhotoInfo photoInfo = null;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                photoInfo = new PhotoInfo();
                // Columns are read by position and parsed as text. A NULL in an integer column
                // makes parseInt throw.
                photoInfo.imageIndex = Integer.parseInt(cursor.getString(0));
                photoInfo.imageId = Integer.parseInt(cursor.getString(1));
                photoInfo.path = cursor.getString(2);
                photoInfo.cropIndex = Integer.parseInt(cursor.getString(3));
                // insertImage stores the booleans as 1 and 0.
                photoInfo.fromWeb = cursor.getInt(4) != 0;
                photoInfo.position = Integer.parseInt(cursor.getString(5));
                photoInfo.isFile = cursor.getInt(6) != 0;

                // Adds to AppState.selectedPhotos without clearing it, so a second call adds every
                // row again.
                AppState.selectedPhotos.add(photoInfo);
            } while (cursor.moveToNext());
        }
        cursor.close();

        cursor = db.rawQuery("SELECT  * FROM " + cropDetailTable, null);

        if (cursor.moveToFirst()) {
            do {
                int cropIndex = Integer.parseInt(cursor.getString(0));
                String imagePath = cursor.getString(1);

                Set<String> set = new HashSet<>();
                set.add(imagePath);
            } while (cursor.moveToNext());
        }
        cursor.close();

        db.close();
    }

    @Override
    public synchronized void close() {
        // Set only by openDatabase. The helper's own connection is closed by super.close().
        if (database != null)
            database.close();

        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + instaImageTable
                + "(imguri VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + imageDetailTable
                + "(indexid INTEGER,imgid INTEGER,imguri VARCHAR,cropindex INTEGER,isfb BOOL,imgpos INTEGER,isdrop BOOL)");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + cropDetailTable
                + "(cropindex INTEGER,imguri VARCHAR)");
    }


    public void clearTables() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Empties imagedetail and cropdetail. instaimage is kept.
        db.delete(imageDetailTable, null, null);
        db.delete(cropDetailTable, null, null);

        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
