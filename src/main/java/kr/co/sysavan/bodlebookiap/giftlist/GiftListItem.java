/*
 * Holds the title and store item id that one gift row shows, and reports a fixed view type of 8
 * through ListItem.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class GiftListItem implements ListItem {

    private String title;
    private int itemId;

    public GiftListItem(String title, int itemId) {
        this.title = title;
        this.itemId = itemId;
    }

    @Override
    public int getViewType() {
        return 8;
    }

    public String getTitle() {
        return title;
    }

    public int getItemId() {
        return itemId;
    }
}
