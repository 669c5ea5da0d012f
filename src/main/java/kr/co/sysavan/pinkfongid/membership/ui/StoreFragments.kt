/*
 * Builds the store's screens in code. BaseProductFragment draws a scrolling column of controls and
 * products from the activity's shared ProductViewModel. BaseHiddenFragment shows a single
 * test-server switch. StorePopupFragment builds a dialog from a title and image URLs that its
 * subclasses supply. All three reach the same view model through storeViewModel, which is scoped
 * to the host activity, so the fragments and the activity share one state. The product list keeps
 * no state of its own: any change to products, owned items or sign-in clears and rebuilds the
 * whole column, and every tap goes straight back to a view model call.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import kr.co.sysavan.bodlebookiap.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.collectAllIds
import viewmodel.ProductViewModel

/** The store screen's view model (made by the activity). */
internal val Fragment.storeViewModel: ProductViewModel
    get() = ViewModelProvider(requireActivity())[ProductViewModel::class.java]

/** The product list: sign-in, restore and close on top, then each product with its buy button. */
abstract class BaseProductFragment : Fragment() {
    /**
     * Set in onCreateView, so render must not run before the view exists.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // The column sits inside a ScrollView so a long product list can scroll; render only ever
        // touches the inner column.
        return ScrollView(context).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val vm = storeViewModel
        // Each of the three sources triggers a full redraw. A new LiveData observer gets the
        // current value at once, so render runs once per source when the view appears. The
        // observers are tied to the view's lifecycle, so a detached view is never redrawn.
        vm.products().observe(viewLifecycleOwner) { render(vm) }
        vm.ownedItems().observe(viewLifecycleOwner) { render(vm) }
        vm.signedIn().observe(viewLifecycleOwner) { render(vm) }
    }

    private fun button(text: Int, onClick: () -> Unit) = Button(requireContext()).apply {
        setText(text)
        setOnClickListener { onClick() }
    }

    private fun render(vm: ProductViewModel) {
        list.removeAllViews()
        val context = requireContext()
        list.addView(TextView(context).apply {
            setText(R.string.membership_title)
            textSize = 22f
            // A long press on the title asks the view model for the hidden test settings;
            // returning true consumes the press.
            setOnLongClickListener { vm.showHidden(); true }
        })
        // A null value, meaning not yet known, counts as signed out. The choice is fixed when the
        // button is drawn, and the next sign-in change redraws it.
        val signedIn = vm.signedIn().value == true
        list.addView(button(if (signedIn) R.string.membership_sign_out else R.string.membership_sign_in) {
            if (signedIn) vm.logout() else vm.requestSignIn()
        })
        list.addView(button(R.string.membership_restore) { vm.restore() })
        list.addView(button(R.string.membership_close) { vm.close() })
        // Ids gathered from all owned items, compared below with each product's own productId.
        val owned = vm.ownedItems().value.orEmpty().collectAllIds()
        for (product in vm.products().value.orEmpty()) {
            // The store id used for buying; when it is null the product gets no buy button.
            val productId = product.inApp?.productId
            val vsku = when (product) {
                is Product.Ptv -> product.productId
                is Product.Interactive -> product.productId
            }
            // A product is owned if the page marks it subscribed or its id is among the owned ids.
            // For example, an Interactive product whose productId appears in an owned item shows
            // the owned text even when isSubscribed is false.
            val isOwned = product.isSubscribed || vsku in owned
            list.addView(TextView(context).apply {
                text = getString(
                    if (isOwned) R.string.membership_product_owned else R.string.membership_product,
                    product.title ?: "", productId ?: ""
                )
                setOnClickListener { vm.showDetails(product) }
            })
            // Buy appears only for products that are not owned and that have a store id.
            if (!isOwned && productId != null) {
                list.addView(button(R.string.membership_buy) { vm.purchase(requireActivity(), product) })
            }
        }
    }
}

/** Test settings: the pre-live (test server) switch. */
abstract class BaseHiddenFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val vm = storeViewModel
        return CheckBox(requireContext()).apply {
            setText(R.string.membership_pre_live)
            // The box starts from the repository's current flag, and each toggle writes straight
            // through with no confirmation.
            isChecked = vm.isPreLiveMode()
            setOnCheckedChangeListener { _, checked -> vm.setPreLiveMode(checked) }
        }
    }
}

/** A popup with a title and a column of images, each loaded from its address. */
abstract class StorePopupFragment : DialogFragment() {
    abstract fun title(): Int
    abstract fun imageUrls(): List<String>

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(title())
            .setPositiveButton(R.string.membership_close, null)
        val images = imageUrls()
        // With no images the dialog has only its title and close button.
        if (images.isNotEmpty()) {
            val column = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
            for (url in images) {
                val image = ImageView(requireContext()).apply { adjustViewBounds = true }
                column.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // Glide is bound to this fragment, so pending loads stop along with it.
                Glide.with(this).load(url).into(image)
            }
            builder.setView(ScrollView(requireContext()).apply { addView(column) })
        }
        return builder.create()
    }

    /**
     * A null list gives an empty result, and only the medium size of each image is used.
     */
    protected fun mediumImageUrls(images: List<ImageUrl>?) = images.orEmpty().map { it.medium }
}
