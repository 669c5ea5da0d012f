/*
 * Data-binding adapter for "dimensionRatio": it clones the parent's constraints, sets this view's
 * ratio, and applies them back.
 */
package kr.co.sysavan.bodlebookiap.binding

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.databinding.BindingAdapter

@Suppress("unused")
object ConstraintBindings {

    @BindingAdapter("dimensionRatio")
    @JvmStatic
    fun setConstraintRatio(view: ConstraintLayout, ratio: String?) {
        // The cast throws when the parent is not a ConstraintLayout.
        val parent = view.parent as ConstraintLayout

        // Copy the parent's constraints into constraintSet
        val constraintSet: ConstraintSet = ConstraintSet()
        constraintSet.clone(parent)

        // Sets the dimensional ratio
        constraintSet.setDimensionRatio(view.id, ratio)
        constraintSet.applyTo(parent)
    }
}
