/*
 * Keeps a reference-counted cache of bitmaps keyed by string and holds their total pixel count
 * under a budget. alloc finds or creates a RefBitmap and counts a reference, release takes one
 * away, and recycle frees a bitmap and subtracts its pixels. loadBitmap loads synchronously
 * through the entry's IImageLoader, evicting in stages first when usedPixels has reached
 * pixelLimit. loadBitmapCallBack returns a cached bitmap or starts one coroutine per entry that
 * loads on Dispatchers.IO and notifies waiting SSImageDrawables. Where both are taken, the manager
 * lock is acquired before an entry's lock; key2Entry is guarded by the manager lock.
 */
package kr.co.sysavan.halib

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSOneThreadExecutor

class SSImageManager {
    /**
     * Counted in pixels (width * height), not bytes; loadBitmap compares usedPixels against it
     * before loading.
     */
    var pixelLimit = 5 * 1024 * 1024
    /**
     * Entries whose refCnt falls to 0 stay here until recycleNonRef or recycleAll removes them.
     */
    var key2Entry = HashMap<String, RefBitmap>()
    /**
     * Grows by width * height when loadBitmap stores a bitmap and shrinks in recycle(ref).
     */
    var usedPixels = AtomicInteger(0)
    var handler = Handler(Looper.getMainLooper())

    fun setRecyclePixelLimit(pixelCnt: Int) {
        pixelLimit = pixelCnt
    }

    /**
     * onLoad may return null; loadBitmap catches OutOfMemoryError and Exception from it and counts
     * that as a failed attempt.
     */
    interface IImageLoader {
        fun onLoad(ref: RefBitmap?): Bitmap?

    }

    /**
     * refCnt starts at 1 because alloc creates an entry for its first user; time is the last use
     * that recycleOlds ranks by; task is the pending coroutine load; taskCallBacks holds waiting
     * drawables weakly, so a collected drawable drops out on its own.
     */
    class RefBitmap(var key: String, var loader: IImageLoader) {
        var bitmap: Bitmap? = null
        var obj: Any? = null
        var refCnt = 1
        var time = System.currentTimeMillis()
        var task : Job? = null
        val taskCallBacks = WeakHashMap<SSImageDrawable, Any?>()

        protected fun finalize() {
            synchronized(this) {
                recycle()
            }
        }

        fun refreshTime() {
            time = System.currentTimeMillis()
        }

        /**
         * Cancels an unfinished load and frees the bitmap, but leaves usedPixels alone; the
         * manager's recycle(ref) subtracts the pixels before calling this.
         */
        fun recycle() {
            synchronized(this) {
                task?.let {
                    if (!it.isCompleted) {
                        Logger.debug(TAG, "Task Canceled! ${it.key} ${it.isActive}")
                        it.cancel()
                    }
                }
                task = null
                bitmap?.let {
                    if (!it.isRecycled) {
                        it.recycle()
                    }
                }
                bitmap = null
            }
        }

        override fun toString(): String {
            return String.format(Locale.US, "[%s] ref:%d", key, refCnt)
        }
    }

    /**
     * Frees every live bitmap, referenced or not, yet removes only entries with refCnt 0, so
     * referenced entries stay and can be reloaded later.
     */
    private fun recycleAll(): Int {
        var cnt = 0
        var ks: MutableList<String> = ArrayList()
        synchronized(this) {
            for ((key, value) in key2Entry) {
                synchronized(value) {
                    val bitmap = value.bitmap
                    if (bitmap != null && !bitmap.isRecycled) {
                        recycle(value)
                        cnt++
                    }
                    if (value.refCnt == 0) {
                        ks.add(key)
                    }
                }
            }
            // Keys are removed after the loop because removing during HashMap iteration would
            // throw ConcurrentModificationException.
            for (k in ks) {
                key2Entry.remove(k)
            }
        }
        Logger.debug(TAG, "recycleAll() - recycled cnt =" + cnt + " usedPixel=" + usedPixels)
        return cnt
    }

    // recycles and removes the entries whose refCnt is 0
    private fun recycleNonRef(): Int {
        var cnt = 0
        var ks: MutableList<String> = ArrayList()
        synchronized(this) {
            for ((key, value) in key2Entry) {
                synchronized(value) {
                    if (value.refCnt == 0) {
                        val bitmap = value.bitmap
                        if (bitmap != null && !bitmap.isRecycled) {
                            recycle(value)
                            cnt++
                        }
                        ks.add(key)
                    }
                }
            }
            for (k in ks) {
                key2Entry.remove(k)
            }
        }
        Logger.debug(TAG, "recycleNonRef() - recycled cnt =" + cnt + " usedPixel=" + usedPixels)
        return cnt
    }

