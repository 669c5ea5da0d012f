/*
 * Links an offered book (itemId) to a target book (targetId). The offer applies only while the
 * offered book is in the catalog and not bought. For example, with itemId 12 and targetId 5,
 * tapping book 5 shows the offer until book 12 is bought.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.giftlist.Book;

/**
 * A book offered instead of another one: tapping the target book shows the offer while the
 * offered book is not bought yet.
 */
public class PromotionItem {
    private final int itemId;
    private final int targetId;
    private final int imageResId;

    public PromotionItem(int itemId, int targetId, int imageResId) {
        this.itemId = itemId;
        this.targetId = targetId;
        this.imageResId = imageResId;
    }

    public boolean shouldShow(Book book) {
        // All three checks run against BookDataManager on every call, so a purchase or a catalog
        // change takes effect at the next tap.
        return book.bookId == targetId && getItem() != null
                && !BookDataManager.getInstance().isItemBought(itemId);
    }

    /** The offered book. */
    public Book getItem() {
        return BookDataManager.getInstance().getBook(itemId);
    }

    public int getImageResId() {
        return imageResId;
    }
}
