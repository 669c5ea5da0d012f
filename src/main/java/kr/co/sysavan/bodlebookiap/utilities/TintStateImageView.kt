/*
 * ImageView that overlays a semi-transparent white color filter while the view is both enabled and
 * pressed, and clears the filter in every other state.
 */
package kr.co.sysavan.bodlebookiap.utilities

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 터치하고 있을 때는 하이라이팅하는 ImageView
 */
class TintStateImageView
	@JvmOverloads
	constructor(
		context: Context,
		attrs: AttributeSet?,
		defStyle: Int = 0,
	) : AppCompatImageView(context, attrs, defStyle) {
		override fun drawableStateChanged() {
			super.drawableStateChanged()
			val states = drawableState
			var pressing = false
			var enabled = false
			// Scans the current drawable state set. A pressed but disabled view, for example, ends
			// with the filter cleared.
			for (state in states) {
				if (state == android.R.attr.state_enabled) {
					enabled = true
				} else if (state == android.R.attr.state_pressed) {
					pressing = true
				}
			}
			if (pressing && enabled) {
				// An alpha of 90 out of 255 gives roughly 35% white over the image.
				setColorFilter(Color.argb(90, 255, 255, 255))
			} else {
				clearColorFilter()
			}
		}
	}