    /**
     * Only referenced entries holding a live bitmap shape the threshold, but every entry older
     * than it is recycled, unreferenced ones included. Entries stay in the map, and cnt also
     * counts entries whose bitmap was already gone.
     */
    private fun recycleOlds(): Int {
        var cnt = 0
        synchronized(this) {
            var timeSum = 0L
            var cntSum: Long = 0
            var minTime = Long.MAX_VALUE
            for ((_, value) in key2Entry) {
                synchronized(value) {
                    if (value.refCnt > 0) {
                        val bitmap = value.bitmap
                        if (bitmap != null && !bitmap.isRecycled) {
                            cntSum += value.refCnt
                            timeSum += value.time * value.refCnt
                            minTime = minOf(minTime, value.time)
                        }
                    }
                }
            }
            // With nothing counted this returns 0, which makes loadBitmap move on to the next
            // eviction stage.
            if (cntSum > 0) {
                // Average of last-use times weighted by refCnt, measured from the oldest counted
                // time and scaled to 80%, using integer division. For refCnt 1 at time 1000 and
                // refCnt 3 at time 3000: timeSum 10000, cntSum 4, average 2500, threshold
                // 1000 + 1500 * 8 / 10 = 2200, so the first entry is recycled.
                val ave = minTime + (timeSum / cntSum - minTime) * 8 / 10
                for ((_, value) in key2Entry) {
                    synchronized(value) {
                        if (value.time < ave) {
                            recycle(value)
                            cnt++
                        }
                    }
                }
            }
        }
        Logger.debug(TAG, "recycleOlds() - recycled cnt =" + cnt + " usedPixel=" + usedPixels)
        return cnt
    }

    /**
     * For an existing key this adds a reference, refreshes its time and replaces its loader with
     * the new one; a new entry starts with refCnt 1.
     */
    fun alloc(key: String, imageLoader: IImageLoader): RefBitmap {

        synchronized(this) {
            val ref: RefBitmap? = key2Entry.get(key)
            if (ref != null) {
                synchronized(ref) {
                    ref.refCnt += 1
                    ref.refreshTime()
                    ref.loader = imageLoader
                }
                return ref
            } else {
                Logger.debug("SSBitmapCacheManager", "Alloc :" + key)
                val new = RefBitmap(key, imageLoader)
                key2Entry[key] = new
                return new
            }
        }
    }

    /**
     * The entry stays in key2Entry either way; with recycleIfRefZero false, an unreferenced bitmap
     * is kept for reuse until an eviction pass frees it.
     */
    fun release(ref: RefBitmap, recycleIfRefZero: Boolean) {
        synchronized(ref) {
            ref.refCnt--
            if (recycleIfRefZero && ref.refCnt == 0) {
                recycle(ref)
            }
        }
    }

    /**
     * The pixels are subtracted first; once the bitmap is recycled, RefBitmap.recycle skips it and
     * only cancels the task and clears the fields.
     */
    fun recycle(ref: RefBitmap) {
        synchronized(ref) {
            ref.bitmap?.let {
                if (!it.isRecycled) {
                    usedPixels.addAndGet(-(it.width * it.height))
                    it.recycle()
                }
            }
            ref.recycle()
        }
    }

