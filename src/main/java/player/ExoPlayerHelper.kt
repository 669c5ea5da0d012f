/*
 * Owns one ExoPlayer bound to a PlayerView and turns its listener events into two replaceable
 * callbacks. Call setMedia before play, and call release once at the end; a released player can't
 * be used again.
 */
package player

import android.app.Activity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * One ExoPlayer shown in [playerView], with a callback when the media ends and one when playback
 * fails.
 */
class ExoPlayerHelper(activity: Activity, private val playerView: PlayerView) {
	val player: ExoPlayer = ExoPlayer.Builder(activity).build()
	private var onComplete: (() -> Unit)? = null
	private var onError: ((ExoPlayer, PlaybackException) -> Unit)? = null

	init {
		playerView.player = player
		// The listener reads the callback fields when an event fires, so callbacks set or replaced
		// after construction still take effect; an unset callback drops the event.
		player.addListener(object : Player.Listener {
			override fun onPlaybackStateChanged(playbackState: Int) {
				// Fires when playback reaches the end of the media, not on pause.
				if (playbackState == Player.STATE_ENDED) onComplete?.invoke()
			}

			override fun onPlayerError(error: PlaybackException) {
				onError?.invoke(player, error)
			}
		})
	}

	fun setOnCompleteListener(listener: () -> Unit) {
		onComplete = listener
	}

	fun setOnErrorListener(listener: (ExoPlayer, PlaybackException) -> Unit) {
		onError = listener
	}

	fun setMedia(mediaItem: MediaItem) {
		player.setMediaItem(mediaItem)
		// prepare starts loading, so a bad media item can reach onError even before play.
		player.prepare()
	}

	fun play() {
		player.play()
	}

	fun release() {
		// The view is detached first so it never holds a released player.
		playerView.player = null
		player.release()
	}
}
