package ua.com.melmelia.mybrand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SHOP = "https://shop.example/";
    private static final String READ_BACK = "javascript:Android.setLn(_base_url,_ln);";

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static WebView web(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    private static String lastUrl(MainActivity activity, int id) {
        return shadowOf(web(activity, id)).getLastLoadedUrl();
    }

    private static WebViewClient client(MainActivity activity, int id) {
        return shadowOf(web(activity, id)).getWebViewClient();
    }

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(web(activity, R.id.activity_main_webview)).getWebChromeClient();
    }

    /** Calls the bridge that the WebView `id` gives its pages as `Android`, as a page's script would. */
    private static void js(MainActivity activity, int id, String name, Object... args) throws Exception {
        Object bridge = shadowOf(web(activity, id)).getJavascriptInterface("Android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void js(MainActivity activity, String name, Object... args) throws Exception {
        js(activity, R.id.activity_main_webview, name, args);
    }

    private static DrawerLayout drawer(MainActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    private static void assertDrawerClosed(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer(activity).computeScroll(); // what the next frame does: the closing slide has ended
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void startShowsSavedValuesAndLoadsSavedPage() {
        prefs().edit().putString("url", SHOP + "item/7").putString("basket", "2 items").putString("user", "Olena")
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

    @Test
    public void handedLinksLoadShopPagesElseTheCatalog() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + "item/5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(SHOP + "item/5", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "item/5", prefs().getString("url", null));

        view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/item/5"));
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(SHOP + "app/catalog", lastUrl(activity, R.id.activity_main_webview));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("url", SHOP + "orders"));
        assertEquals(SHOP + "orders", lastUrl(controller.get(), R.id.activity_main_webview));
    }

    @Test
    public void toolbarOpensCatalogCartAndUser() {
        MainActivity activity = start();
        activity.findViewById(R.id.toolbarTitle).performClick();
        assertEquals(SHOP + "app/catalog", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "app/menu", lastUrl(activity, R.id.lweb));
        activity.findViewById(R.id.cart).performClick();
        assertEquals(SHOP + "basket", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "basket", prefs().getString("url", null));
        activity.findViewById(R.id.user).performClick();
        assertEquals("javascript:$('#user').click();", lastUrl(activity, R.id.activity_main_webview));
    }

    @Test
    public void backClosesDrawerAsksTwiceAtStartElseGoesBackOrToCatalog() throws Exception {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        drawer(activity).openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertDrawerClosed(activity);

        shadowOf(page).pushEntryToHistory(SHOP + "a");
        shadowOf(page).pushEntryToHistory(SHOP + "b");
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());

        js(activity, "setStart", true);
        activity.onBackPressed();
        assertEquals("Натисніть «Назад» ще раз, щоб вийти", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = start();
        activity.findViewById(R.id.cart).performClick();
        activity.onBackPressed();
        assertEquals(SHOP + "app/catalog", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "app/catalog", prefs().getString("url", null));
    }

    @Test
    public void sideMenuOpensLinksInThePageAndFollowsIt() {
        MainActivity activity = start();
        WebView menu = web(activity, R.id.lweb);
        drawer(activity).openDrawer(GravityCompat.START, false);
        assertTrue(client(activity, R.id.lweb).shouldOverrideUrlLoading(menu, SHOP + "sale"));
        assertEquals(SHOP + "sale", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "sale", prefs().getString("url", null));
        assertDrawerClosed(activity);

        client(activity, R.id.lweb).onPageFinished(menu, SHOP + "app/menu");
        assertTrue(lastUrl(activity, R.id.lweb).startsWith("javascript:Android.resize("));
        client(activity, R.id.activity_main_webview).onPageStarted(web(activity, R.id.activity_main_webview), SHOP + "it's", null);
        assertEquals("javascript:setNavigation('" + SHOP + "it\\'s')", lastUrl(activity, R.id.lweb));
    }

    @Test
    public void pageCycleShowsSpinnerThenPageAndKeepsOutsideLinksOut() {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        client(activity, R.id.activity_main_webview).onPageStarted(page, SHOP + "x", null);
        assertTrue(swipe.isRefreshing());
        client(activity, R.id.activity_main_webview).onPageFinished(page, SHOP + "x");
        assertFalse(swipe.isRefreshing());
        assertEquals(View.GONE, activity.findViewById(R.id.activity_main_progress).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(lastUrl(activity, R.id.activity_main_webview).startsWith(READ_BACK));

        assertTrue(client(activity, R.id.activity_main_webview).shouldOverrideUrlLoading(page, "https://play.google.com/store"));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://play.google.com/store", outside.getDataString());
        assertNotEquals("https://play.google.com/store", prefs().getString("url", null));
        assertFalse(client(activity, R.id.activity_main_webview).shouldOverrideUrlLoading(page, SHOP + "y"));
        assertEquals(SHOP + "y", prefs().getString("url", null));
    }

    @Test
    public void loadErrorOffersReloadAndPullToRefreshReloads() throws Exception {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        activity.findViewById(R.id.activity_main_progress).setVisibility(View.GONE);
        client(activity, R.id.activity_main_webview).onReceivedError(page, null, null);
        assertEquals(View.GONE, page.getVisibility());
        AlertDialog dialog = latestDialog();
        assertEquals("Помилка підключення", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'Перезавантажити'"));
        assertEquals("Перезавантажити", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_progress).getVisibility());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        js(activity, "setLn", SHOP, "ru");
        client(activity, R.id.activity_main_webview).onReceivedError(page, null, null);
        assertEquals("Перезагрузить", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(2, shadowOf(page).getReloadInvocations());
        js(activity, "disableSwipeRefresh");
        assertFalse(swipe.isEnabled());
        js(activity, "enableSwipeRefresh");
        assertTrue(swipe.isEnabled());
    }

    @Test
    public void languageAndBaseUrlFromThePage() throws Exception {
        MainActivity activity = start();
        js(activity, "setLn", "https://shop.example/ru/", "ru");
        assertEquals("https://shop.example/ru/", prefs().getString("base_url", null));
        assertEquals("https://shop.example/ru/app/menu", lastUrl(activity, R.id.lweb));
        assertEquals("Магазин", text(activity, R.id.toolbarTitle));
        js(activity, "setLn", "https://shop.example/ru2/", "ru");
        assertEquals("https://shop.example/ru/app/menu", lastUrl(activity, R.id.lweb));
        js(activity, "setLn", SHOP, "");
        assertEquals(SHOP + "app/menu", lastUrl(activity, R.id.lweb));
        assertEquals("Крамниця", text(activity, R.id.toolbarTitle));
    }

    @Test
    public void cartUserAndBadgeFromThePageAreShownAndKept() throws Exception {
        MainActivity activity = start();
        js(activity, "setBasket", "5 items");
        js(activity, "setUser", "Ivan", true);
        js(activity, "setUserBadge", 0);
        assertEquals("5 items", text(activity, R.id.cart));
        assertEquals("Ivan", text(activity, R.id.user));
        assertEquals(View.GONE, activity.findViewById(R.id.badge).getVisibility());
        activity = start();
        assertEquals("5 items", text(activity, R.id.cart));
        TextView user = activity.findViewById(R.id.user);
        assertEquals(R.drawable.ic_person_black_24dp, shadowOf(user.getCompoundDrawables()[0]).getCreatedFromResId());
        js(activity, "setUser", "", false);
        assertEquals(R.drawable.ic_person_outline_black_24dp, shadowOf(user.getCompoundDrawables()[0]).getCreatedFromResId());
    }

    @Test
    public void bundleChoosesMenuAndNewerMainBundleReloadsIt() throws Exception {
        MainActivity activity = start();
        js(activity, "setBundle", true, 1, "main");
        assertEquals(SHOP + "app/menu", lastUrl(activity, R.id.lweb));
        js(activity, "setBundle", true, 1, "admin");
        assertEquals(SHOP + "app/adminmenu", lastUrl(activity, R.id.lweb));
        js(activity, "setBundle", false, 1, "admin");
        assertEquals(SHOP + "app/adminmenu", lastUrl(activity, R.id.lweb));
        js(activity, "setBundle", true, 2, "admin");
        assertEquals(SHOP + "app/menu", lastUrl(activity, R.id.lweb));
    }

    @Test
    public void startPageClearsHistory() throws Exception {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        shadowOf(page).pushEntryToHistory(SHOP + "a");
        shadowOf(page).pushEntryToHistory(SHOP + "b");
        js(activity, "setStart", true);
        assertFalse(page.canGoBack());
    }

    @Test
    public void filterFromTheMenuGoesToThePageAndClosesTheDrawer() throws Exception {
        MainActivity activity = start();
        drawer(activity).openDrawer(GravityCompat.START, false);
        js(activity, R.id.lweb, "loadfiltered", "color=red");
        assertEquals("javascript:loadfiltered2('color=red');", lastUrl(activity, R.id.activity_main_webview));
        assertDrawerClosed(activity);
    }

    @Test
    public void copyLinkPutsSavedUrlOnClipboard() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.cart).performClick();
        js(activity, "clipboardLink");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SHOP + "basket", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Посилання на товар скопійовано", ShadowToast.getTextOfLatestToast());
        js(activity, "setLn", SHOP, "ru");
        js(activity, "clipboardLink");
        assertEquals("Ссылка на товар скопирована", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageDialogsAnswerThePage() {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        boolean[] confirmed = new boolean[1];
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome(activity).onJsAlert(page, SHOP, "Hello", alert));
        assertEquals("Hello", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(r -> { });
        assertTrue(chrome(activity).onJsConfirm(page, SHOP, "Sure?", confirm));
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        confirmed[0] = false;
        chrome(activity).onJsConfirm(page, SHOP, "Sure?", alert);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void titleShowsOnlyOnWideScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.toolbarTitle).getVisibility());
        RuntimeEnvironment.setQualifiers("+land"); // turned: 470 dp wide
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.toolbarTitle).getVisibility());
    }

    @Test
    public void bothWebViewsKeepTheirStateAcrossRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(web(controller.get(), R.id.lweb)).pushEntryToHistory(SHOP + "app/menu");
        shadowOf(web(controller.get(), R.id.activity_main_webview)).pushEntryToHistory(SHOP + "item/9");
        controller.recreate();
        MainActivity activity = controller.get();
        assertEquals(SHOP + "app/menu", web(activity, R.id.lweb).copyBackForwardList().getCurrentItem().getUrl());
        assertEquals(SHOP + "item/9", web(activity, R.id.activity_main_webview).copyBackForwardList().getCurrentItem().getUrl());
    }
}
