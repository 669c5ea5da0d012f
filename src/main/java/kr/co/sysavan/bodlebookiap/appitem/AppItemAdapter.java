/*
 * Creates and binds list rows whose view is a LabelImageView showing an image from a URL.
 * onCreateViewHolder wraps a new LabelImageView in a LabelViewHolder, and bindViewHolder hands the
 * TitleItem's label to that view, so this delegate works only for TitleItem entries.
 */
package kr.co.sysavan.bodlebookiap.appitem;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.view.LabelImageView;

public class AppItemAdapter implements ItemViewDelegate {

    public static class LabelViewHolder extends RecyclerView.ViewHolder {

        private LabelImageView labelView;

        public LabelViewHolder(View itemView) {
            super(itemView);
            // Full-width, content-height layout params for the row inside the RecyclerView.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT));
            labelView = ((LabelImageView) itemView);
        }

        public void bindImageUrl(String url) {
            labelView.setLabelImageUrl(url);
        }

    }

    @Override
    public void bindViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
        ((TitleItem)item).bindViewHolder((LabelViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LabelViewHolder(new LabelImageView(parent.getContext()));
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }
}
