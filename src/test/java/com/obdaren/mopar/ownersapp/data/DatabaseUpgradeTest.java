/*
 * Builds the current schema in an in-memory database and reads it back as table-to-columns maps.
 * From those maps it writes moparapp.db as an older version would have left it: some tables or
 * columns are left out, the two legacy feed tables are added, and the stored version is set. It
 * then opens the file through a new MoparDatabaseHelper and checks the version, the column names
 * of every mopar table and the upgrade flags on MoparApp. Last, it inserts and reads a vehicle
 * through the provider. The shared helper must be closed before the file is deleted, and isUpgrade
 * must be reset before the reopen.
 */
package com.obdaren.mopar.ownersapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdaren.mopar.ownersapp.AppRunner;
import com.obdaren.mopar.ownersapp.MoparApp;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * moparapp.db left by an older version of the app is brought to version 14 by MoparDatabaseHelper:
 * afterwards it has the tables and columns a fresh install creates, and the app knows it was
 * upgraded and from which version. The older databases are the current schema less what each
 * upgrade step adds (brands without gear and the old feed tables up to 13, the two customer
 * columns up to 12, the vehicle details and maintenance table up to 11, the content tables and
 * the full videos table up to 10, brands and videos up to 9).
 */
@RunWith(AppRunner.class)
public class DatabaseUpgradeTest {

    /** table -> its columns in order, with their declared types. */
    private static Map<String, List<String[]>> schema(SQLiteDatabase db) {
        // A TreeMap keeps the tables in name order, so two schemas compare equal regardless of the
        // order sqlite_master lists them. The name filter leaves out android_metadata and any
        // other table not named with the mopar prefix.
        Map<String, List<String[]>> tables = new TreeMap<>();
        Cursor t = db.rawQuery("select name from sqlite_master where type = 'table' and name like 'mopar_%'", null);
        while (t.moveToNext()) {
            List<String[]> columns = new ArrayList<>();
            // In table_info rows, column 1 is the name and column 2 is the declared type, so only
            // those two are kept. Constraints and defaults are dropped.
            Cursor c = db.rawQuery("pragma table_info(" + t.getString(0) + ")", null);
            while (c.moveToNext()) columns.add(new String[]{c.getString(1), c.getString(2)});
            // Closing each table's cursor inside the loop keeps only one table_info cursor open at
            // a time.
            c.close();
            tables.put(t.getString(0), columns);
        }
        t.close();
        return tables;
    }

    /** table -> its column names (the providers read columns by name, so the order does not matter). */
    private static Map<String, Set<String>> columnNames(Map<String, List<String[]>> schema) {
        // A TreeSet drops column order, so an upgraded table that gained columns at its end still
        // matches a fresh table that has them elsewhere.
        Map<String, Set<String>> out = new TreeMap<>();
        for (Map.Entry<String, List<String[]>> e : schema.entrySet()) {
            Set<String> names = new TreeSet<>();
            for (String[] c : e.getValue()) names.add(c[0]);
            out.put(e.getKey(), names);
        }
        return out;
    }

    /** Creates a table with the first (or all but the excluded) columns of the current one. */
    private static void create(SQLiteDatabase db, String table, List<String[]> columns, int first, String... excluded) {
        // A negative first means every column. first limits the index i, not the count of written
        // columns, so excluded columns still use up places. For example, first 20 writes at most
        // columns 0 to 19. n counts only written columns and decides where commas go.
        StringBuilder sql = new StringBuilder("create table " + table + " (");
        int n = 0;
        for (int i = 0; i < columns.size() && (first < 0 || i < first); i++) {
            if (java.util.Arrays.asList(excluded).contains(columns.get(i)[0])) continue;
            sql.append(n++ == 0 ? "" : ", ").append(columns.get(i)[0]).append(' ').append(columns.get(i)[1]);
            // Only _id gets a constraint; every other column carries just its declared type.
            if (columns.get(i)[0].equals("_id")) sql.append(" primary key");
        }
        db.execSQL(sql.append(")").toString());
    }

