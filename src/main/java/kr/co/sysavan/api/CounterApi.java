package kr.co.sysavan.api;

import android.content.Context;

import d.ah;
import d.l.k;
import d.l.b.ak;
import d.l.b.bp;
import d.l.b.w;

import java.util.Arrays;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

/**
 * 서비스 통합 API
 *
 * * Counter 관련 API
 *   - 카운터 정보 가져오기 / 수정하기
 *
 */
@ah(
   a = 1,
   b = {1, 4, 0},
   c = {1, 0, 3},
   d = "\u00002\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0006\u0018\0 \u00122\u00020\u0001:\u0003\u0012\u0013\u0014B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0016\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\tJ.\u0010\n\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\u00042\u0006\u0010\u000b\u001a\u00020\f2\u0006\u0010\r\u001a\u00020\u00042\u0006\u0010\u000e\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u000fJ\u000e\u0010\u0010\u001a\u00020\u00062\u0006\u0010\u0011\u001a\u00020\u0004R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\u0015",
   e = {"Lkr/co/sysavan/ssserviceapi/SSSApiCounter;", "", "()V", "apiUrl", "", "counterDetailGet", "", "key", "listener", "Lkr/co/sysavan/ssserviceapi/SSSApiCounter$OnSSSApiCounterDetailGetListener;", "counterDetailSet", "value", "", "title", "password", "Lkr/co/sysavan/ssserviceapi/SSSApiCounter$OnSSSApiCounterDetailSetListener;", "setUrl", "url", "Companion", "OnSSSApiCounterDetailGetListener", "OnSSSApiCounterDetailSetListener", "sspatcher_release"}
)
public final class CounterApi {
   private static final String TAG = "sssapi_counter";
   public static final String BASE_URL = "https://api.counter-service.example";
   private static final int VERSION = 1;
   private static CounterApi instance;
   private static Context appContext;
   public static final CounterApi.Companion Companion = new CounterApi.Companion((w)null);
   private String apiUrl = "https://api.counter-service.example";

   public static final Context getAppContext() {
      return appContext;
   }

   public static final void setAppContext(Context context) {
      appContext = context;
   }

   public static final void setInstance(CounterApi newInstance) {
      instance = newInstance;
   }

   public static final CounterApi getInstanceOrNull() {
      return instance;
   }

   @k
   public static final void initialize(Context context) {
      Companion.initialize(context);
   }

   @k
   public static final synchronized CounterApi getInstance() {
      return Companion.getInstance();
   }

   public final synchronized void setUrl(String url) {
      ak.g(url, "url");
      this.apiUrl = url;
   }

   public final void counterDetailSet(String key, int value, String title, String password, CounterApi.OnSSSApiCounterDetailSetListener listener) {
      ak.g(key, "key");
      ak.g(title, "title");
      ak.g(password, "password");
      ak.g(listener, "listener");
      bp stringCompanion = bp.a;
      String url = String.format("%s/counter/%s", Arrays.copyOf(new Object[]{this.apiUrl, key}, 2));
      ak.c(url, "java.lang.String.format(format, *args)");
      FormBody.Builder formBuilder = new FormBody.Builder();
      stringCompanion = bp.a;
      String valueText = String.format(Locale.US, "%d", Arrays.copyOf(new Object[]{value}, 1));
      ak.c(valueText, "java.lang.String.format(locale, format, *args)");
      formBuilder.a("value", valueText).a("title", title).a("password", password);
      Context context = appContext;
      if (context == null) {
         ak.d("context");
      }

      ServiceApi.createHttpRequestTask(context, url, formBuilder.build(), (HttpRequestTask.ResponseHandler)(new HttpRequestTask.ResponseHandler() {
         @Override
         public void handleResponse(boolean succ, String response) {
            if (succ && response != null) {
               try {
                  JSONObject json = new JSONObject(response);
                  listener.onDetailSet(true, key, json);
                  return;
               } catch (Exception e) {
                  Logger.e("sssapi_counter", "", (Throwable)e);
               }
            }

            listener.onDetailSet(false, key, (JSONObject)null);
         }
      }));
   }

