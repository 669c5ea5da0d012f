package kr.co.sysavan.bodlebookiap.promotion;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.giftlist.Book;

/**
 * A package offered instead of one of its books: when the target book is tapped and the package
 * is not owned yet, the promotion dialog shows the package's image.
 */
public class PromotionItem {
    private final int itemId;
    private final int targetItemId;
    private final int imageResId;

    public PromotionItem(int itemId, int targetItemId, int imageResId) {
        this.itemId = itemId;
        this.targetItemId = targetItemId;
        this.imageResId = imageResId;
    }

    public boolean shouldShow(Book book) {
        Book item = getItem();
        return book.bookId == targetItemId && item != null && !item.bought;
    }

    /** The promoted package, or null when the catalog has none. */
    public Book getItem() {
        return BookDataManager.getInstance().getBook(itemId);
    }

    public int getImageResId() {
        return imageResId;
    }
}
