/*
 * Keeps one shared CounterApi per process and uses it to read and write counter records over HTTP.
 * initialize must run before any request: it stores the application context, initializes
 * ServiceApi and raises the stored "counter" version to at least 1. getInstance creates the shared
 * instance on first use. getCounterDetail sends no body and counterDetailSet sends a form body;
 * both go to apiUrl/counter/key through ServiceApi.createHttpRequestTask. Each response is parsed
 * as a JSON object and passed to the listener with the key, or reported as false with null JSON.
 */
package kr.co.sysavan.api;

import android.content.Context;

import kotlin.jvm.JvmStatic;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.DefaultConstructorMarker;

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
public final class CounterApi {
   private static final String TAG = "sssapi_counter";
   public static final String BASE_URL = "https://api.counter-service.example";
   private static final int VERSION = 1;
   /**
    * Shared instance, null until getInstance or setInstance stores one.
    */
   private static CounterApi instance;
   /**
    * Set by initialize; the request methods throw if it is still null.
    */
   private static Context appContext;
   public static final CounterApi.Companion Companion = new CounterApi.Companion((DefaultConstructorMarker)null);
   /**
    * Prefix for every request URL of this instance.
    */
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

   @JvmStatic
   public static final void initialize(Context context) {
      Companion.initialize(context);
   }

   @JvmStatic
   public static final synchronized CounterApi getInstance() {
      return Companion.getInstance();
   }

   /**
    * The URL is built when each request starts, so this change affects only later calls.
    */
   public final synchronized void setUrl(String url) {
      Intrinsics.checkNotNullParameter(url, "url");
      this.apiUrl = url;
   }

   public final void counterDetailSet(String key, int value, String title, String password, CounterApi.OnSSSApiCounterDetailSetListener listener) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(password, "password");
      Intrinsics.checkNotNullParameter(listener, "listener");
      StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
      // The key is inserted as given: with apiUrl A and key "k1" the URL is "A/counter/k1".
      String url = String.format("%s/counter/%s", Arrays.copyOf(new Object[]{this.apiUrl, key}, 2));
      Intrinsics.checkNotNullExpressionValue(url, "java.lang.String.format(format, *args)");
      FormBody.Builder formBuilder = new FormBody.Builder();
      stringCompanion = StringCompanionObject.INSTANCE;
      // Locale.US keeps the digits ASCII whatever the device locale, so -42 is sent as "-42".
      String valueText = String.format(Locale.US, "%d", Arrays.copyOf(new Object[]{value}, 1));
      Intrinsics.checkNotNullExpressionValue(valueText, "java.lang.String.format(locale, format, *args)");
      formBuilder.add("value", valueText).add("title", title).add("password", password);
      Context context = appContext;
      // Throws UninitializedPropertyAccessException when initialize has not run, before any
      // request is created.
      if (context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("context");
      }

      ServiceApi.createHttpRequestTask(context, url, formBuilder.build(), (HttpRequestTask.ResponseHandler)(new HttpRequestTask.ResponseHandler() {
         @Override
         public void handleResponse(boolean succ, String response) {
            // Success needs all three: succ true, a non-null body and a body that parses as a JSON
            // object. A parse error is logged and then reported as a failure.
            if (succ && response != null) {
               try {
                  JSONObject json = new JSONObject(response);
                  listener.onDetailSet(true, key, json);
                  // Returning here skips the failure callback, so the listener is called once per
                  // response.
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
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(listener, "listener");
      StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
      String url = String.format("%s/counter/%s", Arrays.copyOf(new Object[]{this.apiUrl, key}, 2));
      Intrinsics.checkNotNullExpressionValue(url, "java.lang.String.format(format, *args)");
      Context context = appContext;
      if (context == null) {
         Intrinsics.throwUninitializedPropertyAccessException("context");
      }

      // No body is sent; the key alone selects the record to read.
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

   public interface OnSSSApiCounterDetailGetListener {
      void onDetailGet(boolean succ, String key, JSONObject json);
   }

   public interface OnSSSApiCounterDetailSetListener {
      void onDetailSet(boolean succ, String key, JSONObject json);
   }

   public static final class Companion {
      public static final CounterApi peekInstance(Companion companion) {
         return CounterApi.getInstanceOrNull();
      }

      public static final void storeInstance(Companion companion, CounterApi newInstance) {
         CounterApi.setInstance(newInstance);
      }

      /**
       * Synchronized on the Companion, so concurrent first calls create only one instance; later
       * calls return the stored one.
       */
      @JvmStatic
      public final synchronized CounterApi getInstance() {
         if (peekInstance(this) == null) {
            CounterApi.setInstance(new CounterApi());
         }

         CounterApi current = CounterApi.getInstanceOrNull();
         // Throws if the field is null at this point, for example if it was cleared through
         // setInstance after the check above.
         if (current == null) {
            Intrinsics.throwUninitializedPropertyAccessException("instance");
         }

         return current;
      }

      @JvmStatic
      public final void initialize(Context c) {
         Intrinsics.checkNotNullParameter(c, "c");
         // The application context is stored rather than the one passed in, so the static field
         // keeps no shorter-lived context such as an Activity.
         Context applicationContext = c.getApplicationContext();
         Intrinsics.checkNotNullExpressionValue(applicationContext, "c.applicationContext");
         CounterApi.setAppContext(applicationContext);
         Context context = CounterApi.getAppContext();
         if (context == null) {
            Intrinsics.throwUninitializedPropertyAccessException("context");
         }

         ServiceApi.initialize(context);
         // The version is only raised, never lowered: a stored 0 becomes 1, a stored 3 stays 3.
         if (ServiceApi.getLastVersion("counter") < 1) {
            ServiceApi.setLastVersion("counter", 1);
         }

      }

      private Companion() {
      }

      public Companion(DefaultConstructorMarker constructorMarker) {
         this();
      }
   }
}
