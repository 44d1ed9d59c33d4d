/*
 * Starts MainActivity on a 411 by 891 dp screen and lets its posted work run. It prints the
 * toolbar title, user, cart, badge and the main WebView's last loaded address, then renders the
 * decor view into a bitmap. Native graphics mode is what lets the screenshot hold real pixels.
 */
package ua.com.melmelia.mybrand;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: runs MainActivity under Robolectric, prints what its screen shows and saves it as target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted for the next three seconds, such as hiding the start text,
        // so both the print and the picture show the settled screen.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.toolbarTitle)).getText());
        System.out.println("user: " + ((TextView) activity.findViewById(R.id.user)).getText());
        System.out.println("cart: " + ((TextView) activity.findViewById(R.id.cart)).getText());
        TextView badge = activity.findViewById(R.id.badge);
        System.out.println("badge: " + badge.getText() + (badge.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        WebView page = activity.findViewById(R.id.activity_main_webview);
        System.out.println("page: " + shadowOf(page).getLastLoadedUrl());
        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; createBitmap throws if either side is zero, which
        // would mean the window was never measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
