package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0(\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\b\n\u0002\b\u0003\b\0\u0018\0 \u000e2\u00020\u0001:\u0001\u000eB\u000f\u0012\b\u0010\u0002\u001a\u0004\u0018\u00010\u0003\u00a2\u0006\u0002\u0010\u0004J\u0010\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\bH\u0016J\u0010\u0010\t\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\bH\u0016J \u0010\n\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\b2\u0006\u0010\u000b\u001a\u00020\f2\u0006\u0010\r\u001a\u00020\fH\u0016\u00a8\u0006\u000f", d2 = {"Lkr/co/sysavan/sspatcher/SSPatcherDBHelper;", "Landroid/database/sqlite/SQLiteOpenHelper;", "context", "Landroid/content/Context;", "(Landroid/content/Context;)V", "onCreate", "", "db", "Landroid/database/sqlite/SQLiteDatabase;", "onOpen", "onUpgrade", "oldVersion", "", "newVersion", "Companion", "sspatcher_release"})
public final class PatcherDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sspatcher.db";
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
        db.execSQL("DROP TABLE IF EXISTS event");
        onCreate(db);
    }

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u001c\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0004\n\u0002\u0010\u000e\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\tX\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\tX\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0\u00a8\u0006\f", d2 = {"Lkr/co/sysavan/sspatcher/SSPatcherDBHelper$Companion;", "", "()V", "ActDelete", "", "ActInsert", "ActInsertOrUpdate", "ActUpdate", "eventHistoryDBName", "", "fileName", "ver", "sspatcher_release"})
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
