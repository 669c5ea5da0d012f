/*
 * reload builds the rows from current data; bind then puts them into the list.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;

/**
 * A tab's page: builds its rows and puts them into the tab's list.
 */
public interface ListPresenter {
    void reload(Context context);

    void bind(ScrollTrackingRecyclerView recyclerView);
}
