/*
 * Measures the whole display, system bars included, and orders the two sides as the caller asks
 * rather than by the current rotation.
 */
package util

import android.content.Context
import android.view.WindowManager

object ScreenUtil {
	/**
	 * Real display size in pixels (system bars included): long side first, or short side first
	 * when [portrait].
	 */
	@JvmStatic
	fun getScreenSize(context: Context, portrait: Boolean): Pair<Int, Int> {
		val size = android.graphics.Point()
		(context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealSize(size)
		val long = maxOf(size.x, size.y)
		val short = minOf(size.x, size.y)
		// Example: a 1080x2340 display gives (1080, 2340) for portrait and (2340, 1080) otherwise,
		// whichever way the device is held.
		return if (portrait) Pair(short, long) else Pair(long, short)
	}
}
