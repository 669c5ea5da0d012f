/*
 * The view type number links each row to its delegate.
 */
package kr.co.sysavan.bodlebookiap.widget;

/**
 * One row of a tab's list; its view type picks the ItemViewDelegate that shows it.
 */
public interface ListItem {
    int getViewType();
}
