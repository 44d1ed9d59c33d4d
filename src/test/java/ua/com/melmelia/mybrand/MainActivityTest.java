package ua.com.melmelia.mybrand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SHOP = "https://shop.example/";

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String lastUrl(MainActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    @Test
    public void startShowsSavedValuesAndLoadsSavedPage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("url", SHOP + "item/7").putString("basket", "2 items").putString("user", "Olena")
                .putInt("badge", 3).commit();
        MainActivity activity = start();
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertEquals(SHOP + "item/7", lastUrl(activity, R.id.activity_main_webview));
        assertEquals("2 items", text(activity, R.id.cart));
        assertEquals("Olena", text(activity, R.id.user));
        assertEquals("3", text(activity, R.id.badge));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badge).getVisibility());
        assertEquals("Крамниця", text(activity, R.id.activity_main_text));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.endsWith("mybrand"));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_text).getVisibility());
    }
}