   public final void getCounterDetail(String key, CounterApi.OnSSSApiCounterDetailGetListener listener) {
      ak.g(key, "key");
      ak.g(listener, "listener");
      bp stringCompanion = bp.a;
      String url = String.format("%s/counter/%s", Arrays.copyOf(new Object[]{this.apiUrl, key}, 2));
      ak.c(url, "java.lang.String.format(format, *args)");
      Context context = appContext;
      if (context == null) {
         ak.d("context");
      }

      ServiceApi.createHttpRequestTask(context, url, (RequestBody)null, (HttpRequestTask.ResponseHandler)(new HttpRequestTask.ResponseHandler() {
         @Override
         public void handleResponse(boolean succ, String response) {
            if (succ && response != null) {
               try {
                  JSONObject json = new JSONObject(response);
                  listener.onDetailGet(true, key, json);
                  return;
               } catch (Exception e) {
                  Logger.e("sssapi_counter", "", (Throwable)e);
               }
            }

            listener.onDetailGet(false, key, (JSONObject)null);
         }
      }));
   }

   @ah(
      a = 1,
      b = {1, 4, 0},
      c = {1, 0, 3},
      d = "\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\bf\u0018\u00002\u00020\u0001J\"\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u00072\b\u0010\b\u001a\u0004\u0018\u00010\tH&\u00a8\u0006\n",
      e = {"Lkr/co/sysavan/ssserviceapi/SSSApiCounter$OnSSSApiCounterDetailGetListener;", "", "onSSSApiCounterDetailGet", "", "succ", "", "key", "", "json", "Lorg/json/JSONObject;", "sspatcher_release"}
   )
   public interface OnSSSApiCounterDetailGetListener {
      void onDetailGet(boolean succ, String key, JSONObject json);
   }

   @ah(
      a = 1,
      b = {1, 4, 0},
      c = {1, 0, 3},
      d = "\0\"\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\0\bf\u0018\u00002\u00020\u0001J\"\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u00052\u0006\u0010\u0006\u001a\u00020\u00072\b\u0010\b\u001a\u0004\u0018\u00010\tH&\u00a8\u0006\n",
      e = {"Lkr/co/sysavan/ssserviceapi/SSSApiCounter$OnSSSApiCounterDetailSetListener;", "", "onSSSApiCounterDetailSet", "", "succ", "", "key", "", "json", "Lorg/json/JSONObject;", "sspatcher_release"}
   )
   public interface OnSSSApiCounterDetailSetListener {
      void onDetailSet(boolean succ, String key, JSONObject json);
   }

   @ah(
      a = 1,
      b = {1, 4, 0},
      c = {1, 0, 3},
      d = "\0.\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0003\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0010\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\tH\u0007J\b\u0010\u000f\u001a\u00020\u000bH\u0007R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0006X\u0082T\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\tX\u0082.\u00a2\u0006\u0002\n\0R\u000e\u0010\n\u001a\u00020\u000bX\u0082.\u00a2\u0006\u0002\n\0\u00a8\u0006\u0010",
      e = {"Lkr/co/sysavan/ssserviceapi/SSSApiCounter$Companion;", "", "()V", "SSSAPI_COUNTER_FOR_ANDROID_VERSION", "", "SSSAPI_COUNTER_URL", "", "TAG", "context", "Landroid/content/Context;", "instance", "Lkr/co/sysavan/ssserviceapi/SSSApiCounter;", "initialize", "", "c", "inst", "sspatcher_release"}
   )
   public static final class Companion {
      public static final CounterApi peekInstance(Companion companion) {
         return CounterApi.getInstanceOrNull();
      }

      public static final void storeInstance(Companion companion, CounterApi newInstance) {
         CounterApi.setInstance(newInstance);
      }

      @k
      public final synchronized CounterApi getInstance() {
         if (peekInstance(this) == null) {
            CounterApi.setInstance(new CounterApi());
         }

         CounterApi current = CounterApi.getInstanceOrNull();
         if (current == null) {
            ak.d("instance");
         }

         return current;
      }

      @k
      public final void initialize(Context c) {
         ak.g(c, "c");
         Context applicationContext = c.getApplicationContext();
         ak.c(applicationContext, "c.applicationContext");
         CounterApi.setAppContext(applicationContext);
         Context context = CounterApi.getAppContext();
         if (context == null) {
            ak.d("context");
         }

         ServiceApi.initialize(context);
         if (ServiceApi.getLastVersion("counter") < 1) {
            ServiceApi.setLastVersion("counter", 1);
         }

      }

      private Companion() {
      }

      public Companion(w constructorMarker) {
         this();
      }
   }
}