    private static void oldDatabase(File file, int version, Map<String, List<String[]>> current) {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (Map.Entry<String, List<String[]>> e : current.entrySet()) {
            String table = e.getKey();
            List<String[]> cols = e.getValue();
            // The feed item and social feed info tables are never written, whatever the version,
            // so every upgrade must create them.
            if (table.equals(DatabaseSchema.TABLE_FEED_ITEMS) || table.equals(DatabaseSchema.TABLE_SOCIAL_FEED_INFO)) continue;
            if (version <= 9 && (table.equals(DatabaseSchema.TABLE_BRANDS) || table.equals(DatabaseSchema.TABLE_VIDEOS))) continue;
            // Up to version 10, only these six tables are kept. Version 9 has already lost brands
            // and videos on the line above, which leaves four.
            if (version <= 10 && !table.equals(DatabaseSchema.TABLE_VEHICLES) && !table.equals(DatabaseSchema.TABLE_BOOKMARKS)
                    && !table.equals(DatabaseSchema.TABLE_RATINGS) && !table.equals(DatabaseSchema.TABLE_DEALERS)
                    && !table.equals(DatabaseSchema.TABLE_BRANDS) && !table.equals(DatabaseSchema.TABLE_VIDEOS)) continue;
            if (version <= 11 && table.equals(DatabaseSchema.TABLE_MAINTENANCE)) continue;
            if (table.equals(DatabaseSchema.TABLE_VEHICLES)) {
                // Trace for version 10: vehicles gets its first 20 columns, brands loses gear,
                // videos gets its first 6 columns, and bookmarks, ratings and dealers are copied
                // whole.
                if (version <= 11) create(db, table, cols, 20);
                else if (version == 12) create(db, table, cols, -1, "customer_id", "jeep_wave_eligible");
                else create(db, table, cols, -1);
            } else if (table.equals(DatabaseSchema.TABLE_BRANDS)) {
                // Brands is written without gear for every version that keeps it.
                create(db, table, cols, -1, "gear");
            } else if (table.equals(DatabaseSchema.TABLE_VIDEOS) && version == 10) {
                create(db, table, cols, 6);
            } else {
                create(db, table, cols, -1);
            }
        }
        // the feed tables the 4.x versions had
        db.execSQL("create table mopar_feeds_table (_id int primary key, c_title text)");
        db.execSQL("create table mopar_social_table (_id int primary key, c_title text)");
        // The stored version is what MoparDatabaseHelper compares with DBVERSION to choose the
        // upgrade steps.
        db.setVersion(version);
        db.close();
    }

    private static void upgradesFrom(int version) {
        MoparApp app = MoparApp.getInstance();
        // Passing null creates an in-memory database, so the reference schema never touches the
        // app's file.
        SQLiteDatabase fresh = SQLiteDatabase.create(null);
        DatabaseSchema.createTables(fresh);
        Map<String, List<String[]>> current = schema(fresh);
        fresh.close();

        // the database an earlier version of the app left behind
        BaseContentProvider.dbHelper.close();
        File file = app.getDatabasePath("moparapp.db");
        app.deleteDatabase("moparapp.db");
        oldDatabase(file, version, current);
        // The flag is reset so the assertTrue below can only pass if this open set it.
        MoparApp.isUpgrade = false;

        // the next start's providers open it
        BaseContentProvider.dbHelper = new MoparDatabaseHelper(app);
        // Asking for a writable database is what opens the file and runs the upgrade from the
        // stored version.
        SQLiteDatabase db = BaseContentProvider.dbHelper.getWritableDatabase();
        assertEquals(DatabaseSchema.DBVERSION, db.getVersion());
        Map<String, Set<String>> upgraded = columnNames(schema(db));
        assertFalse(upgraded.containsKey("mopar_feeds_table"));
        // The message names the starting version, so a failing run shows which upgrade path broke.
        assertEquals("from " + version, columnNames(current), upgraded);
        assertTrue(MoparApp.isUpgrade);
        // storedDataVersion must keep the version found on disk, while brandDataVersion is brought
        // to DBVERSION.
        assertEquals(version, MoparApp.storedDataVersion);
        assertEquals(DatabaseSchema.DBVERSION, MoparApp.brandDataVersion);

        // the providers work on it
        VehicleInfo v = new VehicleInfo();
        v.id = 101;
        v.brand = "Ram";
        v.model = "1500";
        v.year = 2016;
        v.language = "EN_US";
        v.market = "US";
        v.vin = "3C6RR7LT5GG100001";
        // A provider insert and a read of the selected vehicle show the upgraded vehicles table
        // works end to end.
        app.vehiclesProvider.insertVehicle(v, true, 3);
        assertEquals("3C6RR7LT5GG100001", app.vehiclesProvider.getSelectedVehicle().vin);
    }

    @Test
    public void aVersion9DatabaseGetsBrandsVideosAndEveryLaterStep() {
        upgradesFrom(9);
    }

    @Test
    public void aVersion10DatabaseGetsTheVideoColumnsAndTheBrandsGear() {
        upgradesFrom(10);
    }

    @Test
    public void aVersion13DatabaseGetsTheNewFeedTablesOnly() {
        // The database built for 13 has the full vehicles table but lacks the gear column in
        // brands and both feed item tables.
        upgradesFrom(13);
    }
}
