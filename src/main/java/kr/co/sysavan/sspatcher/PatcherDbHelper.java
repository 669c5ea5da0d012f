/*
 * SQLite helper for the "sspatcher.db" database at schema version 2, which holds one "event" table
 * with three text columns. SQLiteOpenHelper calls onCreate the first time the file is opened. It
 * calls onUpgrade when the stored version is below DB_VERSION, and here the upgrade drops the
 * table and rebuilds it, so every stored row is lost. ACT_DELETE through ACT_UPDATE are distinct
 * action codes 1 to 4.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

public final class PatcherDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sspatcher.db";
    /**
     * Raising this value makes the next open of an existing database run onUpgrade, which discards
     * all events.
     */
    private static final int DB_VERSION = 2;
    public static final int ACT_DELETE = 1;
    public static final int ACT_INSERT = 2;
    public static final int ACT_INSERT_OR_UPDATE = 3;
    public static final int ACT_UPDATE = 4;
    public static final String EVENT_TABLE = "event";
    public static final Companion companion = new Companion(null);

    public PatcherDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] objArr = {EVENT_TABLE};
        // The format fills %s with EVENT_TABLE and yields "CREATE TABLE event ( _event_Id TEXT,
        // _data TEXT, _attime TEXT );". There is no primary key or unique constraint, so duplicate
        // rows are accepted.
        String sql = String.format("CREATE TABLE %s ( _event_Id TEXT, _data TEXT, _attime TEXT );", Arrays.copyOf(objArr, objArr.length));
        Intrinsics.checkNotNullExpressionValue(sql, "java.lang.String.format(format, *args)");
        db.execSQL(sql);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Intrinsics.checkNotNullParameter(db, "db");
        super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Intrinsics.checkNotNullParameter(db, "db");
        // The table name is written out here rather than taken from EVENT_TABLE, so the two must
        // stay equal. Otherwise the old table survives and onCreate's CREATE TABLE then fails
        // because the table already exists. oldVersion and newVersion are not consulted.
        db.execSQL("DROP TABLE IF EXISTS event");
        onCreate(db);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
