/*
 * Lists the player, load state, movie info and playback requests that a host activity exposes to
 * ControlBarWithAd. loadState is typed Enum<*> so activities with separate LoadState enums can
 * both supply it. That leaves callers only the name and ordinal to compare.
 */
package kr.co.sysavan.bodlebookiap.movie

import com.google.android.exoplayer2.ExoPlayer
import kr.co.sysavan.bodlebookiap.PlayMovieInfo

/**
 * What ControlBarWithAd uses from the activity it sits in (MovieWithAdActivity, MovieActivity).
 * Each activity has its own LoadState enum; both name their constants alike.
 */
interface ControlBarHost {
    val exoPlayer: ExoPlayer
    val loadState: Enum<*>
    val playMovieInfo: PlayMovieInfo

    fun requestPlay()
    fun requestPause()
    fun requestNext(): Boolean
    fun requestPrev(): Boolean
    fun requestRepeat(): Boolean
    fun requestShuffle(): Boolean
    fun requestFinish()
    fun seekTo(positionMs: Long)
}
