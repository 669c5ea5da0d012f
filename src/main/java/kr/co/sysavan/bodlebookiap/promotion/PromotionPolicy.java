/*
 * Reads the promotion book's id from the config once, in the constructor, and keeps a
 * PromotionInfo only when that book is in the catalog and not yet bought. The decision is never
 * revisited, so a purchase made later does not turn isEnabled off on an existing instance. Both
 * show methods build the same AlertDialog, whose positive button opens PackagePreviewActivity for
 * the book.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.ConfigMap;
import kr.co.sysavan.bodlebookiap.PackagePreviewActivity;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.giftlist.Book;

/**
 * The promotion the remote config names (key "promotion_store_item_id"): on while that book is in
 * the catalog and not bought. Its dialog opens the book's package preview.
 */
public class PromotionPolicy implements PromotionDisplayer {
    public static final String KEY_STORE_ITEM_ID = "promotion_store_item_id";

    private final PromotionInfo info;

    public PromotionPolicy(ConfigMap config) {
        // When the key is missing, -1 is passed to getBook, and the policy is on only if that
        // lookup returns a book.
        Book book = BookDataManager.getInstance().getBook(config.getIntOrDefault(KEY_STORE_ITEM_ID, -1));
        info = book != null && !BookDataManager.getInstance().isItemBought(book.bookId) ? new PromotionInfo(book) : null;
    }

    public boolean isEnabled() {
        return info != null;
    }

    public PromotionInfo getInfo() {
        return info;
    }

    /**
     * Requires isEnabled(), since a null info fails at info.book inside the dialog builder. A
     * context that is not an Activity shows nothing, and no dismiss listener is attached.
     */
    public void show(Context context) {
        if (context instanceof Activity) {
            show((Activity) context, info, null);
        }
    }

    @Override
    public void show(final Activity activity, final PromotionInfo info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.promotion_title)
                .setMessage(info.book.getItemName())
                .setPositiveButton(R.string.promotion_view, (dialog, which) ->
                        PackagePreviewActivity.start(activity, info.book.bookId))
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(onDismiss)
                .show();
    }
}
