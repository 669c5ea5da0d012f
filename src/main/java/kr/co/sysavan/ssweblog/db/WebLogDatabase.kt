/*
 * Keeps one Room database file, "ssweblog_db", built on first use and reached through
 * awaitInstance, which hands out its WebLogDao.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Room
import androidx.room.RoomDatabase
import appcontext.AppContext
import dao.WebLogDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class WebLogDatabase : RoomDatabase() {
    companion object {
        /**
         * By default, lazy is synchronized, so callers racing on the first access all get the same
         * database object.
         */
        private val instance: WebLogDatabase by lazy {
            Room.databaseBuilder(AppContext.get(), WebLogDatabase::class.java, "ssweblog_db")
                .build()
        }

        suspend fun awaitInstance(): WebLogDatabase {
            // The first access builds the database on the IO dispatcher, not the caller's thread.
            return withContext(Dispatchers.IO) {
                instance
            }
        }
    }

    abstract fun getLogDao(): WebLogDao
}
