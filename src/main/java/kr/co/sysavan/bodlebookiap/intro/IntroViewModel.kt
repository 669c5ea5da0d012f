/*
 * Builds once, at construction, a "first:second" ratio string from ScreenUtil's screen size; a
 * pair (1080, 1920) gives "1080:1920".
 */
package kr.co.sysavan.bodlebookiap.intro

import android.content.Context
import androidx.lifecycle.ViewModel
import util.ScreenUtil

/**
 * State of the intro screen: the intro area keeps the screen's own ratio.
 */
class IntroViewModel(context: Context) : ViewModel() {
	val dimensionRatio: String = ScreenUtil.getScreenSize(context, false).let { "${it.first}:${it.second}" }
}
