/*
 * Opens the app's SQLite database app.db through one shared helper and keeps the usb_printer_info
 * table at CURRENT_DATABASE_VERSION. A fresh install creates the table in its version-1 shape and
 * then runs the same step-by-step upgrades an existing install runs, so both end with the same
 * columns. Each step adds columns with defaults, so rows already stored take those values.
 */
package com.zendavo.cateringcashier.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zendavo.cateringcashier.MyApplication;

public class DBHelper extends SQLiteOpenHelper {
    private static final int FIRST_DATABASE_VERSION = 1;
    private static final int CURRENT_DATABASE_VERSION = 4;

    /**
     * Holder class: HELPER is built on the first getInstance call, and JVM class initialization
     * runs that construction once even across threads.
     */
    private static class DbHolder {
        private static DBHelper HELPER = new DBHelper(MyApplication.getApplication(), "app.db", null, CURRENT_DATABASE_VERSION);
    }

    public static DBHelper getInstance() {
        return DbHolder.HELPER;
    }

    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table usb_printer_info(" +
                "id INTEGER primary key autoincrement," +
                "vendor_id TEXT," +
                "product_id TEXT," +
                "serial_number TEXT," +
                "product_name TEXT," +
                "purpose INTEGER," +
                "device_status INTEGER" +
                ")");
        // The create statement above is the version-1 schema; upgrading from 1 to
        // CURRENT_DATABASE_VERSION then adds paper_width, print_type, enabled and with_cut.
        onUpgrade(db, FIRST_DATABASE_VERSION, CURRENT_DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each pass applies the step from version to version+1, e.g. old 2 and new 4 runs
        // upgradeToVersion3 then upgradeToVersion4. A new schema version needs both a higher
        // CURRENT_DATABASE_VERSION and a new case here.
        for(int version = oldVersion; version < newVersion; version++) {
            switch (version) {
                case 1:
                    upgradeToVersion2(db);
                    break;
                case 2:
                    upgradeToVersion3(db);
                    break;
                case 3:
                    upgradeToVersion4(db);
                    break;
            }
        }
    }

    private void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column paper_width INTEGER default 58");
    }

    private void upgradeToVersion3(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column print_type INTEGER default 2");
        db.execSQL("alter table usb_printer_info add column enabled INTEGER default 0");
    }

    private void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column with_cut INTEGER default 0");
    }
}