    // loading on back thread
    // return loaded bitmap.
    fun loadBitmap(ref: RefBitmap): Bitmap? {
        var bitmap: Bitmap? = ref.bitmap
        // Eviction cascade: with usedPixels 6,000,000 against the default 5,242,880, recycleOlds
        // runs. If it recycled nothing or usage is still at or over the limit, recycleNonRef runs,
        // and under the same test recycleAll follows.
        if (usedPixels.get() >= pixelLimit) {
            synchronized(this) {
                if (recycleOlds() == 0 || usedPixels.get() >= pixelLimit) {
                    if (recycleNonRef() == 0 || usedPixels.get() >= pixelLimit) {
                        recycleAll()
                    }
                }
            }
        }
        var i = 0
        // At most two attempts, i = 0 and 1; a failed first attempt triggers eviction and one
        // retry.
        while (i <= 1) {
            var success = true

            synchronized(ref) {
                ref.refreshTime()
                if (bitmap == null || !bitmap!!.isRecycled) {
                    bitmap = null
                }
            }

            try {
                bitmap = ref.loader.onLoad(ref)
            } catch (e: OutOfMemoryError) {
                Logger.error(TAG, "OutofMemory", e)
                success = false
            } catch (e: Exception) {
                Logger.error(TAG, "Unknown error", e)
                success = false
            }

            // If every reference was released while the load ran, the new bitmap is recycled at
            // once, which takes back the pixels added just before.
            synchronized(ref) {
                ref.bitmap = bitmap
                bitmap?.let { usedPixels.addAndGet(it.width * it.height) }
                if (ref.refCnt == 0) {
                    if (bitmap != null) {
                        recycle(ref)
                    }
                }
            }
            if (success) {
                return bitmap
            }

            synchronized(this) {
                // && short-circuits, so recycleNonRef runs only when recycleOlds recycled nothing,
                // and recycleAll only when both recycled nothing.
                if (recycleOlds() == 0 && recycleNonRef() == 0) {
                    recycleAll()
                }
            }
            i++
        }
        // Reached only after two failed attempts, returning what the second attempt left, which is
        // null after an exception.
        return bitmap
    }

    /**
     * Returns a live cached bitmap at once; otherwise it registers the drawable, makes sure a load
     * is running and returns null, and the drawable gets the result through updateBitmap.
     */
    fun loadBitmapCallBack(ref: RefBitmap, callBackDrawable: SSImageDrawable?): Bitmap? {
        synchronized(ref) {
            var bitmap = ref.bitmap
            if (bitmap != null && !bitmap.isRecycled) {
                ref.refreshTime()
                return ref.bitmap
            }

            bitmap = ref.bitmap
            callBackDrawable?.let {
                synchronized(ref.taskCallBacks) {
                    ref.taskCallBacks[it] = null
                }
            }
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap = ref.bitmap
            } else {
                // Model to load bitmap.
                bitmap = null
                // One task per entry: later callers while it runs only add their drawable to
                // taskCallBacks.
                if (ref.task == null) {
                    // Both child coroutines inherit Dispatchers.Main from this scope; the bitmap
                    // load itself runs on Dispatchers.IO.
                    ref.task = CoroutineScope(Dispatchers.Main).launch {
                        // First phase: loads on IO and notifies a snapshot of waiting drawables
                        // with true, leaving taskCallBacks intact so the second phase can reach
                        // them again.
                        val d = launch {
                            Logger.debug(TAG, "loadBitmap key=${ref.key} is loading on thread")
                            val bitmap = withContext(Dispatchers.IO) { loadBitmap(ref) }
                            val callbacks = synchronized(ref.taskCallBacks) {
                                HashSet(ref.taskCallBacks.keys)
                            }
                            for( cb in callbacks) {
                                cb.updateBitmap(bitmap, true)
                            }
                            // Clears only the local copy; the weak map keeps its keys.
                            callbacks.clear()
                        }
                        d.join()
                        // Second phase, after the first ends: clears task so a later miss can
                        // start a new load, then sends ref.bitmap with false to all waiting
                        // drawables and empties the map. Drawables added after the first snapshot
                        // hear only this call.
                        launch {
                            synchronized (ref) {
                                ref.task = null
                                val callbacks = synchronized(ref.taskCallBacks) {
                                    HashSet(ref.taskCallBacks.keys).also { ref.taskCallBacks.clear() }
                                }
                                for( cb in callbacks) {
                                    Logger.debug(TAG, "onloadedBitmap ${ref.key}")
                                    cb.updateBitmap(ref.bitmap, false)
                                }
                                callbacks.clear()
                            }
                        }
                    }
                }
            }
            return bitmap
        }
    }

    fun printDebug() {
        synchronized(this) {
            for ((_, value) in key2Entry) {
                synchronized(value) {
                    Logger.info(TAG, value.toString())
                }
            }
        }
    }

    /**
     * When the manager itself is collected, every live bitmap it tracks is freed.
     */
    protected fun finalize() {
        recycleAll()
    }

    companion object {
        const val TAG = "SSImageManager"
        private lateinit var instance: SSImageManager
        /**
         * Creates the shared manager on the first call and returns that same object on later
         * calls.
         */
        fun getInstance(): SSImageManager {
            if (!::instance.isInitialized) {
                instance = SSImageManager()
            }
            return instance
        }

        val backLoaderThread = SSOneThreadExecutor("SSImageManager")
        init {
            backLoaderThread.setPriority(3)
        }
    }
}
