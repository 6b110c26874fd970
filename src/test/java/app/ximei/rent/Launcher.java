/*
 * Runs MainActivity once and reports its state on standard output. It lists the toolbar labels and
 * passes the WebView's last loaded URL back through the app's own WebViewClient, which shows what
 * the client serves for it. It then prints the bundle details and the error panel state, and
 * renders the decor view into a PNG file.
 */
package app.ximei.rent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app for a person to look at (README: the start command): the server stand-in runs,
 * MainActivity starts under Robolectric against it, what the screen holds is printed and the window
 * is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestSupport.Feature.class, TestSupport.Compat.class})
public class Launcher {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.start();
        System.out.println("server stand-in: " + MainActivity.baseUrl());
        ViewGroup toolbar = activity.findViewById(R.id.toolbar);
        StringBuilder bar = new StringBuilder("toolbar:");
        // Every toolbar child is cast to TextView, so any other kind of child view would throw
        // ClassCastException here.
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            bar.append(" [").append(((TextView) toolbar.getChildAt(index)).getText()).append(']');
        }
        System.out.println(bar);
        // The shadow records the last URL given to loadUrl; shouldInterceptRequest is then asked
        // for that URL directly, as the WebView would ask.
        String url = shadowOf(activity.web).getLastLoadedUrl();
        WebResourceResponse served = shadowOf(activity.web).getWebViewClient()
                .shouldInterceptRequest(activity.web, TestSupport.request(url, true, false));
        // served must not be null: the client has to answer the start URL itself, or this line
        // throws NullPointerException.
        System.out.println("WebView loads: " + url + " -> " + served.getStatusCode() + " " + served.getMimeType());
        // The stream is read to its end and decoded as UTF-8 whatever encoding the response
        // declares.
        System.out.println(new String(served.getData().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("web bundle: " + activity.aboutDetails());
        System.out.println("error shown: " + (activity.errorPanel.getVisibility() == View.VISIBLE
                ? activity.errorPanel.getText() : "none"));
        View window = activity.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what makes this Canvas draw real pixels; a
        // decor view with zero width or height would make createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
