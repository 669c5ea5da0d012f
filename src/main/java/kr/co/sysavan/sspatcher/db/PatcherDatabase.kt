/*
 * Declares the Room database over DbPatch and DbPatchLog rows and provides one lazily built
 * instance through database, created on first access with the context from AppContext.
 */
package kr.co.sysavan.sspatcher.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import dao.PatchDao
import dao.PatchLogDao
import util.AppContext

/**
 * Since the builder adds no migrations, raising this version makes Room fail to open an existing
 * version-2 file.
 */
@Database(entities = [DbPatch::class, DbPatchLog::class], version = 2, exportSchema = false)
abstract class PatcherDatabase : RoomDatabase() {

    abstract val patchDao : PatchDao
    abstract val patchLogDao : PatchLogDao

    companion object {
        private var db: PatcherDatabase? = null
        val database get() : PatcherDatabase {
            if (db == null) {
                db = Room.databaseBuilder(
                    AppContext.getAppContext(),
                    PatcherDatabase::class.java, "sspatcher_db"
                ).build()
            }
            return db ?: throw UninitializedPropertyAccessException("lateinit property db has not been initialized")
        }
    }
}
