package app.bundle;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

/**
 * The asset loader's one path handler: every path goes to BundleManager.loadResponse, which
 * serves the active bundle or the app assets.
 */
public final class AssetRequestHandler implements WebViewAssetLoader.PathHandler {
    public final int kind;
    public final Object owner;

    public AssetRequestHandler(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public WebResourceResponse handle(String path) {
        return ((BundleManager) owner).loadResponse(path);
    }
}
