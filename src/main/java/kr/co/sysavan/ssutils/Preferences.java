/*
 * Reads and writes boolean, int, float and string values in the "SSPreferrence" preferences file,
 * reached through the application that SSUtils.getApplication returns. When that application is
 * null, getters return the caller's default and the setters and dump do nothing. Setters commit
 * with apply and catch any exception, so a failed write gives the caller no signal. dump writes
 * every stored entry to the debug log under the tag "SSPreference".
 */
package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.JvmStatic;

import java.util.Iterator;
import java.util.Map;

public final class Preferences {
    public static final Preferences INSTANCE = new Preferences();
    /**
     * Holds the same file name that each method opens by literal; it is set in the static block
     * below.
     */
    private static final String PREFS_NAME;

    private Preferences() {
    }

    /**
     * Builds one string with a line per entry, so the log gets a single call. Example: an Integer
     * 3 under key "count" gives "(count)=(3)(Integer)", and a null value gives "(count)=(null)".
     * An exception while building drops the whole dump without logging anything.
     */
    @JvmStatic
    public static final void dump() {
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences prefs = application.getSharedPreferences("SSPreferrence", 0);

            try {
                StringBuilder builder = new StringBuilder();
                builder.append("Dumping shared preferences...\n");
                Intrinsics.checkNotNullExpressionValue(prefs, "prefs");
                Iterator iterator = prefs.getAll().entrySet().iterator();

                while(iterator.hasNext()) {
                    String line;
                    String format;
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if(entry.getValue() == null) {
                        format = "(%s)=(null)%n";
                        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                        Object[] args = new Object[]{entry.getKey()};
                        line = String.format(format, args);
                    } else {
                        format = "(%s)=(%s)(%s)%n";
                        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
                        Object[] args = new Object[]{entry.getKey(), String.valueOf(entry.getValue()), entry.getValue().getClass().getSimpleName()};
                        line = String.format(format, args);
                    }

                    Intrinsics.checkNotNullExpressionValue(line, "java.lang.String.format(format, *args)");
                    builder.append(line);
                }

                builder.append("Dump complete\n");
                Log.d("SSPreference", builder.toString());
            } catch (Exception e) {
            }

        }
    }

    /**
     * Returns defVal both when the application is missing and when the key is absent; a key stored
     * with another type makes SharedPreferences throw ClassCastException, which is not caught
     * here.
     */
    @JvmStatic
    public static final boolean getPrefBoolean(String key, boolean defVal) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getBoolean(key, defVal);
        } else {
            return defVal;
        }
    }

    @JvmStatic
    public static final int getPrefInt(String key, int defVal) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getInt(key, defVal);
        } else {
            return defVal;
        }
    }

    @JvmStatic
    public static final float getPrefFloat(String key, float defVal) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getFloat(key, defVal);
        } else {
            return defVal;
        }
    }

    /**
     * apply updates the in-memory value at once and writes to disk asynchronously, so an immediate
     * get already sees the new value.
     */
    @JvmStatic
    public static final void setPrefBoolean(String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(key, value);
                editor.apply();
            } catch (Exception e) {
            }

        }
    }

    /**
     * The exception guard covers only edit, put and apply, not opening the preferences file above
     * it.
     */
    @JvmStatic
    public static final void setPrefInt(String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(key, value);
                editor.apply();
            } catch (Exception e) {
            }

        }
    }

    @JvmStatic
    public static final void setPrefFloat(String key, float value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putFloat(key, value);
                editor.apply();
            } catch (Exception e) {
            }

        }
    }

    /**
     * A null value removes the key, as SharedPreferences.putString does with null.
     */
    @JvmStatic
    public static final void setPrefString(String key, String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, value);
                editor.apply();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Unlike the other getters, defVal must be non-null. When getString yields null the result is
     * an empty string rather than defVal, so callers always get a non-null string.
     */
    @JvmStatic
    public static final String getPrefString(String key, String defVal) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defVal, "defVal");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            String s = pref.getString(key, defVal);
            return s != null?s:"";
        } else {
            return defVal;
        }
    }

    static {
        PREFS_NAME = "SSPreferrence";
    }
}
