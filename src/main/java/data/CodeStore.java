/*
 * Keeps the history in one SQLite table in history.db, mapping each HistoryItem field to a column
 * through toValues and back again in getAll. Every method opens the database, runs one statement
 * and closes it through try-with-resources, so no connection is held between calls. Rows are
 * matched by the id that save writes back into the item, so update and delete act only on items
 * that came from save or getAll. saveBitmap stands apart and writes PNG files to an external
 * Pictures folder.
 */
package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import app.history.ScanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The history, kept in SQLite.
 */
public class CodeStore extends SQLiteOpenHelper {
    private static final String TABLE = "history";

    private final Context context;

    public CodeStore(Context context) {
        super(context, "history.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The boolean fields are INTEGER columns holding 0 or 1, and type holds the enum name as
        // text.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER,"
                + " content TEXT, format TEXT, type TEXT, note TEXT, created INTEGER, starred INTEGER, modified INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Writes every column but id, so SQLite assigns the id on insert; selected is not stored at
     * all.
     */
    private static ContentValues toValues(HistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("timestamp", item.timestamp);
        values.put("content", item.content);
        values.put("format", item.format);
        values.put("type", item.type.toString());
        values.put("note", item.note);
        values.put("created", item.created ? 1 : 0);
        values.put("starred", item.starred ? 1 : 0);
        values.put("modified", item.modified ? 1 : 0);
        return values;
    }

    /**
     * Inserts the item and sets its id.
     */
    public void save(HistoryItem item) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // insert returns the new row id, or -1 when the insert fails, and that value becomes
            // the item's id.
            item.id = db.insert(TABLE, null, toValues(item));
        }
    }

    public void update(HistoryItem item) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // Matches on id alone; an item whose id is still -1 matches no row, so nothing
            // changes.
            db.update(TABLE, toValues(item), "id = ?", new String[]{String.valueOf(item.id)});
        }
    }

    public void delete(HistoryItem item) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(item.id)});
        }
    }

    public void deleteAll() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            // A null where clause deletes every row.
            db.delete(TABLE, null, null);
        }
    }

    /**
     * Every item, newest first.
     */
    public List<HistoryItem> getAll() {
        List<HistoryItem> items = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor c = db.query(TABLE, null, null, null, null, null, "timestamp DESC, id DESC")) {
            while (c.moveToNext()) {
                HistoryItem item = new HistoryItem();
                item.id = c.getLong(c.getColumnIndexOrThrow("id"));
                item.timestamp = c.getLong(c.getColumnIndexOrThrow("timestamp"));
                item.content = c.getString(c.getColumnIndexOrThrow("content"));
                item.format = c.getString(c.getColumnIndexOrThrow("format"));
                // Reads back the text that type.toString() wrote; an unrecognized value becomes
                // TEXT rather than failing.
                item.type = HistoryItem.ItemType.fromString(c.getString(c.getColumnIndexOrThrow("type")));
                item.note = c.getString(c.getColumnIndexOrThrow("note"));
                item.created = c.getInt(c.getColumnIndexOrThrow("created")) != 0;
                item.starred = c.getInt(c.getColumnIndexOrThrow("starred")) != 0;
                item.modified = c.getInt(c.getColumnIndexOrThrow("modified")) != 0;
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Writes the bitmap as a PNG where the export files go and returns its path, or null.
     */
    public String saveBitmap(String name, Bitmap bitmap) {
        File dir;
        // Up to Android Q the file goes to the shared Pictures folder under QrCodes; later
        // versions use the app's own Pictures folder, which needs no storage permission.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "QrCodes");
        } else {
            dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
        // A missing folder, or a failed ScanUtils.createDirectory, gives null without writing
        // anything.
        if (dir == null || !ScanUtils.createDirectory(dir.getAbsolutePath())) return null;

        // An existing file with the same name is overwritten.
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file.getAbsolutePath();
    }
}
