/*
 * Inflates main_tab_row into itself and holds the three tab buttons in a fixed order, which setTab
 * uses as the index. Every tab button shares one click listener and carries this row as its tag,
 * while the settings button has a listener of its own. setTab marks exactly one button, or none,
 * as selected.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.R;

/**
 * The row of tab buttons. Each tab button carries this row as its tag, so the click listener can
 * mark the chosen tab.
 */
public class TabRowView extends LinearLayout {
    private final View[] tabButtons;

    public TabRowView(Context context, View.OnClickListener tabClickListener,
                      View.OnClickListener settingsClickListener) {
        super(context);
        // Inflating with attachToRoot true makes the layout's views children of this row, so
        // findViewById below finds them.
        LayoutInflater.from(context).inflate(R.layout.main_tab_row, this, true);
        // The order sets the tab indices used by setTab: 0 album, 1 playground, 2 store.
        tabButtons = new View[] {
                findViewById(R.id.button_myalbum),
                findViewById(R.id.button_playground),
                findViewById(R.id.button_store)
        };
        for (View button : tabButtons) {
            button.setTag(this);
            button.setOnClickListener(tabClickListener);
        }
        findViewById(R.id.button_settings).setOnClickListener(settingsClickListener);
    }

    /** Shows the tab at this index as the selected one. */
    public void setTab(int tab) {
        for (int i = 0; i < tabButtons.length; i++) {
            // For example, setTab(1) selects the playground button and deselects the other two.
            tabButtons[i].setSelected(i == tab);
        }
    }

    /** Posted when a page asks the tab row for attention (the album's select button outside select mode). */
    public static class TabRequestEvent {
    }
}
