/*
 * Wraps ExoPlayer's raw-resource URI builder so that Java callers can make a playable MediaItem
 * from a resource id.
 */
package kr.co.sysavan.exoplayer_npk

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.RawResourceDataSource

object NpkMediaItems {
	/** A media item that plays a raw resource of the app. */
	@JvmStatic
	fun fromRawResource(resId: Int): MediaItem =
		MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(resId))
}
