package kr.co.sysavan.ssutils;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import d.ah;
import d.ck;
import d.l.b.ak;
import d.l.b.bp;
import d.l.k;

import java.util.Iterator;
import java.util.Map;

@ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0.\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0010\u000b\n\u0002\b\u0003\n\u0002\u0010\u0007\n\0\n\u0002\u0010\b\n\u0002\b\u0006\b\u00c6\u0002\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0005\u001a\u00020\u0006H\u0007J\u0018\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\bH\u0007J\u0018\u0010\u000b\u001a\u00020\f2\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\fH\u0007J\u0018\u0010\r\u001a\u00020\u000e2\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\u000eH\u0007J\u0018\u0010\u000f\u001a\u00020\u00042\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\u0004H\u0007J\u0018\u0010\u0010\u001a\u00020\u00062\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\bH\u0007J\u0018\u0010\u0011\u001a\u00020\u00062\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\fH\u0007J\u0018\u0010\u0012\u001a\u00020\u00062\u0006\u0010\t\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\u000eH\u0007J\u001a\u0010\u0013\u001a\u00020\u00062\u0006\u0010\t\u001a\u00020\u00042\b\u0010\n\u001a\u0004\u0018\u00010\u0004H\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0\u00a8\u0006\u0014", e = {"Lkr/co/sysavan/ssutils/SSPreferrence;", "", "()V", "DefaultPrefConf", "", "dump", "", "getPrefBoolean", "", "key", "defVal", "getPrefFloat", "", "getPrefInt", "", "getPrefString", "setPrefBoolean", "setPrefFloat", "setPrefInt", "setPrefString", "ssutils_release"})
public final class Preferences {
    public static final Preferences INSTANCE = new Preferences();
    private static final String PREFS_NAME;

    private Preferences() {
    }

    @k
    public static final void dump() {
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences prefs = application.getSharedPreferences("SSPreferrence", 0);

            try {
                StringBuilder builder = new StringBuilder();
                builder.append("Dumping shared preferences...\n");
                ak.c(prefs, "prefs");
                Iterator iterator = prefs.getAll().entrySet().iterator();

                while(iterator.hasNext()) {
                    String line;
                    String format;
                    Map.Entry entry = (Map.Entry)iterator.next();
                    if(entry.getValue() == null) {
                        format = "(%s)=(null)%n";
                        bp stringCompanion = bp.a;
                        Object[] args = new Object[]{entry.getKey()};
                        line = String.format(format, args);
                    } else {
                        format = "(%s)=(%s)(%s)%n";
                        bp stringCompanion = bp.a;
                        Object[] args = new Object[]{entry.getKey(), String.valueOf(entry.getValue()), entry.getValue().getClass().getSimpleName()};
                        line = String.format(format, args);
                    }

                    ak.c(line, "java.lang.String.format(format, *args)");
                    builder.append(line);
                }

                builder.append("Dump complete\n");
                Integer logResult = Integer.valueOf(Log.d("SSPreference", builder.toString()));
            } catch (Exception e) {
                ck unit = ck.a;
            }

        }
    }

    @k
    public static final boolean getPrefBoolean(String key, boolean defVal) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getBoolean(key, defVal);
        } else {
            return defVal;
        }
    }

    @k
    public static final int getPrefInt(String key, int defVal) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getInt(key, defVal);
        } else {
            return defVal;
        }
    }

    @k
    public static final float getPrefFloat(String key, float defVal) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);
            return pref.getFloat(key, defVal);
        } else {
            return defVal;
        }
    }

    @k
    public static final void setPrefBoolean(String key, boolean value) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(key, value);
                editor.apply();
            } catch (Exception e) {
                ck unit = ck.a;
            }

        }
    }

    @k
    public static final void setPrefInt(String key, int value) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt(key, value);
                editor.apply();
            } catch (Exception e) {
                ck unit = ck.a;
            }

        }
    }

    @k
    public static final void setPrefFloat(String key, float value) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putFloat(key, value);
                editor.apply();
            } catch (Exception e) {
                ck unit = ck.a;
            }

        }
    }

    @k
    public static final void setPrefString(String key, String value) {
        ak.g(key, "key");
        Application application = SSUtils.getApplication();
        if(application != null) {
            SharedPreferences pref = application.getSharedPreferences("SSPreferrence", 0);

            try {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(key, value);
                editor.apply();
            } catch (Exception e) {
                ck unit = ck.a;
            }

        }
    }

    @k
    public static final String getPrefString(String key, String defVal) {
        ak.g(key, "key");
        ak.g(defVal, "defVal");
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
