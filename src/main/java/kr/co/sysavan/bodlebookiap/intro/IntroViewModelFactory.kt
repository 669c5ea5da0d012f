/*
 * Lets ViewModelProvider build an IntroViewModel with a Context; create returns one whatever
 * modelClass asks for, through an unchecked cast.
 */
package kr.co.sysavan.bodlebookiap.intro

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class IntroViewModelFactory(private val context: Context) : ViewModelProvider.Factory {
	@Suppress("UNCHECKED_CAST")
	override fun <T : ViewModel> create(modelClass: Class<T>): T = IntroViewModel(context) as T
}
