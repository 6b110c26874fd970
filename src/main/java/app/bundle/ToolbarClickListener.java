/*
 * Handles clicks on toolbar views, choosing the behaviour from the action number fixed at
 * construction. Action 0 builds and shows an overflow menu whose item clicks go to
 * OverflowMenuListener. Action 1 reloads the current page, but only pages on the local asset
 * origin; anything else falls back to the start page. Any other action opens the current URL
 * outside the app.
 */
package app.bundle;

import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;

import app.ximei.rent.MainActivity;
import app.ximei.rent.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Toolbar click handler: action 0 shows the overflow menu, action 1 reloads the page,
 * any other action opens the current URL externally.
 */
public final class ToolbarClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ToolbarClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                Intrinsics.checkNotNull(view);
                PopupMenu menu = new PopupMenu(activity, view);
                // Item ids are 1, 2, 3, 5 and 4 with orders 0 to 4, so id 5 is listed before id 4;
                // OverflowMenuListener receives these ids.
                menu.getMenu().add(0, 1, 0, R.string.refresh);
                menu.getMenu().add(0, 2, 1, R.string.open_browser);
                menu.getMenu().add(0, 3, 2, R.string.check_updates);
                menu.getMenu().add(0, 5, 3, R.string.check_web_updates);
                menu.getMenu().add(0, 4, 4, R.string.about);
                menu.setOnMenuItemClickListener(new OverflowMenuListener(activity));
                menu.show();
                return;
            case 1:
                WebView webView = activity.web;
                if (webView != null) {
                    String url = activity.currentUrl;
                    // Only pages from the local asset origin are reloaded; anything else falls back to the start page.
                    if (!UrlChecks.isOnOrigin(url, "https://appassets.androidplatform.net")) {
                        url = null;
                    }
                    // When the URL was cleared, the asset origin's root page is loaded instead.
                    webView.loadUrl(url == null ? "https://appassets.androidplatform.net/" : url);
                    return;
                }
                // Without a WebView there is nothing to reload, so the whole activity is
                // recreated.
                activity.recreate();
                return;
            default:
                // The current URL is opened outside the app whatever its origin.
                activity.openExternal(activity.currentUrl);
                return;
        }
    }
}
