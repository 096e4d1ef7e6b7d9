/*
 * Owns the app's single SQLite database and maps the five model classes to tables through
 * cupboard. One shared instance, built on the application context, serves every read and write.
 * The download code saves records through addItems and asks for the newest timestamp of each
 * table. The list queries read back only rows with timestamp>0 and inactive=0. Creating the
 * database also writes a placeholder KML row, so the KML list has an entry before any download.
 */
package gr.landeto.hunterguide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import gr.landeto.hunterguide.models.Announcement;
import gr.landeto.hunterguide.models.Contact;
import gr.landeto.hunterguide.models.Kml;
import gr.landeto.hunterguide.models.Prey;
import gr.landeto.hunterguide.models.User;

import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

public class SHDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = SHDatabaseHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "safehunter.db";
    /**
     * Passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing installs.
     */
    private static final int VERSION = 1;

    static {
        // Register our model with cupboard
        cupboard().register(User.class);
        // These run when the class loads, before getInstance can return, so every model is known
        // when createTables runs in onCreate.
        cupboard().register(Contact.class);
        cupboard().register(Announcement.class);
        cupboard().register(Prey.class);
        cupboard().register(Kml.class);
    }

    private static SHDatabaseHelper sInstance;

    /**
     * Synchronized so that concurrent first calls build only one helper. The application context
     * is kept, so the static field holds no activity.
     */
    public static synchronized SHDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SHDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private SHDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables come from the registered classes. The placeholder insert has to follow this call,
        // because the Kml table does not exist before it.
        cupboard().withDatabase(db).createTables();

        // add a placeholder kml record
        addInitRecordInKml(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Leaves the upgrade to cupboard; the placeholder KML row is not added again here.
        cupboard().withDatabase(db).upgradeTables();
    }

    /**
     * Row with _id 0, timestamp 1 and inactive 0, which passes the getKmls filter. Its timestamp
     * of 1 also makes getMaxTimestamp(Kml.class) return at least 1.
     */
    private void addInitRecordInKml(SQLiteDatabase db) {
        ContentValues kmlInit = new ContentValues();
        kmlInit.put("_id", 0);
        kmlInit.put("fileName", "");
        kmlInit.put("url", "");
        kmlInit.put("name", "Επιλέξτε χάρτη");
        kmlInit.put("timestamp", 1);
        kmlInit.put("inactive", 0);
        kmlInit.put("localTimestamp", 1);
        db.insert("Kml", null, kmlInit);
    }

    public User getUser() {
        SQLiteDatabase db = getReadableDatabase();
        // First User row the query yields; RequestDataManager treats a null result as no user and
        // sends no requests.
        return cupboard().withDatabase(db).query(User.class).get();
    }

    public void addUser(User user) {
        SQLiteDatabase db = getWritableDatabase();
        cupboard().withDatabase(db).put(user);
    }

    public int deleteUser() {
        SQLiteDatabase db = getWritableDatabase();
        return cupboard().withDatabase(db).delete(User.class, null);
    }

    /**
     * A constraint failure is logged and swallowed, so callers still send their broadcast
     * afterwards.
     */
    public void addItems(List<?> items) {
        SQLiteDatabase db = getWritableDatabase();
        try {
            cupboard().withDatabase(db).put(items);
        } catch (SQLiteConstraintException e) {
            Log.w(TAG, "" + e);
        }
    }

    public void updateAnnouncement(Long id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isUnread", false);

        // The table name is the class's simple name, matching cupboard's table naming; an unknown
        // id updates no row.
        db.update(Announcement.class.getSimpleName(), values, "_id=?", new String[]{Long.toString(id)});
    }

    public List<Prey> getPreys() {
        SQLiteDatabase db = getReadableDatabase();
        // timestamp>0 leaves out rows without a positive timestamp, and inactive=0 hides rows the
        // server marked inactive. The other list queries use the same filter.
        List<Prey> preys = cupboard().withDatabase(db).query(Prey.class)
                .withSelection("timestamp>0 and inactive=0").orderBy("name").list();
        return preys;
    }

    public Prey getPrey(Long id) {
        SQLiteDatabase db = getReadableDatabase();
        Prey prey = cupboard().withDatabase(db).get(Prey.class, id);
        return prey;
    }

    public Contact getContact(Long id) {
        SQLiteDatabase db = getReadableDatabase();
        Contact contact = cupboard().withDatabase(db).get(Contact.class, id);
        return contact;
    }

    /**
     * Contacts of one category, sorted by description.
     */
    public List<Contact> getContacts(Long catid) {
        SQLiteDatabase db = getReadableDatabase();
        List<Contact> contacts = cupboard().withDatabase(db).query(Contact.class)
                .withSelection("catId=? and timestamp>0 and inactive=0", Long.toString(catid)).orderBy("description").list();
        return contacts;
    }

    /**
     * Contacts of one level, unsorted; DataReceiver calls this overload with level 0.
     */
    public List<Contact> getContacts(int level) {
        SQLiteDatabase db = getReadableDatabase();
        List<Contact> contacts = cupboard().withDatabase(db).query(Contact.class)
                .withSelection("level=? and timestamp>0 and inactive=0", Integer.toString(level)).list();
        return contacts;

    }

    public List<Contact> getContacts(int level, Long catid) {
        SQLiteDatabase db = getReadableDatabase();
        List<Contact> contacts = cupboard().withDatabase(db).query(Contact.class)
                .withSelection("level=? AND catId=? and timestamp>0 and inactive=0",
                        Integer.toString(level), Long.toString(catid)).list();
        return contacts;
    }

    public List<Announcement> getAnnouncements() {
        SQLiteDatabase db = getReadableDatabase();
        List<Announcement> news = cupboard().withDatabase(db).query(Announcement.class)
                .withSelection("timestamp>0 and inactive=0").orderBy("date DESC").list();
        return news;
    }

    public List<Kml> getKmls() {
        SQLiteDatabase db = getReadableDatabase();
        List<Kml> kmls = cupboard().withDatabase(db).query(Kml.class).withSelection("timestamp>0 and inactive=0").list();

        return kmls;
    }

    public Cursor getKmlCursor() {
        SQLiteDatabase db = getReadableDatabase();
        // Unlike getKmls, this query does not filter on timestamp. The caller owns the cursor and
        // must close it.
        Cursor cursor = db.rawQuery("SELECT * FROM Kml WHERE inactive=0", null);
        return cursor;
    }

    /**
     * The table name is built from the class's simple name, so clazz must be a registered model.
     * An aggregate query returns one row even for an empty table, where MAX is NULL.
     */
    public long getMaxTimestamp(Class clazz) {
        long timestamp = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT MAX(timestamp) FROM " + clazz.getSimpleName(), null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            timestamp = cursor.getLong(0);
        }
        cursor.close();

        return timestamp;
    }

    public void updateKmlTimestamp(Long id) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        // The id must exist in the table. That row's server timestamp is copied into
        // localTimestamp.
        cv.put("localTimestamp", cupboard().withDatabase(db).get(Kml.class, id).getTimestamp().getTime());

        cupboard().withDatabase(db).update(Kml.class, cv, "_id=?", Long.toString(id));

    }

    /**
     * Resets localTimestamp to 1 on every Kml row, the placeholder included.
     */
    public void updateKmlTimestamps() {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("localTimestamp", "1");

        cupboard().withDatabase(db).update(Kml.class, cv);
    }

    public void insertOrReplaceKmls(List<Kml> items) {
        SQLiteDatabase db = getWritableDatabase();
        // localTimestamp is not in the column list. REPLACE deletes a conflicting row before
        // inserting, so a replaced row loses its stored localTimestamp.
        String sql = "INSERT OR REPLACE INTO Kml(_id,name,url,fileName,timestamp,inactive) VALUES(?,?,?,?,?,?)";

        // One transaction and one compiled statement cover the whole list. If any bind or insert
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back every row of
        // the batch.
        db.beginTransaction();
        SQLiteStatement insert = db.compileStatement(sql);
        try {
            for (Kml k : items) {
                // Each pass rebinds all six parameters, overwriting the previous values.
                // bindString throws for a null name, url or fileName.
                insert.bindLong(1, k.getId());
                insert.bindString(2, k.getName());
                insert.bindString(3, k.getUrl());
                insert.bindString(4, k.getFileName());
                insert.bindLong(5, k.getTimestamp().getTime());
                insert.bindLong(6, k.getInactive());

                insert.executeInsert();
            }
            db.setTransactionSuccessful();
        } finally {
            insert.close();
            db.endTransaction();
        }

    }
}
