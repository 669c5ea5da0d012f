/*
 * Collects app events as JSON strings, stores them in a local SQLite table and uploads them in
 * batches to a web endpoint. The event helpers build a JSON object, addLog turns it into an INSERT
 * statement held in the shared pendingQueries list, and sendLogToServer writes those statements to
 * the table before it reads up to 50 rows. It marks those rows 'sending', posts them from an IO
 * coroutine, and then deletes them or puts them back to 'queueing'. setDefaultInfo must run first,
 * because nothing is written or sent until dbHelper exists, and bSending keeps a second batch from
 * starting while one is in flight. Begin and end calls keyed by objects measure the time spent in
 * use and record it as a "tts" event, with a new event no sooner than 15 minutes after the last
 * one.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteException
import android.os.Build
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.WeakHashMap
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SSWebLog() {

    /**
     * Set only by setDefaultInfo; sendUBID reads it without a check, so startSession tests
     * isInitialized first.
     */
    private lateinit var application: Application
    private val isInvalidVariant: Boolean = false

    @Synchronized
    fun getVariant(invalidVariant: String): String {
        // isInvalidVariant is a constant false, so this returns the stored variant, which stays
        // empty until setDefaultInfo runs.
        return if (isInvalidVariant) {
            invalidVariant
        } else this.variant
    }

    /**
     * startTimeTTS is where the current measured span begins, nextSendTTSTime is the earliest
     * moment the next "tts" event may be added, and accumulatedTTSTime holds milliseconds measured
     * but not yet reported.
     */
    private var startTimeTTS: Long = 0
    private var nextSendTTSTime: Long = 0
    private var accumulatedTTSTime: Long = 0

    private var cmsId = ""
    private var appId = ""

    /**
     * True from the moment a batch is selected until its upload finishes, or until the method sees
     * that nothing will be sent; while it is true, sendLogToServer returns without querying.
     */
    var bSending = false

    private var apiUrl = "http://weblog.example/q.php"

    // 서버 전송을 시작하기 위해 쌓여 있어야 하는 최소 로그 개수 (0 이면 전송하지 않음)
    private var actionLogCntPerOnce = 1

    /**
     * Calls sendLogToServer right away, so a lower threshold can release rows that are already
     * stored.
     */
    @Synchronized
    fun setActionLogCntPerOnce(n: Int) {
        actionLogCntPerOnce = n
        sendLogToServer()
    }

    private lateinit var dbHelper: SSWebLogDBHelper
    private var appVersion = ""
    private var deviceId = ""
    private var langCode = ""
    private var timeZone = ""
    private var os = ""
    private var osVer = ""
    private var deviceName = ""
    private var deviceModelName = ""
    private var variant: String = ""
    private var countryCode = ""

    var appInfo: WebLogAppInfo = WebLogAppInfo()

    /**
     * Holds every object whose span has begun but not ended; the keys are weak, so an object that
     * is garbage-collected drops out without an end call.
     */
    private val activityTTSWeakHashMap: WeakHashMap<Any, Any?>
            = WeakHashMap<Any, Any?>()
    /**
     * The key setAppState uses, so whole-app use is tracked the same way as one activity.
     */
    private val defaultObjectForTTS = Any()

    private val executor: ThreadPoolExecutor = SSOneThreadExecutor("SSWebLog")

    /**
     * Public copy of the device and app fields, filled at the end of setDefaultInfo; later changes
     * such as setAppVer do not update it.
     */
    class WebLogAppInfo {
        var ver = ""
        var langCode = ""
        var timeZone = ""
        var os = ""
        var osVer = ""
        var countryCode = ""
        var device = ""
        var deviceModel = ""
    }

    private val httpClient: OkHttpClient = HttpClient.defaultClient

    @Synchronized
    fun setDefaultInfo(app: Application, cmsId: String, appId: String) {
        // An empty variant makes the four-argument overload choose "galtab" or "gals" from the
        // screen size.
        setDefaultInfo(app, cmsId, appId, "")

    }

    @Synchronized
    fun setDefaultInfo(app: Application, cmsId: String, appId: String, variant: String) {
        this.application = app

        this.cmsId  = cmsId
        this.appId = appId

        this.appVersion = getVersionName(app)

        SharedAppContext.initialize(application)
        // Creating dbHelper is what lets sendLogToServer do its work; before this, added logs wait
        // only in memory.
        dbHelper = SSWebLogDBHelper(application)

        this.deviceId = SSUDID.getSSUDID(app)
        val langInfo = Locale.getDefault().language
        this.langCode = langInfo.lowercase(Locale.US)
        // Java may report Hebrew and Indonesian under the older codes "iw" and "in", so they are
        // rewritten to "he" and "id".
        if ("iw" == this.langCode) {
            this.langCode = "he"
        } else if ("in" == this.langCode) {
            this.langCode = "id"
        }
        this.countryCode = Locale.getDefault().country.lowercase(Locale.US)
        // rawOffset is in milliseconds and ignores daylight saving, so UTC+9 gives "32400" and
        // UTC-5 gives "-18000".
        this.timeZone = (TimeZone.getDefault().rawOffset / 1000).toString()
        this.os = "android"
        this.osVer = Build.VERSION.RELEASE.toString()
        this.deviceName = Build.DEVICE
        this.deviceModelName = Build.MODEL

        if (variant.isNotEmpty()) {
            this.variant = variant
        } else {
            var defaultTablet = "gals"
            if (isPad(application as Context)) {
                defaultTablet = "galtab"
            }
            // A warning is logged only when an earlier call left a different value; the
            // screen-size value still replaces it.
            if (this.variant.isNotEmpty() && this.variant != defaultTablet) {
                Logger.warn(TAG, String.format("Previous Variant is %s and new Variant is %s. Check it!", this.variant, defaultTablet))
            }
            this.variant = defaultTablet
        }


        this.appInfo.ver= appVersion
        this.appInfo.countryCode= countryCode
        this.appInfo.langCode= langCode
        this.appInfo.os= os
        this.appInfo.osVer = osVer
        this.appInfo.timeZone = timeZone
        this.appInfo.device= deviceName
        this.appInfo.deviceModel= deviceModelName
    }

    fun logTTSBegin(activity: Any) {
        // The start time is taken only when the first key is added, so overlapping objects share
        // one span and a repeated key does not restart it.
        synchronized(activityTTSWeakHashMap) {
            if (activityTTSWeakHashMap.isEmpty()) {
                startTimeTTS = System.currentTimeMillis()
            }
            activityTTSWeakHashMap.put(activity, null)
        }
    }

    //evt : 이벤트명, key1, value1 : 이벤트에 붙을 파라메터 명과 값
    fun addEventLog(evt: String, key1: String, value1: Any) {
        // JSONObject.put throws JSONException for a NaN or infinite number; the event is then
        // dropped and only noted at debug level.
        try {
            val jsonObj = JSONObject()
            // 이벤트 종류
            jsonObj.put("event", evt)

            // 이벤트 발생 시간
            jsonObj.put("time", SSWebLog.getStringTime())

            // A key of "event" or "time" replaces the value set above.
            jsonObj.put(key1, value1)
            addLog(jsonObj.toString())
        } catch (e: JSONException) {
            Logger.debug(TAG, String.format("invalid json : event_id(%s)", evt))
        }

    }

    /**
     * Same as the one-field version; if key2 equals key1, value2 wins.
     */
    fun addEventLog(evt: String, key1: String, value1: Any, key2: String, value2: Any) {
        try {
            val jsonObj = JSONObject()
            // 이벤트 종류
            jsonObj.put("event", evt)

            // 이벤트 발생 시간
            jsonObj.put("time", SSWebLog.getStringTime())

            jsonObj.put(key1, value1)
            jsonObj.put(key2, value2)
            addLog(jsonObj.toString())
        } catch (e: JSONException) {
            Logger.debug(TAG, String.format("invalid json : event_id(%s)", evt))
        }

    }

    // UBID 이벤트는 한번만 보낸다
    @Synchronized
    fun sendUBID() {
        val prefs = application.getSharedPreferences("ssweblog", Context.MODE_PRIVATE)
        // The flag is written after the event is queued, so the "ubid" event is added at most once
        // for this preferences file; apply() saves it in the background.
        if (!prefs.getBoolean("sent_ubid", false)) {
            addEventLog("ubid")
            val editor = prefs.edit()
            editor.putBoolean("sent_ubid", true)
            editor.apply()
        }
    }

    //보류된 쿼리들을 DB에 기록하고, 실패한 것은 다음에 다시 시도하도록 남겨둠
    @Synchronized
    fun processPendingLogs() {
        // Each statement opens and closes its own writable database, so one failure does not stop
        // the rest; failed statements keep their order and are tried again on the next call.
        val remains = ArrayList<String>()
        val maxPending = pendingQueries.size
        for (i in 0 until maxPending) {
            val sql = pendingQueries[i]
            Logger.debug(TAG, String.format("insert :%s", sql))
            try {
                val db = dbHelper.writableDatabase
                db.execSQL(sql)
                db.close()
            } catch (e: SQLiteException) {
                remains.add(sql)
                Logger.debug(TAG, String.format("addLog - SQLiteException : %s", e.message))
            } catch (e: Exception) {
                remains.add(sql)
                Logger.debug(TAG, String.format("addLog - Exception : %s", e.message))
            }

        }
        // Replacing the list's contents leaves only the failures, so a statement that succeeded is
        // never run twice.
        pendingQueries.clear()
        pendingQueries.addAll(remains)
    }

    //파라메터 없이 이벤트만 기록
    fun addEventLog(evt: String) {
        try {
            val jsonObj = JSONObject()
            // 이벤트 종류
            jsonObj.put("event", evt)

            // 이벤트 발생 시간
            jsonObj.put("time", SSWebLog.getStringTime())
            addLog(jsonObj.toString())
        } catch (e: JSONException) {
            Logger.debug(TAG, String.format("invalid json : event_id(%s)", evt))
        }

    }

    /**
     * Quotes are doubled for the SQL literal: the text {"a":"it's"} is stored as {"a":"it''s"}
     * inside the statement, and SQLite reads it back with one quote.
     */
    @Synchronized
    fun addLog(s: String) {
        // 작은따옴표를 이스케이프하여 SQL 문자열 리터럴 안에 넣는다
        pendingQueries.add(String.format("INSERT INTO %s (_status, _data) VALUES ('queueing', '%s')", weblogDb, s.replace("'", "''")))
        // Every added log tries to reach the table and maybe start an upload at once.
        sendLogToServer()
    }

    @Synchronized
    fun setAppVer(s: String) {
        this.appVersion = s
    }

    // 캐시된 로그를 서버로 전송
    @Synchronized
    fun sendLogToServer() {
        // Before setDefaultInfo, logs build up in pendingQueries and are written on the first call
        // after it.
        if (!this::dbHelper.isInitialized) {
            return
        }

        // Pending statements are written before the count, so logs added just now are included in
        // it.
        processPendingLogs()
        val bNetworkAvailable = SSPatcher.inst().isNetworkAvailable(application)

        //조건이 안되면 그냥 리턴.
        //설정에 로그 한번 보냄의 개수가 0 이면 보내지 않는다는 뜻
        //네트워크 연결 상태가 아니면 보내지 않는다는 뜻
        //이전 작업이 아직 전송 중이면 보내지 않는다는 뜻
        if (actionLogCntPerOnce == 0 || !bNetworkAvailable || bSending) {
            return
        }
        // Set while this object's monitor is held, so a later call cannot select the same rows
        // while this batch is still in flight.
        bSending = true

        //row id 순으로 최대 50개의 로그를 가져옴
        val sql = String.format("SELECT _rowid_, _data FROM %s ORDER BY _rowid_ ASC LIMIT 50", weblogDb)
        try {
            val db = dbHelper.readableDatabase
            val c = db.rawQuery(sql, null)

            var bSend = false
            //보낼 개수 이상이 쌓이지 않았다면 보내지 않는다는 뜻
            if (c.count >= actionLogCntPerOnce) {

                c.moveToFirst()
                try {
                    val jData = JSONObject()
                    //설정에 셋팅된 각종 정보를 json 객체에 put
                    jData.putOpt("id", deviceId)
                    jData.putOpt("cms_id", cmsId)
                    jData.putOpt("app_id", appId)
                    jData.putOpt("lang", langCode)
                    jData.putOpt("timezone", timeZone)
                    jData.putOpt("os", os)
                    jData.putOpt("device", deviceName)
                    jData.putOpt("model", deviceModelName)
                    jData.putOpt("os_ver", osVer)
                    jData.putOpt("app_ver", appVersion)
                    jData.putOpt("country", countryCode)
                    jData.putOpt("variant", variant)

                    //실제 로그 이벤트가 들어갈 json 배열
                    val jLog = JSONArray()

                    // The first and last rowids of the ascending result bound the range that is
                    // later marked, deleted or reset.
                    var nLogOneId = 0
                    var nLogLastId = 0

                    //가져온 로그를 전부 합침
                    for (i in 0 until c.count) {
                        val strData = c.getString(1)

                        if (i == 0) {
                            nLogOneId = c.getInt(0)
                        }
                        if (i == c.count - 1) {
                            nLogLastId = c.getInt(0)
                        }

                        // A stored row that is not valid JSON throws JSONException; the empty
                        // catch below ends the batch with bSend false, so bSending is cleared.
                        jLog.put(JSONObject(strData))

                        c.moveToNext()
                    }

                    //전부 합한 jason object 를 jData 아래 추가
                    jData.putOpt("log", jLog)

                    //전송 전에 전송 중 상태로 표시
                    val updateSQL = String.format(Locale.US, "UPDATE %s SET _status = 'sending' WHERE _rowid_ >= %d and _rowid_ <= %d", weblogDb, nLogOneId, nLogLastId)

                    var cdb = dbHelper.writableDatabase
                    cdb.execSQL(updateSQL)
                    cdb.close()

                    //정리된 로그들을 비동기로 전송
                    bSend = true

                    // The upload runs off the caller's thread; this method returns with bSending
                    // still true, and the coroutine clears it.
                    GlobalScope.launch(Dispatchers.IO) {

                        var result = true


                        // The whole batch, device fields plus the "log" array, goes as one form
                        // field named "data".
                        val formBody: RequestBody  = FormBody.Builder()
                            .add("data", jData.toString())
                            .build()

                        val request = Request.Builder()
                            .url(apiUrl)
                            .post(formBody)
                            .build()

                        try {
                            // isSuccessful means a 2xx status; use closes the response body.
                            httpClient.newCall(request).execute().use { response ->
                                result = response.isSuccessful
                            }
                        } catch (t: Throwable) {
                            // A network error or any other throwable counts as a failed send.
                            Logger.error(SSWebLog.TAG, "", t)
                            result = false
                        }


                        // By default the rows go back to 'queueing', so a failed batch is selected
                        // again on a later call.
                        var cmd = String.format(java.util.Locale.US, "UPDATE %s SET _status = 'queueing' WHERE _rowid_ >= %d and _rowid_ <= %d", SSWebLog.weblogDb, nLogOneId, nLogLastId)

                        if (result) {
                            // 전송에 성공한 로그들은 삭제한다.
                            cmd = String.format(java.util.Locale.US, "DELETE FROM %s WHERE _rowid_ >= %d and _rowid_ <= %d", SSWebLog.weblogDb, nLogOneId, nLogLastId)
                        }

                        // Locks the singleton, which is the same monitor as the @Synchronized
                        // methods when this object is that singleton. No new send starts here; the
                        // next addLog or start picks up what is left.
                        synchronized(SSWebLog.Companion.inst()) {
                            val db = dbHelper.writableDatabase
                            db.execSQL(cmd)
                            db.close()
                            bSending = false
                        }
                    }
                } catch (e: JSONException) {
                }

            }

            // bSend stays false when too few rows are stored or the JSON could not be built, and
            // then the flag must be cleared here.
            if (!bSend) {
                bSending = false
            }
            c.close()
            db.close()

        } catch (e: SQLiteException) {
            Logger.debug(TAG, String.format("sqliteexception in sendLogToServer : %s", e.message))
            // A database error while selecting also clears the flag, so later calls can try again.
            bSending = false
        }
    }

    fun logTTSEnd(activity: Any) {
        val nowTime = System.currentTimeMillis()
        // Worked before taking the lock, against the current span start.
        val diffTime = nowTime - startTimeTTS

        synchronized(activityTTSWeakHashMap) {
            var isEmptyNow = false
            // An object that never began, or has already ended, changes nothing; time is counted
            // only when the last open key is removed.
            if (activityTTSWeakHashMap.containsKey(activity)) {
                activityTTSWeakHashMap.remove(activity)
                isEmptyNow = activityTTSWeakHashMap.isEmpty()
            }
            if (isEmptyNow) {
                startTimeTTS = nowTime
                // Example: a span from 0 to 5 minutes with nextSendTTSTime 0 adds "tts" with stime
                // 300 and moves nextSendTTSTime to 20 minutes. A later span from 10 to 12 minutes
                // ends before that time, so its 120000 ms is added to accumulatedTTSTime for the
                // next event.
                if (nextSendTTSTime < nowTime) {
                    nextSendTTSTime = nowTime +  SEND_TTS_PERIOD_IN_MILLIS
                    val sendTime = (diffTime + accumulatedTTSTime) / 1000
                    //하루치 이상 데이터면 쌓아놓은 시간이 이상하다는 뜻
                    if (0 < sendTime && sendTime < 86400) {  // exclude over 24 hours time
                        addEventLog("tts", "stime", sendTime)
                    }
                    accumulatedTTSTime = 0
                } else {
                    accumulatedTTSTime = accumulatedTTSTime + diffTime
                }
            }
        }
    }

    @Synchronized
    fun setServerUrl(url: String) {
        apiUrl = url
    }

    /** Sends what is queued (the app calls it once the patcher is configured). */
    fun start() {
        sendLogToServer()
    }

    /** Called by SSPatcher when a patch run ends: the once-only id event. */
    fun startSession() {
        // sendUBID reads application, which exists only after setDefaultInfo.
        if (this::application.isInitialized) {
            sendUBID()
        }
    }

    /** 1 = the app is in use (time spent counts from now), otherwise it stopped. */
    fun setAppState(state: Int) {
        if (state == 1) logTTSBegin(defaultObjectForTTS) else logTTSEnd(defaultObjectForTTS)
    }

    companion object {

        private const val TAG = "ssweblog"

        /**
         * Made on the first inst() call; objects built with the constructor elsewhere are
         * separate, but logEvent and the upload lock always use this one.
         */
        private lateinit var instance: SSWebLog
        /**
         * Lives in the companion, so every SSWebLog object adds to and writes from the same list.
         */
        private val pendingQueries = ArrayList<String>() // 아직 처리가 되지 않은 쿼리

        private val weblogDb = "weblog"


        @JvmStatic
        fun inst(): SSWebLog {
            if (!::instance.isInitialized) {
                instance = SSWebLog()
            }
            return instance
        }

        @JvmStatic
        fun getInstance(): SSWebLog = inst()

        /** An event with any number of fields (the membership store's exposure log). */
        @JvmStatic
        fun logEvent(evt: String, vararg fields: Pair<String, Any?>) {
            // Unlike addEventLog, a JSONException here reaches the caller; a null value removes
            // its key instead of storing it.
            val json = JSONObject().put("event", evt).put("time", getStringTime())
            fields.forEach { (key, value) -> json.put(key, value) }
            inst().addLog(json.toString())
        }

        @JvmStatic
        fun getDeviceKey(c: Context): String = SSUDID.getSSUDID(c)

        @JvmStatic
        fun isPad(context: Context): Boolean {
            val dm = context.resources.displayMetrics
            val dx = dm.widthPixels / dm.xdpi
            val dy = dm.heightPixels / dm.ydpi
            val d = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            // This checks the diagonal in inches. For example, 1200x1920 px at 240 dpi gives 5 x
            // 8 inches, about 9.43, which counts as a pad.
            return d >= 6.9f
        }

        @JvmStatic
        fun getStringTime(): String {
            // Local time, 24-hour, in the form yyyy-MM-dd HH:mm:ss; the month gets +1 because
            // Calendar counts months from 0. An exception yields an empty string.
            try {
                val calendar = Calendar.getInstance()
                val strTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE),
                        calendar.get(Calendar.SECOND))

                return strTime
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ""
        }

        @Synchronized
        fun getVersionName(c: Context): String {
            try {
                // If the package lookup throws, the version falls back to "0.0".
                val pi = c.packageManager.getPackageInfo(c.packageName, 0)
                return pi.versionName
            } catch (e: Exception) {
            }

            return "0.0"
        }

        @Deprecated("", ReplaceWith("getSSUDID(c)", "kr.co.sysavan.sspatcher.SSUDID.getSSUDID"))
        @JvmStatic
        @Synchronized
        fun getUDID(c: Context): String {
            return SSUDID.getSSUDID(c)
        }

        /**
         * 1000 × 15 × 60 = 900000 ms.
         */
        private val SEND_TTS_PERIOD_IN_MILLIS: Long = 1000 * 15 * 60 // 15 min
    }
}
