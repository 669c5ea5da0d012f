/*
 * A list item with no data, whose only content is view type 2.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class PlaceholderViewType implements ListItem {
    @Override
    public int getViewType() {
        return 2;
    }
}
