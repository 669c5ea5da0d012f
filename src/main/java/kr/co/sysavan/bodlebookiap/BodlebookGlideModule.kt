/*
 * Subclass of a_2 whose b override passes a GlideOption, built from the given context, into the
 * GlideBuilder.
 */
package kr.co.sysavan.bodlebookiap

import android.content.Context
import com.bumptech.glide.GlideBuilder
import common.GlideOption
import p1.a_2

class BodlebookGlideModule : a_2() {
	override fun b(context: Context, builder: GlideBuilder) {
		builder.b(GlideOption(context))
	}
}
