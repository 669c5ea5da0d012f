/*
 * Opens the web-log SQLite database at version 1 and creates its single queue table on first use.
 */
package kr.co.sysavan.sspatcher

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The web-log queue of SSWebLog: table `weblog` (_status 'queueing'/'sending', _data JSON text).
 */
class SSWebLogDBHelper(context: Context) : SQLiteOpenHelper(context, "ssweblog.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE weblog ( _status TEXT, _data TEXT );")
    }

    /**
     * Any version change drops the table and recreates it, so queued rows are lost and not
     * migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS weblog")
        onCreate(db)
    }
}
