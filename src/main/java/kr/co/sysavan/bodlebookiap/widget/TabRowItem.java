/*
 * Acts as both the first row of the tab list and the delegate that makes its view, with view type
 * 4. The tab and settings listeners are kept and handed to each TabRowView it creates. Every bind
 * marks as selected the tab whose index equals PlaybackState's current mode.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.PlaybackState;

/**
 * The first row of the tab list: the tab buttons and the settings button.
 */
public class TabRowItem implements ListItem, ItemViewDelegate {
    private final View.OnClickListener tabClickListener;
    private final View.OnClickListener settingsClickListener;

    public TabRowItem(View.OnClickListener tabClickListener, View.OnClickListener settingsClickListener) {
        this.tabClickListener = tabClickListener;
        this.settingsClickListener = settingsClickListener;
    }

    @Override
    public int getViewType() {
        return 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each created row gets the same two listeners, so all tab rows react alike.
        TabRowView view = new TabRowView(parent.getContext(), tabClickListener, settingsClickListener);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
        ((TabRowView) holder.itemView).setTab(PlaybackState.getInstance().getMode());
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {
    }
}
