/*
 * Holds the interactive store's concrete fragments. The list and hidden-settings fragments reuse
 * the base classes unchanged. Three popups each give StorePopupFragment a title and images. The
 * intro popup reads its images from the shared view model, while the detail popup carries its
 * image URLs in its arguments, so it can be rebuilt from them alone.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import androidx.core.os.bundleOf
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.BaseHiddenFragment
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductFragment
import kr.co.sysavan.pinkfongid.membership.ui.StorePopupFragment
import kr.co.sysavan.pinkfongid.membership.ui.storeViewModel

class ProductFragment : BaseProductFragment() {
    companion object {
        fun newInstance() = ProductFragment()
    }
}

class HiddenFragment : BaseHiddenFragment() {
    companion object {
        fun newInstance() = HiddenFragment()
    }
}

/** The page's introduce popup; shown by itself only to signed-out users. */
class ProductPopupFragment : StorePopupFragment() {
    companion object {
        private const val ARG_AUTO_SHOW = "auto_show"
        /**
         * autoShow true marks a popup that the view model opened by itself rather than one the
         * user asked for.
         */
        fun newInstance(autoShow: Boolean) = ProductPopupFragment().apply { arguments = bundleOf(ARG_AUTO_SHOW to autoShow) }
    }

    override fun onStart() {
        super.onStart()
        // A popup opened automatically closes itself for signed-in users; one created with
        // autoShow false always stays open.
        if (arguments?.getBoolean(ARG_AUTO_SHOW) == true && storeViewModel.signedIn().value == true) dismiss()
    }

    override fun title() = R.string.membership_intro_title
    override fun imageUrls() = mediumImageUrls(storeViewModel.introduceImages)
}

/** Shown when the page holds no products. */
class DefaultPopupFragment : StorePopupFragment() {
    companion object {
        fun newInstance() = DefaultPopupFragment()
    }

    override fun title() = R.string.membership_no_products
    override fun imageUrls() = emptyList<String>()
}

class ProductDetailFragment : StorePopupFragment() {
    companion object {
        private const val ARG_IMAGES = "images"
        fun newInstance(details: List<ImageUrl>) = ProductDetailFragment().apply {
            // Only the medium URLs are stored, copied into an ArrayList so the Bundle can hold
            // them.
            arguments = bundleOf(ARG_IMAGES to ArrayList(details.map { it.medium }))
        }
    }

    override fun title() = R.string.membership_details
    override fun imageUrls(): List<String> = arguments?.getStringArrayList(ARG_IMAGES).orEmpty()
}
