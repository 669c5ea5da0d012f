/*
 * Runs the app's startup screen. On the first resume it may run a forced predownload patch, then
 * starts the patcher with a listener that adds image and config files named in the server JSON to
 * the download list. When the patch completes, it reloads book data, copies bundled gift files to
 * external storage in the background and starts a store price query. moveNextActivity opens
 * MainActivity, but only after the copy sets preDownloadFinished; until then it retries every
 * second. The shared main-looper handler in the companion object must exist, which onCreate
 * ensures, before any of these posts run.
 */
package kr.co.sysavan.bodlebookiap

import android.Manifest
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker
import kr.co.sysavan.bodlebookiap.giftlist.Book
import kr.co.sysavan.sspatcher.FileHelper
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspatcher.SSWebLog
import kr.co.sysavan.ssiap.PurchaseManager
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList

/**
 * resumeStarted makes the startup sequence run once per instance, and preDownloadFinished holds
 * back the switch to MainActivity.
 */
class CoverActivity : TransitionActivity() {
    /**
     * Explains the request before the system prompt appears; the answer comes back through
     * onRequestPermissionsResult under PERMISSION_REQUEST_ID.
     */
    private fun showPhonePermissionDialog() {
        AlertDialog.Builder(this@CoverActivity)
            .setMessage("구매내역 복원을 위해 다음 안내창에서 '허락'을 선택해주세요.")
            .setPositiveButton("확인", DialogInterface.OnClickListener { _, _ ->
                ActivityCompat.requestPermissions(this@CoverActivity,
                    arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS),
                    PERMISSION_REQUEST_ID);
            })
            .show()
    }

    /**
     * Only PERMISSION_REQUEST_ID is handled and other request codes are ignored. An empty
     * grantResults array passes the loop and still starts price loading.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_REQUEST_ID -> {
                // The query starts only when every requested permission is granted; a single
                // denial moves on to the next screen without loading prices.
                for (r : kotlin.Int in grantResults)
                {
                    if (r!=PERMISSION_GRANTED) {
                        moveNextActivity();
                        return;
                    }
                }
                // The loader's callback and its 5-second fallback both call moveNextActivity, so
                // this path needs no direct call.
                StorePriceLoader(this).init().loadPrice()
            }
        }
    }
    /**
     * Maps the saved ui_theme string, or AppConfig.displayMode when none is saved, to a theme mode
     * on a background coroutine: "halloween" gives 1, "carol" gives 2, and any other value gives
     * 0.
     */
    private fun initTheme() {
        CoroutineScope(Dispatchers.Default).launch {
            val mode = withContext(Dispatchers.Default) {
                val selected_mode = UiUtils.loadSetting("ui_theme", AppConfig.displayMode);

                if (selected_mode == "halloween")
                    return@withContext 1;
                else if (selected_mode == "carol")
                    return@withContext 2;
                return@withContext 0;
            };
            // The mode is assigned from the background coroutine, not inside onCreate itself.
            ThemeResources.getInstance().mode = mode;
        }
    }

    /**
     * Immersive mode is reapplied on every resume, while the startup work below runs only on the
     * first resume.
     */
    override fun onResume() {
        super.onResume()

        val decorView = window.decorView
        UiUtils.applyImmersiveMode(decorView)

        if (resumeStarted) return
        resumeStarted = true
        CoroutineScope(Dispatchers.IO).launch {
            // The check runs on the IO dispatcher; its result is used on the main thread, where
            // the dialog can be shown.
            var needPredownloadPatch = PredownloadPatcher.isNeedPredownloadPatch(this@CoverActivity)

            launch(Dispatchers.Main) {

                if (needPredownloadPatch) {
                    // Shows an indeterminate (true) progress dialog that the user cannot cancel
                    // (false).
                    val dialog = ProgressDialog.show(this@CoverActivity, "", getText(R.string.info_ready_to_start), true, false)
                    PredownloadPatcher.patchForce(this@CoverActivity, Runnable {
                        // Posting through the main-looper handler puts the dismissal and
                        // startPatcher on the main thread, whatever thread calls the runnable.
                        handler?.post {
                            try {
                                // Errors from dismissing are swallowed so that startPatcher still
                                // runs.
                                if (dialog.isShowing) dialog.dismiss()
                            } catch (e: Exception) {
                            }
                            startPatcher()
                        }
                    })
                } else {
                    startPatcher()
                }
            }
        }
    }

    /**
     * Walks the server check-list JSON and appends each referenced file to toUpdateList. It
     * returns true even when a JSONException stops the walk partway, which leaves only the
     * elements added before the error.
     */
    private class PatcherCheckListener() : SSPatcher.OnCheckToBeUpdatedFileListener {
        /**
         * For each entry of song_list and tale_list whose book_id equals one of book_ids, adds its
         * book_img. An unused slot of 0 matches only a book whose id is 0.
         */
        private fun addBookImages(book_info : JSONObject, book_ids : IntArray, ddl : SSPatcher.DownloadList)
        {
            val list_names = arrayOf<String>("song_list", "tale_list");
            for (list_name in list_names)
            {
                val book_list = book_info.optJSONArray(list_name)
                if (book_list != null) {
                    val length = book_list.length();
                    for (i in 0..(length-1)) {
                        val book_obj = book_list.getJSONObject(i)
                        val book_id = book_obj.getInt("book_id");
                        for (b_id in book_ids) {
                            //연관된 book_image 추가
                            if (book_id == b_id) {
                                addDownloadElement(ddl, book_obj.getJSONObject("book_img"))
                            }
                        }
                    }
                }
            }
        }
        override fun onCheck(serverCheckListJSONData: String, localCheckListJSONData: String, toUpdateList: SSPatcher.DownloadList): Boolean {
            // Holds one gift book id per gift slot, filled from the store lists and left at 0 when
            // unset.
            var giftBookIds = intArrayOf(0, 0, 0)
            try {
                val jsonData = JSONObject(serverCheckListJSONData)

                // The song and tale store lists are handled the same way, and a missing list is
                // skipped.
                var store_list_array = arrayOf(jsonData.optJSONArray("store_list"), jsonData.optJSONArray("tale_store_list"))
                for (storeList in store_list_array) {
                    if (storeList != null) {
                        val storeListLength = storeList.length()
                        for (j in 0..(storeListLength - 1))
                        {
                            val storeDataObj = storeList.getJSONObject(j);
                            //////////1. add store_img////////////////////
                            addDownloadElement(toUpdateList, storeDataObj.getJSONObject("store_img"));
                            //////////1. store_img////////////////////
                            //////////2. preview_elements////////////////
                            val preview_elements = storeDataObj.optJSONArray("preview_elements")
                            if (preview_elements != null) {
                                for (i in 0..(preview_elements.length() - 1)) {
                                    addDownloadElement(toUpdateList, preview_elements.getJSONObject(i))
                                }
                            }
                            // giftdownload selects the slot: for example, giftdownload 2 with
                            // include_book_ids [57] sets giftBookIds[1] to 57. Only the first id
                            // in the array is used.
                            var giftdownload = storeDataObj.optInt("giftdownload", 0);
                            if (giftdownload > 0) {
                                val include_book_ids = storeDataObj.optJSONArray("include_book_ids")
                                if (include_book_ids != null) {
                                    giftBookIds[giftdownload - 1] = include_book_ids.getInt(0);
                                }
                            }
                        }
                    }
                }

                // Runs after both store lists have been scanned, so every gift slot is filled
                // before matching.
                addBookImages(jsonData, giftBookIds, toUpdateList)

                val playgroundObj = jsonData.optJSONObject("playground")
                if (playgroundObj != null) {
                    val banner_list = playgroundObj.optJSONArray("banner_list")
                    if (banner_list != null) {
                        for (i in 0..(banner_list.length() - 1)) {
                            // optJSONObject returns null for an entry that is not an object, and
                            // addDownloadElement ignores null.
                            addDownloadElement(toUpdateList, banner_list.optJSONObject(i))
                        }
                    }
                    val category_list = playgroundObj.optJSONArray("category_list")
                    if (category_list != null) {
                        for (i in 0..(category_list.length() - 1)) {
                            val catObject = category_list.getJSONObject(i);
                            if (catObject != null) {
                                addDownloadElement(toUpdateList, catObject);
                                // getJSONArray throws when row_list or app_list is missing. That
                                // exception jumps to the catch below, so the config and recommend
                                // sections are not added.
                                val row_list_JSONArray = catObject.getJSONArray("row_list")
                                for (ii in 0..(row_list_JSONArray.length() - 1)) {
                                    val row_list = row_list_JSONArray.getJSONObject(ii)
                                    val alink_list = row_list.getJSONArray("app_list")
                                    for (jj in 0..(alink_list.length() - 1)) {
                                        addDownloadElement(toUpdateList, alink_list.getJSONObject(jj))
                                    }
                                }
                            }
                            addDownloadElement(toUpdateList, category_list.optJSONObject(i));
                        }
                    }
                }

                // File-kind config entries keep the localPath from ConfigMap rather than one built
                // by stripProductPrefix.
                var jsonConfigList = jsonData.optJSONArray("config")
                if (jsonConfigList != null) {
                    var configMap = ConfigMap();
                    configMap.load(jsonConfigList);
                    var fileKeys = configMap.getKeysByKind("file");
                    for (key in fileKeys)
                    {
                        var webfile = configMap.getFile(key);
                        if (webfile != null)
                            toUpdateList.addDownloadElement(webfile.url, webfile.checksum, webfile.localPath, true)
                    }
                }

                // Each recommend entry must have an image object; notify_image is optional. Both
                // local paths come from stripProductPrefix applied to the URL.
                var recommendList = jsonData.optJSONArray("recommend")
                if (recommendList != null) {
                    for (idx in 0..(recommendList.length() - 1)) {
                        val obj = recommendList.getJSONObject(idx)
                        val imageData = obj.getJSONObject("image");
                        val notifyImageData = obj.optJSONObject("notify_image");

                        val url = imageData.getString("url");
                        val checksum = imageData.getString("checksum")
                        val localPath = BookDataManager.stripProductPrefix(imageData.getString("url"))
                        toUpdateList.addDownloadElement(url, checksum, localPath, true)

                        if (notifyImageData != null)
                        {
                            val notifyImageURL = notifyImageData.getString("url");
                            val notifyImageChecksum = notifyImageData.getString("checksum")
                            val notifyImagePath = BookDataManager.stripProductPrefix(notifyImageData.getString("url"))
                            toUpdateList.addDownloadElement(notifyImageURL, notifyImageChecksum, notifyImagePath, true)
                        }
                    }
                }

            } catch (e: JSONException) {
                // A parse error is only logged, and the patch continues with the elements
                // collected so far.
                Logger.error("sspatcher", e.toString())
            }
            return true
        }
    }

    /**
     * Runs on first install: deletes the plain files directly under the paid-item-group external
     * folder, which copyPreDownloadedData fills later.
     */
    private fun removePrevFiles() {
        CoroutineScope(Dispatchers.Default).launch {
            val fileHelper = FileHelper.getInstance();

            val prefix = fileHelper.convertToExternalFilePath(AppConfig.paidItemGroup, "");
            val fileroot = File(prefix)
            if (fileroot.canRead() && fileroot.isDirectory) {
                val filesToDelete = fileroot.listFiles()
                for (f in filesToDelete) {
                    f.delete()
                }
            }
        }
    }

    companion object {
        private const val PERMISSION_REQUEST_ID = 1
        /**
         * Shared by all instances and created once on the main looper in onCreate. Every post in
         * this class goes through it, so the posts are skipped while it is null.
         */
        var handler : Handler? = null;

        /**
         * Picks the url and checksum pair in this order: image with image_checksum, then tab_image
         * with tab_image_checksum, then url with checksum. Only the last case checks size, so
         * {"url":"a.png","checksum":"c","size":0} is skipped. A missing url or checksum throws, is
         * logged, and adds nothing.
         */
        private fun addDownloadElement(ddl : SSPatcher.DownloadList?, webdataobj: JSONObject?) {
            if (webdataobj == null) return
            if (ddl == null) return
            try {
                val url: String
                val checksum: String
                val size_available: Boolean
                if (webdataobj.has("image") && webdataobj.has("image_checksum")) {
                    url = webdataobj.getString("image");
                    checksum = webdataobj.getString("image_checksum")
                    size_available = true;
                }
                else if (webdataobj.has("tab_image") && webdataobj.has("tab_image_checksum"))
                {
                    url = webdataobj.getString("tab_image");
                    checksum = webdataobj.getString("tab_image_checksum")

                    size_available = true;
                }
                else {
                    url = webdataobj.getString("url")
                    checksum = webdataobj.getString("checksum")
                    size_available = (webdataobj.optLong("size", 0) > 0)
                }
                if (size_available) {
                    val localPath = BookDataManager.stripProductPrefix(url)
                    ddl.addDownloadElement(url, checksum, localPath, true)
                }
            }
            catch (e : Exception )
            {
                Logger.error("CoverActivity", "addDownloadElement", e)
            }
        }
    }
    var resumeStarted = false;

    /**
     * Set by copyPreDownloadedData, possibly from a background coroutine, and polled by
     * moveNextActivity on the main thread.
     */
    var preDownloadFinished = false;
    /**
     * Reached from the price callback, the 5-second fallback and the permission-denial path. After
     * finish() has run, isFinishing makes later calls return at once.
     */
    private fun moveNextActivity() {
        if (isFinishing) return;

        if (preDownloadFinished == false)
        {
            // Retries every 1000 ms until the gift-file copy reports done.
            handler?.postDelayed({
                moveNextActivity()
            }, 1000);
            return;
        }
        handler?.post {
            // The cover resource is picked by content mode but not used further.
            if (AppConfig.contentMode == AppConfig.ContentMode.SongMode) {
                val coverRes = R.drawable.cover_song
            }
            else {
                val coverRes = R.drawable.cover_story
            }

            UiUtils.initialize(application);

            // Forwards the launching intent's data URI and extras to MainActivity.
            startActivity(Intent(this, MainActivity::class.java).setData(intent.data).putExtras(intent))

            // Releases the patcher's reference to this activity and its install listener before
            // the activity finishes.
            SSPatcher.inst().setParentActivity(null);
            SSPatcher.inst().setOnFirstTimeAppInstallListener(null);
            finish()
        }
    }

    /**
     * Reads index i of itemIds, giftIds and tabNames together, so the last two must be at least as
     * long as itemIds. For each known book it copies raw resource giftIds[i] to the paid-item
     * folder under tabName, then loads chapters. Null or empty itemIds sets the flag at once.
     */
    private fun copyPreDownloadedData()
    {
        if (AppConfig.itemIds != null && AppConfig.itemIds.isNotEmpty()) {
            CoroutineScope(Dispatchers.Default).launch {
                var buff_size = 10240;
                // The paid-item folder may not exist yet on a first start.
                FileHelper.getInstance().createExternalPath(AppConfig.paidItemGroup)
                for (i in AppConfig.itemIds.indices) {
                    val bookId = AppConfig.itemIds[i];
                    val book = BookDataManager.getInstance().getBook(bookId);

                    if (book != null) {
                        val rscId = AppConfig.giftIds[i]
                        val tabName = AppConfig.tabNames[i];
                        val subpath = FileHelper.getInstance().convertToExternalFilePath(AppConfig.paidItemGroup, tabName);
                        // A file that already exists is kept, so each gift file is copied only
                        // while it is missing.
                        if (FileHelper.getInstance().checkFileExistInExternal(AppConfig.paidItemGroup, tabName)) continue;

                        try {
                            val stream_in = resources.openRawResource(rscId)
                            val stream_out = FileOutputStream(subpath)

                            var readlen = 0;
                            var buff = ByteArray(buff_size)
                            // Copies in 10240-byte chunks, writing exactly readlen bytes each
                            // time, until read returns -1.
                            while (stream_in.read(buff).also { readlen = it } != -1) {
                                stream_out.write(buff, 0, readlen)
                            }
                            stream_in.close()
                            stream_out.flush()
                            stream_out.close()
                        } catch(e: IOException) {
                        }
                    }
                }
                BookDataManager.getInstance().loadChapters();
                preDownloadFinished = true;
            }
        } else
            preDownloadFinished = true;
    }

    /**
     * Queries store prices for paid books and writes each result into the book's priceDesc. init
     * must run before loadPrice, because loadPrice sends the ids that init collected.
     */
    private class StorePriceLoader(coverActivity: CoverActivity) : PurchaseManager.OnCompleteQueryStoreItemInfoListener
    {
        private val coverActivity: CoverActivity;
        private val storeItemsToLoadPrice = LinkedList<Book>()
        private val storeItemIdsToLoad = LinkedList<String>()
        fun init() : StorePriceLoader
        {

            val books = BookDataManager.getInstance().books
            for (book in books) {
                // Free books and books without a product id are never queried.
                if (book.free) continue;
                if (TextUtils.isEmpty(book.productId)) continue;
                storeItemsToLoadPrice.add(book)
                storeItemIdsToLoad.add(book.productId);
            }

            return this;
        }

        init {
            this.coverActivity = coverActivity;
        }

        // success is not checked. With a null map no prices change, and books absent from the map
        // keep their old priceDesc; either way the screen moves on.
        override fun onCompleteQueryStoreItemInfo(success: Boolean, storeItemId2Info: Map<String, PurchaseManager.StoreItemInfoFromStore>?) {
            if (storeItemId2Info != null) {
                for (book in storeItemsToLoadPrice) {
                    val itemInfo = storeItemId2Info.get(book.productId)
                    if (itemInfo != null) {
                        book.priceDesc = itemInfo.price
                    }
                }
            }
            coverActivity.moveNextActivity();

            // Clearing the shared flag lets a later patch completion start a new query.
            setLoadingStarted(false);
        }

        fun loadPrice()
        {
            // Set before querying, so that a patch completion arriving meanwhile does not start a
            // second loader.
            setLoadingStarted(true);
            PurchaseManager.getInstance().queryStoreItemInfo(coverActivity, storeItemIdsToLoad, this);
            //화면 전환 보장
            handler?.postDelayed({
                coverActivity.moveNextActivity()
            }, 5000)
        }

        companion object
        {
            // Shared by every StorePriceLoader, since it sits in the companion object and not in
            // an instance.
            private var loadingStarted = false;


            fun setLoadingStarted(started : Boolean)
            {
                loadingStarted = started
            }
            fun isLoadingStarted() : Boolean
            {
                return loadingStarted;
            }
        }
    }
    private fun initPurchaseManager()
    {
        // Logs are sent only when the patcher has a version config.
        if (SSPatcher.inst().getVersionConfig() == null) return;
        SSWebLog.inst().sendLogToServer();
    }
    /**
     * Every listener is registered before startPatch, so that the patcher's callbacks are in place
     * when patching begins.
     */
    private fun startPatcher() {

        val patcher = SSPatcher.inst()
        patcher.setParentActivity(this)
        patcher.setShowSplashWindow(true)
        patcher.setOnCheckToBeUpdatedFileListener(PatcherCheckListener())

        patcher.setOnPatchCompleteListener(object : SSPatcher.OnPatchCompleteListener {
            override fun onComplete() {
                // Unregisters both listeners first, so a repeated completion does not run this
                // setup again.
                SSPatcher.inst().setOnPatchCompleteListener(null)
                SSPatcher.inst().setOnCheckToBeUpdatedFileListener(null)

                // Reloads first, because AlbumSelection, the remote config and
                // copyPreDownloadedData all read the reloaded BookDataManager data.
                BookDataManager.getInstance().reload(true)

                AlbumSelection.init(applicationContext, BookDataManager.getInstance().sortedBoughtIds);

                //remote config 처리
                UiUtils.saveSetting("ui_theme", BookDataManager.getInstance().remoteConfig.getStringOrDefault("ui_theme", AppConfig.displayMode));

                copyPreDownloadedData();
                initPurchaseManager();
                //가격 로딩 미리 시켜두기
                if (StorePriceLoader.isLoadingStarted() == false) {
                    // The SKT store path needs phone and SMS permissions before querying. Without
                    // them the dialog is shown, and onRequestPermissionsResult continues the flow.
                    if (AppConfig.store == PurchaseManager.StoreType.SKTStore) {
                        if (hasPhonePermissions()) {
                            StorePriceLoader(this@CoverActivity).init().loadPrice()
                        } else {
                            showPhonePermissionDialog()
                        }
                    } else {
                        StorePriceLoader(this@CoverActivity).init().loadPrice()
                    }
                }

            }
        })

        patcher.setOnFirstTimeAppInstallListener(object : SSPatcher.OnFirstTimeAppInstallListener {
            override fun onFirstTime() {
                removePrevFiles();
            }
        });

        patcher.setProcessDefaultOnPatchComplete(false)

        patcher.startPatch()
    }

    private fun hasPhonePermissions(): Boolean {
        // Below API 23, permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }

        val permRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        val permSms = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);
        // Both permissions must be granted.
        return (permRead == PERMISSION_GRANTED)
                && (permSms == PERMISSION_GRANTED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cover_view)

        AnalyticsTracker.getInstance().logScreenView("Cover");
        AnalyticsTracker.getInstance().setCurrentScreen(this, "Cover", "CoverActivity");

        // Kept across instances, so a recreated activity reuses the same handler.
        if (handler == null)
            handler = Handler(Looper.getMainLooper());
        initTheme();

        ThemeResources.getInstance().loadCover(findViewById<View>(R.id.iv_cover) as ImageView);

        val versionText = findViewById<View>(R.id.tv_version) as TextView
        try {
            // Shows the store type name and the version number.
            versionText.text = AppConfig.store.name + " v" + AppConfig.versionNumber
        }
        catch(e : Exception)
        {
            // Any failure while building the label is rethrown as IllegalStateException, which
            // ends onCreate.
            throw IllegalStateException();
        }
    }
}
