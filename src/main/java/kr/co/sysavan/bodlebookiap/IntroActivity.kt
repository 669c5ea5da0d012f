/*
 * Runs the intro screen: it plays an intro video matched to the screen size, or shows a static
 * intro image, and then opens CoverActivity. onCreate picks the path: a "skipintro" query
 * parameter on the launch link, or AppConfig.isIntroVideoDisabled(), goes straight to the image,
 * and otherwise playIntroVideo starts. When the video completes, the screen moves on. A playback
 * error clears videoPlayable and falls back to the image, which stays up for one second before
 * moving on. moveToNextActivity releases the player and forwards the launch data and extras.
 */
package kr.co.sysavan.bodlebookiap

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.google.android.exoplayer2.PlaybackException
import common.IntroSettings
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker
import kr.co.sysavan.bodlebookiap.databinding.IntroViewBinding
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.co.sysavan.exoplayer_npk.NpkMediaItems
import player.ExoPlayerHelper
import kr.co.sysavan.sspatcher.SharedAppContext
import util.ScreenUtil

/**
 * 인트로 화면
 */
class IntroActivity : TransitionActivity() {
	private lateinit var binding: IntroViewBinding
	private lateinit var exoPlayerHelper: ExoPlayerHelper

	/**
	 * Computed once, on first use, and shared by image and video selection.
	 */
	private val screenSize by lazy { computeScreenSize() }

	private var introImageRes = 0

	/**
	 * Cleared only by onVideoError. After that, a completion callback shows the image instead of
	 * leaving directly.
	 */
	private var videoPlayable = true

	private fun computeScreenSize(): Pair<Int, Int> {
		val context = SharedAppContext.get()
		return ScreenUtil.getScreenSize(context, false)
	}

	private fun chooseIntroImage() {
		// For example, a first component of 1280 picks intro_large, and 800 picks intro.
		introImageRes = if (screenSize.first >= 1024) R.drawable.intro_large
		else R.drawable.intro
	}

	private fun hasSkipIntroParam(intent: Intent?): Boolean {
		if (intent != null) {
			intent.data?.let {
				// Only the parameter's presence matters; its value is never read.
				if (it.getQueryParameter("skipintro") != null) {
					return true
				}
			}
		}
		return false
	}

	private fun moveToNextActivity() {
		// Skips the hand-off once the activity is already finishing.
		if (!isFinishing) {
			lifecycleScope.launch {
				exoPlayerHelper.release()
				Intent(this@IntroActivity, CoverActivity::class.java).apply {
					// The launch link and its extras go on to the main screen.
					setData(intent.data).putExtras(intent)
					// These flags reuse an existing CoverActivity instance in the task and clear
					// the activities above it, rather than stacking a new one.
					addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
					startActivity(this)
					finish()
				}
			}
		}
	}

	companion object {
		private fun onVideoCompleted(activity: IntroActivity) {
			if (activity.videoPlayable) {
				activity.moveToNextActivity()
			} else {
				activity.showIntroImage()
			}
		}

		private fun onVideoError(
			activity: IntroActivity,
			@Suppress("UNUSED_PARAMETER") error: PlaybackException,
		) {
			activity.videoPlayable = false
			activity.showIntroImage()
		}
	}

	private fun playIntroVideo() {
		exoPlayerHelper.setOnCompleteListener { onVideoCompleted(this@IntroActivity) }

		exoPlayerHelper.setOnErrorListener { _, error ->
			onVideoError(this@IntroActivity, error)
		}

		// For example, 2400x1080 gives 2.22, above the threshold, so intro_wide plays. 1920x1080
		// gives 1.78, so intro plays.
		val aspectRatio = screenSize.first.toFloat() / screenSize.second.toFloat()
		val newVideoUri = if (screenSize.first >= 1920
			&& screenSize.second >= 1080
			&& aspectRatio > 1.8888888888888888
		) R.raw.intro_wide
		else R.raw.intro
		exoPlayerHelper.setMedia(NpkMediaItems.fromRawResource(newVideoUri))
		exoPlayerHelper.play()
	}

	private fun showIntroImage() {
		binding.introImage.setImageResource(introImageRes)
		binding.introImage.bringToFront()
		// Because this runs in lifecycleScope, the delayed hand-off is cancelled if the activity
		// is destroyed first.
		lifecycleScope.launch {
			delay(1000)
			moveToNextActivity()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		binding = IntroViewBinding.inflate(layoutInflater)
		setContentView(binding.root)
		exoPlayerHelper = ExoPlayerHelper(this, binding.introPlayer)
		AnalyticsTracker.getInstance().logScreenView("Intro")
		IntroSettings.skipIntro = hasSkipIntroParam(intent)
		// The image is chosen before branching because both the skip path and the error fallback
		// show it.
		chooseIntroImage()
		if (IntroSettings.skipIntro || AppConfig.isIntroVideoDisabled()) {
			// 인트로 영상 대신 인트로 이미지를 표시
			showIntroImage()
		} else {
			playIntroVideo()
		}
	}
}
