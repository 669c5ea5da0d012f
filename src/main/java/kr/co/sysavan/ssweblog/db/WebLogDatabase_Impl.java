/*
 * Supplies the Room database for web log events: it hands out one shared DAO, tracks the single
 * WebLogEvent table for invalidation, and builds a helper that runs the table's DDL and checks its
 * layout. The anonymous callback inside h creates the table plus a master row holding an identity
 * hash, and it drops the table and notifies the registered callbacks. When the database opens, the
 * callback stores it in a_5 and passes it to w before notifying callbacks. Auto-migrations and
 * their specs are empty, and q reports the type converters the DAO needs.
 */
package kr.co.sysavan.ssweblog.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.room.InvalidationTracker;

import s0.g_2;
import s0.r_2;
import s0.t_2;

import x0.h_2;

import dao.WebLogDao;
import dao.WebLogDaoImpl;

public final class WebLogDatabase_Impl extends WebLogDatabase {
    /**
     * Volatile so that a thread reading a non-null value in the unlocked check also sees a fully
     * built DAO.
     */
    private volatile WebLogDao webLogDao;

    // Lazily creates the DAO once, with double-checked locking.
    @Override
    public WebLogDao getLogDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two racing threads from each building their own DAO.
        if (this.webLogDao != null) {
            return this.webLogDao;
        }
        WebLogDao dao;
        synchronized (this) {
            if (this.webLogDao == null) {
                this.webLogDao = new WebLogDaoImpl(this);
            }
            dao = this.webLogDao;
        }
        return dao;
    }

    // Tracks changes to the WebLogEvent table.
    @Override
    protected InvalidationTracker g() {
        // Both maps are empty because no shadow tables or views map onto WebLogEvent.
        HashMap<String, String> shadowTables = new HashMap<>(0);
        HashMap<String, Set<String>> viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, shadowTables, viewTables, "WebLogEvent");
    }

    // Builds the open helper that creates, drops, opens and validates the schema (version 1).
    @Override
    protected h_2 h(g_2 configuration) {
        t_2 roomOpenHelper = new t_2(configuration, new t_2.b_2(1) {
            @Override
            public void a(x0.g_2 database) {
                // id is AUTOINCREMENT, so SQLite does not reuse ids of deleted rows; event_json is
                // NOT NULL, so inserting a null payload fails.
                database.p("CREATE TABLE IF NOT EXISTS `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                database.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE on the fixed primary key keeps a single master row, so
                // rerunning this step overwrites the hash instead of adding rows.
                database.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '217838cb27a0abeb68556abca1943ace')");
            }

            @Override
            public void b(x0.g_2 database) {
                // The drop happens whether or not callbacks exist; when the list h is null, the
                // step ends here.
                database.p("DROP TABLE IF EXISTS `WebLogEvent`");
                List<r_2.b_2> out = WebLogDatabase_Impl.this.h;
                if (out != null) {
                    Iterator<r_2.b_2> iterator = out.iterator();

                    while(iterator.hasNext()) {
                        r_2.b_2 callback = iterator.next();
                        callback.b(database);
                    }
                }

            }

            @Override
            public void c(x0.g_2 database) {
                List<r_2.b_2> callbacks = WebLogDatabase_Impl.this.h;
                if (callbacks != null) {
                    Iterator<r_2.b_2> iterator = callbacks.iterator();

                    while(iterator.hasNext()) {
                        r_2.b_2 callback = iterator.next();
                        callback.a(database);
                    }
                }

            }

            @Override
            public void d(x0.g_2 database) {
                // a_5 is set before w and the callbacks run.
                WebLogDatabase_Impl.this.a_5 = database;
                WebLogDatabase_Impl.this.w(database);
                List<r_2.b_2> callbacks = WebLogDatabase_Impl.this.h;
                if (callbacks != null) {

                    for (r_2.b_2 callback : callbacks) {
                        callback.c(database);
                    }
                }

            }

            @Override
            public void e(x0.g_2 database) {
            }

            @Override
            public void f(x0.g_2 database) {
                u0.b_2.b(database);
            }

            // Compares the expected WebLogEvent table with the one found in the database.
            @Override
            public t_2.c_2 g(x0.g_2 database) {
                HashMap<String, u0.d_2.a_2> columns = new HashMap(2);
                // The fourth argument, 0 here and 1 for id, matches the DDL, in which only id is
                // the primary key.
                columns.put("event_json", new u0.d_2.a_2("event_json", "TEXT", true, 0, null, 1));
                columns.put("id", new u0.d_2.a_2("id", "INTEGER", true, 1, null, 1));
                HashSet<u0.d_2.c_2> foreignKeys = new HashSet(0);
                HashSet<u0.d_2.e_2> indices = new HashSet(0);
                u0.d_2 expected = new u0.d_2("WebLogEvent", columns, foreignKeys, indices);
                u0.d_2 existing = u0.d_2.a(database, "WebLogEvent");

                // On a mismatch the result is false, and the message prints both layouts; for
                // example, a table lacking event_json would show two expected columns against one
                // found.
                if (expected.equals(existing)) {
                    return new t_2.c_2(true, null);
                } else {
                    String message = "WebLogEvent(kr.co.sysavan.ssweblog.db.entity.WebLogEvent).\n Expected:\n" + expected;
                    return new t_2.c_2(false, message + "\n Found:\n" + existing);
                }

            }
        }, "217838cb27a0abeb68556abca1943ace", "5c06d0e64e4b571b41291d76a9f395db");
        // Copies fields a and b of the configuration into the builder along with the helper, then
        // passes the built config to configuration.c, whose result is returned.
        h_2.b_2 config = h_2.b_2.a(configuration.a).d(configuration.b).c(roomOpenHelper).b();
        return configuration.c.a(config);
    }

    @Override
    public List<t0.b_2> j(Map<Class<? extends t0.a_2>, t0.a_2> autoMigrationSpecs) {
        // No auto-migrations exist; each call returns a fresh, mutable empty list.
        return new ArrayList();
    }

    @Override
    public Set<Class<? extends t0.a_2>> p() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> q() {
        HashMap<Class<?>, List<Class<?>>> typeConverters = new HashMap();
        // The DAO class maps to the converter classes WebLogDaoImpl reports it requires.
        typeConverters.put(WebLogDao.class, WebLogDaoImpl.getRequiredConverters());
        return typeConverters;
    }
}
