/*
 * Builds the Playground tab's rows from the BookDataManager singleton and feeds them to the shared
 * tab list. reload turns the data into an ordered row list: an optional banner row, then each
 * category's title image followed by one icon row per section. bind registers the delegates for
 * the title and icon-row view types, appends the rows and announces them. Each icon's tap goes
 * through jump, which logs the tap and then either starts the item's intent or falls back to
 * openStore.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.PackageInstallReceiver;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.appitem.AppItem;
import kr.co.sysavan.bodlebookiap.appitem.AppItemAdapter;
import kr.co.sysavan.bodlebookiap.appitem.AppItemGroup;
import kr.co.sysavan.bodlebookiap.appitem.TitleItem;
import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.ListPresenter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.SSMarket;

/**
 * The Playground tab: the banners, then per category its title image and its rows of app icons.
 * A tap opens an installed app (or a web link); otherwise it goes to the app's store page and
 * remembers the install for PackageInstallReceiver.
 */
public class PlaygroundPage implements ListPresenter {

    /**
     * Owned by the page and emptied by every reload, so reloading twice rebuilds the rows instead
     * of doubling them.
     */
    private final List<ListItem> rows = new ArrayList<>();

    public PlaygroundPage(Context context) {
        // Rows are built here right away, so bind can run on a new page without a separate reload
        // call.
        reload(context);
    }

    @Override
    public void reload(Context context) {
        rows.clear();
        BookDataManager data = BookDataManager.getInstance();
        // With no banners there is no banner row, and the first category's title becomes the first
        // page row.
        if (!data.banners.isEmpty()) {
            rows.add(new AppRow(data.banners));
        }
        for (AppItemGroup group : data.categories) {
            rows.add(new TitleItem(localUri(group.image.localPath)));
            for (AppItemGroup.Section section : group.sections) {
                rows.add(new AppRow(section.items));
            }
        }
    }

    @Override
    public void bind(ScrollTrackingRecyclerView recyclerView) {
        recyclerView.setDelegate(6, new AppItemAdapter());  // TitleItem
        // Delegates are keyed by view type, so AppRow.VIEW_TYPE must not collide with the title
        // (6), footer (5) or tab-row (4) types.
        recyclerView.setDelegate(AppRow.VIEW_TYPE, new AppRowDelegate());
        for (ListItem row : rows) {
            recyclerView.addItem(row);
        }
        // Starts at 1 because ScrollTrackingRecyclerView keeps its tab row at position 0. For
        // example, one banner row and two categories of three sections each give 1 + 2 + 6 = 9
        // rows, announced as positions 1 to 9.
        recyclerView.setItemRange(1, rows.size());
    }

    private static String localUri(String path) {
        return "file://" + FileHelper.getInstance().convertToLocalFilePath(path);
    }

    /** Opens the app, or its store page with the install remembered. */
    static void jump(Context context, AppItem item) {
        // The tap is logged before anything is launched, with the item's state passed as text.
        AnalyticsTracker.getInstance().logPlaygroundIconTap(item.name, item.appId, String.valueOf(item.state));
        // A non-null intent is started as is and the store is skipped; only a null intent leads to
        // openStore.
        if (item.intent != null) {
            context.startActivity(item.intent);
            return;
        }
        openStore(context, item);
    }

    /** Opens the app's store page and remembers the install for PackageInstallReceiver. */
    public static void openStore(Context context, AppItem item) {
        // The install is recorded before the market opens, keyed by bundle identifier together
        // with the url scheme, so PackageInstallReceiver can match it when the package arrives.
        PackageInstallReceiver.addPendingInstall(context, item.bundleIdentifier, item.urlScheme);
        SSMarket.INSTANCE.launchMarket(context, SSMarket.INSTANCE.findMarket(context), item.bundleIdentifier, false, true);
    }

    /** The app's icon, from its downloaded image (null when missing). */
    public static Drawable icon(AppItem item) {
        // Drawable.createFromPath gives null for a file that is absent or can't be decoded, which
        // leaves the ImageView empty.
        return Drawable.createFromPath(Uri.parse(localUri(item.image.localPath)).getPath());
    }

    /** One row of app icons (or banners). */
    static class AppRow implements ListItem {
        static final int VIEW_TYPE = 7;
        /**
         * Keeps the passed list itself, so the row shows whatever that list holds when it is
         * bound.
         */
        final List<AppItem> items;

        AppRow(List<AppItem> items) {
            this.items = items;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE;
        }
    }

    static class AppRowDelegate implements ItemViewDelegate {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ItemsRowView row = new ItemsRowView(parent.getContext());
            // The row spans the list's full width and is as tall as its tallest icon.
            row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(row) {};
        }

        @Override
        public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
            ItemsRowView row = (ItemsRowView) holder.itemView;
            // Holders are reused across rows, so the old icons are removed first; without this, a
            // recycled row would keep the previous row's icons and add the new ones after them.
            row.clearItems();
            for (final AppItem item : ((AppRow) data).items) {
                ImageView icon = new ImageView(row.getContext());
                // A 180 px square with 10 px padding on each side leaves 160 px for the drawable.
                icon.setLayoutParams(new LinearLayout.LayoutParams(180, 180));
                icon.setPadding(10, 10, 10, 10);
                icon.setImageDrawable(icon(item));
                // installed: green, not installed: grey, disabled: dimmed and not tappable
                icon.setBackgroundColor(item.isInstalled() ? Color.rgb(120, 200, 120) : Color.LTGRAY);
                icon.setContentDescription(item.name);
                // A disabled view ignores clicks, so the listener set below never fires for a
                // disabled item.
                icon.setEnabled(!item.isDisabled());
                icon.setAlpha(item.isDisabled() ? 0.4f : 1f);
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the clicked view's context, so the launch runs from whatever screen
                        // hosts the list.
                        jump(v.getContext(), item);
                    }
                });
                row.addItem(icon);
            }
        }

        /**
         * Nothing is held per holder, because bindViewHolder rebuilds every icon on each bind.
         */
        @Override
        public void recycleViewHolder(RecyclerView.ViewHolder holder) {
        }
    }
}
