/*
 * Holds one Book so the book can be passed to a displayer.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import kr.co.sysavan.bodlebookiap.giftlist.Book;

/**
 * The book a promotion offers.
 */
public class PromotionInfo {
    public final Book book;

    public PromotionInfo(Book book) {
        this.book = book;
    }
}
