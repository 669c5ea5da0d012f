/*
 * A list row carrying one string that is reported as view type 6 and bound as an image URL.
 */
package kr.co.sysavan.bodlebookiap.appitem;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class TitleItem implements ListItem {

    private String label;

    public TitleItem(String label) {
        this.label = label;
    }

    @Override
    public int getViewType() {
        return 6;
    }

    public void bindViewHolder(AppItemAdapter.LabelViewHolder holder) {
        holder.bindImageUrl( label);
    }
}
