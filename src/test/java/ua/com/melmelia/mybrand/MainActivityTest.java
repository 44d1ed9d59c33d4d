/*
 * Drives MainActivity through Robolectric and checks what it does from outside. The
 * SharedPreferences file named MainActivity carries state between starts: tests seed it before a
 * start and read it after. The main page and the side-menu WebView lweb are watched through their
 * shadows: last loaded URL, installed clients and the bridge named Android. Dialogs, toasts,
 * started activities and permission requests are read back from shadows. Tests that reach the
 * login or token code first point base_url at a closed local port; one runs a local HTTP server to
 * see the token request arrive.
 */
package ua.com.melmelia.mybrand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity works from while prefs hold no base_url; Robolectric gives each
     * test fresh prefs, so the expected URLs are built on it.
     */
    private static final String SHOP = "https://shop.example/";
    /**
     * Used by offline(): once saved as base_url, the token request and the pages built from the
     * base go to this loopback port.
     */
    private static final String OFFLINE = "http://127.0.0.1:9/";
    /**
     * Prefix of the script the activity loads into a finished page, so that the page hands its
     * _base_url and _ln back through the bridge's setLn.
     */
    private static final String READ_BACK = "javascript:Android.setLn(_base_url,_ln);";

    /**
     * setup() runs create, start, post-create and resume and makes the window visible, so both
     * WebViews, their clients and the bridge exist; each call gives a new activity over the same
     * prefs, which the restart checks rely on.
     */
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

    /**
     * The shadow records each loadUrl, javascript: scripts included, so this shows navigations and
     * scripts run into the page alike, but only the latest one.
     */
    private static String lastUrl(MainActivity activity, int id) {
        return shadowOf(web(activity, id)).getLastLoadedUrl();
    }

    /**
     * The client the activity installed; tests call its callbacks directly to play page events
     * without any network.
     */
    private static WebViewClient client(MainActivity activity, int id) {
        return shadowOf(web(activity, id)).getWebViewClient();
    }

    private static WebChromeClient chrome(MainActivity activity) {
        return shadowOf(web(activity, R.id.activity_main_webview)).getWebChromeClient();
    }

    /** Calls the bridge that the WebView `id` gives its pages as `Android`, as a page's script would. */
    private static void js(MainActivity activity, int id, String name, Object... args) throws Exception {
        // The object the activity registered under the name Android, so these calls reach the
        // activity's own handlers.
        Object bridge = shadowOf(web(activity, id)).getJavascriptInterface("Android");
        // getMethods also lists inherited methods, in no set order, and the first one with the
        // name is invoked; invoke unboxes the boxed args, so their count and types must fit that
        // method or it throws IllegalArgumentException.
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

    /**
     * Closing the drawer is animated, so its state is read only after the slide ends: one second
     * of looper time lets the close be scheduled and its time pass, computeScroll completes the
     * settle, and the last idle runs what that final step posts.
     */
    private static void assertDrawerClosed(MainActivity activity) {
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer(activity).computeScroll(); // what the next frame does: the closing slide has ended
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(drawer(activity).isDrawerOpen(GravityCompat.START));
    }

    /**
     * Every method of this proxy returns mainFrame, so isForMainFrame answers with the flag; a
     * method with a non-boolean result, getUrl for one, would throw ClassCastException if called
     * on it.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    /**
     * Null until a dialog has been shown in the test, which the subframe error check relies on.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Saved page, cart, user and a badge of 3 are all taken at start, and the start text is still
     * up; three seconds of looper time later that text is gone.
     */
    @Test
    public void startShowsSavedValuesAndLoadsSavedPage() {
        // commit writes before the activity exists, so onCreate reads these values.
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

    /**
     * A link passed at launch is loaded and saved when it lies on the shop; otherwise the catalog
     * opens. The foreign link with shop.example only in its path shows that the match is not a
     * bare text search. A running activity takes the address from a url extra under the same rule.
     */
    @Test
    public void handedLinksLoadShopPagesElseTheCatalog() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + "item/5"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(SHOP + "item/5", lastUrl(activity, R.id.activity_main_webview));
        assertEquals(SHOP + "item/5", prefs().getString("url", null));

        view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/item/5"));
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(SHOP + "app/catalog", lastUrl(activity, R.id.activity_main_webview));
        view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/shop.example/item/5"));
        activity = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        assertEquals(SHOP + "app/catalog", lastUrl(activity, R.id.activity_main_webview));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.newIntent(new Intent().putExtra("url", SHOP + "orders"));
        assertEquals(SHOP + "orders", lastUrl(controller.get(), R.id.activity_main_webview));
        controller.newIntent(new Intent().putExtra("url", "https://other.example/?back=shop.example"));
        assertEquals(SHOP + "app/catalog", lastUrl(controller.get(), R.id.activity_main_webview));
    }

    /**
     * The title loads the catalog and points the menu at SHOP + app/menu. The cart loads and saves
     * the basket. The user view runs a script clicking the page's #user element instead of
     * navigating.
     */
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

    /**
     * With the drawer open, Back only closes it, and with history it calls goBack once.
     * setStart(true) also clears history, so the next Back is the exit case. The first press
     * toasts, a press 2100 ms later counts as a first press again because the earlier one has
     * expired, and a press straight after finishes. With no history and no start flag, Back loads
     * and saves the catalog.
     */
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

    /**
     * lweb's client refuses a menu link (true) and the main page loads and saves it instead, then
     * the drawer shuts. A finished menu page gets a resize script, and each main page start tells
     * the menu its address through setNavigation.
     */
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
        // The apostrophe reaches the script as it\'s, so it cannot end the quoted string.
        client(activity, R.id.activity_main_webview).onPageStarted(web(activity, R.id.activity_main_webview), SHOP + "it's", null);
        assertEquals("javascript:setNavigation('" + SHOP + "it\\'s')", lastUrl(activity, R.id.lweb));
    }

    /**
     * onPageStarted turns the pull spinner on. onPageFinished turns it off, hides the progress
     * view, shows the page and runs the READ_BACK script. A non-shop link returns true and leaves
     * as an ACTION_VIEW intent without being saved; a shop link returns false, so the WebView
     * loads it itself, and is saved.
     */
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
        // Hidden first so that the reload showing it again can be seen.
        activity.findViewById(R.id.activity_main_progress).setVisibility(View.GONE);
        // A failed request that is not for the main frame leaves the page visible and opens no
        // dialog.
        client(activity, R.id.activity_main_webview).onReceivedError(page, request(false), null);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertNull(latestDialog());
        // A main-frame failure hides the page and opens a Ukrainian dialog whose message names its
        // own positive button.
        client(activity, R.id.activity_main_webview).onReceivedError(page, request(true), null);
        assertEquals(View.GONE, page.getVisibility());
        AlertDialog dialog = latestDialog();
        assertEquals("Помилка підключення", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("'Перезавантажити'"));
        assertEquals("Перезавантажити", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The button's click is handled through a posted message, so the looper runs it before the
        // checks.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.activity_main_progress).getVisibility());
        assertEquals(1, shadowOf(page).getReloadInvocations());

        // After setLn with ru, the same error shows the Russian button label.
        js(activity, "setLn", SHOP, "ru");
        client(activity, R.id.activity_main_webview).onReceivedError(page, request(true), null);
        assertEquals("Перезагрузить", latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no getter for its refresh listener, so the private field is
        // read to fire a pull without a gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(2, shadowOf(page).getReloadInvocations());
        // The page can switch pull-to-refresh off and on again through the bridge.
        js(activity, "disableSwipeRefresh");
        assertFalse(swipe.isEnabled());
        js(activity, "enableSwipeRefresh");
        assertTrue(swipe.isEnabled());
    }

    /**
     * setLn is ignored while both the started page and the offered base are off the shop, so
     * base_url stays unset. From a shop page, a ru base is saved, the menu loads from it and the
     * title turns Russian. A second ru base leaves lweb's last load as it was. An empty language
     * with SHOP returns to the SHOP menu and the Ukrainian title.
     */
    @Test
    public void languageAndBaseUrlFromThePage() throws Exception {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        client(activity, R.id.activity_main_webview).onPageStarted(page, "https://facebook.com/login", null);
        js(activity, "setLn", "https://other.example/", "ru");
        assertNull(prefs().getString("base_url", null));
        client(activity, R.id.activity_main_webview).onPageStarted(page, SHOP + "x", null);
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

    /**
     * Basket, user and badge sent by the page show at once, and a badge of 0 hides the badge view;
     * the cart text survives a restart. setUser's flag picks the user icon, true the filled person
     * drawable and false the outline, and the saved flag still picks it after a restart.
     */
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

    /**
     * Traces setBundle(flag, number, name). With true and 1, main gives the menu and admin the
     * admin menu. With false, lweb keeps adminmenu. With true and 2, the plain menu loads again
     * even though the name is admin.
     */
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

    /**
     * setStart(true) empties the main page's history, so it cannot go back afterwards.
     */
    @Test
    public void startPageClearsHistory() throws Exception {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        shadowOf(page).pushEntryToHistory(SHOP + "a");
        shadowOf(page).pushEntryToHistory(SHOP + "b");
        js(activity, "setStart", true);
        assertFalse(page.canGoBack());
    }

    /**
     * The menu's own bridge passes the filter to the main page as loadfiltered2 with the value
     * quoted, then closes the drawer.
     */
    @Test
    public void filterFromTheMenuGoesToThePageAndClosesTheDrawer() throws Exception {
        MainActivity activity = start();
        drawer(activity).openDrawer(GravityCompat.START, false);
        js(activity, R.id.lweb, "loadfiltered", "color=red");
        assertEquals("javascript:loadfiltered2('color=red');", lastUrl(activity, R.id.activity_main_webview));
        assertDrawerClosed(activity);
    }

    /**
     * The copied link is the saved url, here the basket set by the cart click; the toast follows
     * the language last set through setLn.
     */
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

    /**
     * alert's receiver stores the result, so the alert dialog's positive button confirms it, and a
     * confirm dialog's negative button cancels. confirmed[0] is reset before alert is reused for a
     * second confirm, so the true seen afterwards comes from that positive click.
     */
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

    /**
     * Robolectric's default portrait screen hides the title; after the landscape change, 470 dp
     * wide, it shows.
     */
    @Test
    public void titleShowsOnlyOnWideScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(View.GONE, controller.get().findViewById(R.id.toolbarTitle).getVisibility());
        RuntimeEnvironment.setQualifiers("+land"); // turned: 470 dp wide
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.toolbarTitle).getVisibility());
    }

    /**
     * recreate builds a new activity with new WebViews from the saved state, so finding both
     * pushed entries there shows each history was carried across.
     */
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

    /** Points the token request at a closed port of this machine, for tests that don't look at it. */
    private static void offline() {
        // Pages built from the base then start with OFFLINE too, which is why the login tests
        // expect OFFLINE + app/catalog and OFFLINE + basket.
        prefs().edit().putString("base_url", OFFLINE).commit();
    }

    /**
     * saveValues with a null name stores nothing. With olena saved, setUID(0) sends a page on a
     * non-shop address to the catalog, while a fresh start runs autoLogin. logout drops the
     * password but keeps the name, so the next start calls fillValues with the name and an empty
     * password.
     */
    @Test
    public void savedLoginFillsTheFormAndLogsInUntilLoggedOut() throws Exception {
        offline();
        MainActivity activity = start();
        js(activity, "saveValues", null, "secret");
        assertNull(prefs().getString("username", null));
        js(activity, "saveValues", "olena", "secret");
        activity = start();
        client(activity, R.id.activity_main_webview)
                .onPageStarted(web(activity, R.id.activity_main_webview), "https://facebook.com/", null);
        js(activity, "setUID", 0);
        assertEquals(OFFLINE + "app/catalog", lastUrl(activity, R.id.activity_main_webview));
        activity = start();
        js(activity, "setUID", 0);
        assertEquals("javascript:autoLogin()", lastUrl(activity, R.id.activity_main_webview));
        js(activity, "logout");
        assertNull(prefs().getString("password", null));
        activity = start();
        js(activity, "setUID", 0);
        assertEquals("javascript:if (typeof fillValues === 'function') fillValues('olena','');",
                lastUrl(activity, R.id.activity_main_webview));
    }

    @Test
    public void googleSignInSignsThePageInAndSilentlyAfterARestart() throws Exception {
        offline();
        MainActivity activity = start();
        js(activity, "login", "typed", "pw");
        // login opens the sign-in screen for result with request code 9001; the extras of the
        // answer become the account.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("id", "1234")
                .putExtra("displayName", "Olena Petrenko").putExtra("familyName", "Petrenko")
                .putExtra("givenName", "Olena").putExtra("photoUrl", "https://photo.example/o.png"));
        // The first argument is a 32-digit hex value expected for this account, followed by id,
        // family name, given name, photo and the typed login and password; the id is also saved as
        // username.
        String googleauth = "javascript:googleauth('81dc9bdb52d04dc20036dbd8313ed055','1234','Petrenko','Olena',"
                + "'https://photo.example/o.png','typed','pw');";
        assertEquals(googleauth, lastUrl(activity, R.id.activity_main_webview));
        assertEquals("1234", prefs().getString("username", null));

        js(activity, "login", "typed", "pw");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id", "77").putExtra("displayName", "O'Neil"));
        // With no family or given name and no photo, the display name fills the family slot with
        // its apostrophe escaped, and the missing fields become ''.
        assertEquals("javascript:googleauth('28dd2c7955ce926456240b2ff0100bde','77','O\\'Neil','','','typed','pw');",
                lastUrl(activity, R.id.activity_main_webview));
        js(activity, "login", "typed", "pw");
        signIn = shadowOf(activity).getNextStartedActivityForResult();
        activity.findViewById(R.id.cart).performClick();
        // A cancelled sign-in injects no googleauth script: the last load stays the basket from
        // the click just before.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(OFFLINE + "basket", lastUrl(activity, R.id.activity_main_webview));

        // Once setUser reports a signed-in user, login opens no sign-in screen.
        js(activity, "setUser", "Olena", true);
        js(activity, "login", "typed", "pw");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // After a restart, uid 0 signs the page in again from the second saved account without any
        // screen; after logout, the saved id 77 goes to fillValues instead.
        activity = start();
        js(activity, "setUID", 0);
        assertTrue(lastUrl(activity, R.id.activity_main_webview).startsWith("javascript:googleauth('28dd2c7955ce"));
        js(activity, "logout");
        activity = start();
        js(activity, "setUID", 0);
        assertTrue(lastUrl(activity, R.id.activity_main_webview).contains("fillValues('77',''"));
    }

    @Test
    public void pushTokenGoesToThePageAndToTheShopOncePerUidAndToken() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. The handler runs on the server's thread, hence
        // the thread-safe list, and it declares the length 2 of its ok reply.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/token", exchange -> {
            received.add(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        try {
            MainActivity activity = start();
            String token = FirebaseInstanceId.getInstance().getToken();
            // The base set through setLn points the token request at this server.
            js(activity, "setLn", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "");
            js(activity, "setUID", 5);
            // setUID(5) hands the token to the page, keeps the uid in both prefs files and sends
            // uid and token once.
            assertEquals("javascript:loadotoken('" + token + "');", lastUrl(activity, R.id.activity_main_webview));
            assertEquals(5, prefs().getInt("uid", 0));
            assertEquals(5, activity.getSharedPreferences("mb_prefs", Context.MODE_PRIVATE).getInt("uid", 0));
            awaitTokenSentFor(activity, 5);
            assertEquals(List.of("uid=5&token=" + token), received);
            assertEquals(token, prefs().getString("tokenSent", null));

            js(activity, "setUID", 5);
            // The pause gives a repeated request for the same uid and token time to arrive; none
            // does, and no permission is asked.
            Thread.sleep(300);
            assertEquals(1, received.size());
            assertNull(shadowOf(activity).getLastRequestedPermission());
            // A new uid sends again, and with 101 the activity also asks for READ_PHONE_STATE.
            js(activity, "setUID", 101);
            awaitTokenSentFor(activity, 101);
            assertEquals("uid=101&token=" + token, received.get(1));
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds. Each idle lets anything the background
     * request posted to the main looper run, and the final assert reports the value seen if it
     * never matches.
     */
    private static void awaitTokenSentFor(MainActivity activity, int uid) throws InterruptedException {
        for (int i = 0; i < 100 && prefs().getInt("tokenSentForUID", -1) != uid; i++) {
            Thread.sleep(50);
            shadowOf(activity.getMainLooper()).idle();
        }
        assertEquals(uid, prefs().getInt("tokenSentForUID", -1));
    }

    /**
     * Without the location permission, the prompt stays unanswered and a request with code 780 is
     * made; the result then answers the callback, false when denied and true when granted. With
     * the permission held, the prompt answers true at once, which resetting allowed[0] to null
     * proves.
     */
    @Test
    public void locationIsGivenWhenHeldElseAskedForAndAnswered() {
        MainActivity activity = start();
        Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> allowed[0] = allow;
        chrome(activity).onGeolocationPermissionsShowPrompt(SHOP, callback);
        assertNull(allowed[0]);
        assertEquals(780, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        activity.onRequestPermissionsResult(780, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(allowed[0]);
        chrome(activity).onGeolocationPermissionsShowPrompt(SHOP, callback);
        activity.onRequestPermissionsResult(780, location, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);

        allowed[0] = null;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        chrome(activity).onGeolocationPermissionsShowPrompt(SHOP, callback);
        assertTrue(allowed[0]);
    }

    @Test
    public void fileInputOpensAChooserAndGetsThePickedFile() {
        MainActivity activity = start();
        WebView page = web(activity, R.id.activity_main_webview);
        Uri[][] picked = new Uri[1][];
        assertTrue(chrome(activity).onShowFileChooser(page, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        assertEquals(Uri.parse("content://media/7"), picked[0][0]);

        chrome(activity).onShowFileChooser(page, uris -> picked[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(picked[0]);
    }
}
