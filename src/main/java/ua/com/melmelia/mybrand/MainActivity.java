/*
 * Hosts an online shop inside a full-screen WebView, with a second WebView in a side drawer that
 * shows the navigation menu, and links both to native Android features. Page script reports state
 * such as language, base URL, basket, user, badge count, user id and menu bundle through the
 * JsBridge object after each page load. The bridge methods write that state into activity fields
 * and private preferences, then update toolbar views on the UI thread. Native code calls back into
 * the page with javascript: URLs for Google sign-in results, stored credentials, push tokens and
 * menu highlighting. The last loaded URL, the base URL and the language survive restarts in
 * preferences.
 */
package ua.com.melmelia.mybrand;

import android.Manifest.permission;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class MainActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    private WebView webView, menuWebView;
    private Button userButton, cartButton;
    private TextView titleView, badgeView;
    /**
     * Only googleSignedIn has an explicit initializer here; loadError and loggedIn start false by
     * Java default, and onCreate then sets loadError and reads loggedIn from preferences.
     */
    private boolean loadError, loggedIn, googleSignedIn = false;
    private SwipeRefreshLayout swipeLayout;
    private GoogleApiClient apiClient;
    /**
     * loginUser and loginPassword hold the values passed to JsBridge.login until the Google
     * sign-in result arrives, when handleSignInResult forwards them to the page's googleauth
     * function.
     */
    private String pendingGeoOrigin, lang, baseUrl, captureUri, loginUser = "", loginPassword = "";
    private ValueCallback<Uri> fileCallback;
    private ValueCallback<Uri[]> fileCallbackLollipop;
    private GeolocationPermissions.Callback geoCallback;
    /**
     * tokenSentForUid is -1 when no push token has ever been reported, as read from preferences in
     * onCreate; sendFcmToken treats any negative value as "send again".
     */
    private int uid, tokenSentForUid, mainBundleVersion, guestBundleVersion;
    private String mainBundleName, guestBundleName;
    /**
     * loggedOut is reset to false in onCreate, and becomes true after JsBridge.logout or the first
     * setUID pass; autoLogin is only attempted while it is still false.
     */
    private boolean loggedOut, atStart = false;
    private boolean exitPending = false;
    /**
     * Volatile because onPageStarted writes it on the UI thread while the bridge methods read it
     * on the WebView's JavaScript thread to decide whether to accept calls.
     */
    private volatile boolean onShopPage = true;
    private RequestQueue requestQueue;
    private Context appContext;

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes: 16 digest bytes give 32 characters, and a
     * byte such as 0x0A is padded to "0a" by the b < 0x10 check so every byte takes two digits.
     */
    private static String md5(String value) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(value.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(array.length * 2);
            for (byte anArray : array) {
                // Masking with 0xFF turns a signed byte such as -1 into 255, so
                // Integer.toHexString yields "ff" instead of "ffffffff".
                int b = anArray & 0xFF;
                if (b < 0x10) sb.append('0');
                sb.append(Integer.toHexString(b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first; escaping quotes first would let the next pass double the
        // backslash just added. Example: it's becomes it\'s. Null passes through as null, which
        // the callers concatenate as the text null.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    // True when host is the domain itself or one of its subdomains
    private static boolean isHostOf(String host, String domain) {
        // The leading dot stops a host such as notshop.com from matching shop.com, while
        // m.shop.com matches and a null host is rejected.
        return host != null && (host.equals(domain) || host.endsWith("." + domain));
    }

    /**
     * Turns a Google sign-in result into a call to the page's googleauth function, then stores the
     * account id as the saved username and clears the saved password. A failed result only clears
     * googleSignedIn. Returns early without changes if the account or its id is missing.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null) return;
            String id = acct.getId();
            if (id == null) return;
            String name = acct.getDisplayName();
            String famname = acct.getFamilyName(), givname = acct.getGivenName();
            Uri photo = acct.getPhotoUrl();
            String purl = "";
            if (photo != null) {
                purl = photo.toString();
            }
            // The name parts and photo URL are normalised so that both null and the literal text
            // "null" become empty strings before being sent to the page.
            if (famname == null) famname = "";
            if (givname == null) givname = "";
            if (purl == null) purl = "";
            if (famname.equals("null")) famname = "";
            if (givname.equals("null")) givname = "";
            if (purl.equals("null")) purl = "";
            String user = name;
            // Picks the name sent as "user": with no family or given name it keeps the display
            // name, or falls back to "Android" plus given name "User" when that is also missing;
            // otherwise it is the family name. Example: family "Smith", given "Ann" sends user
            // "Smith" and given "Ann".
            if (famname.length() == 0 && givname.length() == 0) {
                if (name == null || name.length() <= 0|| name.equals("null")) {
                    user = "Android";
                    givname = "User";
                }
            } else {
                user = famname;
            }
            // The hash sent first to googleauth is the 32-character MD5 hex of the account id.
            String hash = md5("" + id);
            googleSignedIn = true;
            webView.loadUrl("javascript:googleauth('" + hash + "','" + escapeJs(id) + "','" + escapeJs(user) + "','" + escapeJs(givname) + "','" + escapeJs(purl) + "','"+escapeJs(loginUser)+"','"+escapeJs(loginPassword)+"');");
            SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putString("username", id);
            editor.putString("password", null);
            editor.apply();
        } else googleSignedIn = false;
    }

    /**
     * DES-encrypts the text and returns it Base64-encoded. On any of the caught exceptions it
     * returns the input unchanged, so a caller cannot tell from the result whether encryption
     * happened.
     */
    private String encrypt(String unencryptedString) {
        try {
            DESKeySpec desKeySpec = new DESKeySpec("".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            byte[] cleartext = unencryptedString.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(cleartext), Base64.DEFAULT);
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException
                | InvalidKeySpecException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException e) {
            return unencryptedString;
        }
    }

    /**
     * Reverses encrypt: Base64-decodes, DES-decrypts and reads the bytes as UTF-8. On any caught
     * exception it returns the input unchanged, which also covers values stored by encrypt's
     * fallback path.
     */
    private String decrypt(String encryptedString) {
        try {
            DESKeySpec desKeySpec = new DESKeySpec("".getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(desKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedBytes = Base64.decode(encryptedString, Base64.DEFAULT);
            byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
            return new String(plainTextBytes, "UTF-8");
        } catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException
                | InvalidKeySpecException | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException e) {
            return encryptedString;
        }
    }

    /**
     * Shows a connection error dialog, in Ukrainian or Russian depending on lang. Its reload
     * button shows the progress spinner and reloads; onPageStarted then clears loadError so the
     * next finished load reveals the page again.
     */
    private void showLoadError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(lang.equals("") ? "Помилка підключення" : "Ошибка подключения")
                .setMessage(lang.equals("") ?
                        "Додаток потребує підключення до мережі. Натисніть 'Перезавантажити' як тільки з'явиться Інтернет." :
                        "Для работы приложения необходимо подключение к сети. Нажмите 'Перезагрузить' как только появится Интернет.")
                .setPositiveButton(lang.equals("") ? "Перезавантажити" :
                        "Перезагрузить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.activity_main_progress).setVisibility(View.VISIBLE);
                        webView.reload();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Reports the Firebase push token for the current uid to the server's app/token endpoint. It
     * runs only after a logout or first setUID pass, or for a non-zero uid, and only when the
     * token has never been sent, was sent for another uid, or has changed. Errors are ignored and
     * nothing is persisted, so the next call retries.
     */
    private void sendFcmToken() {
        if (loggedOut || uid != 0) {
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            String token = FirebaseInstanceId.getInstance().getToken(), sentToken = prefs.getString("tokenSent", "");
            if (token != null && !token.isEmpty()) {
                final String token_ = token;
                if (tokenSentForUid < 0 || tokenSentForUid != uid || !token.equals(sentToken)) {
                    final int _uid = uid;
                    // The Volley queue is created lazily on first use and then reused for later
                    // token reports.
                    if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
                    String url_ = String.format(baseUrl + "app/token?uid=%1$s&token=%2$s", String.valueOf(_uid), token_);
                    StringRequest request = new StringRequest(StringRequest.Method.GET, url_, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Success is recorded both in the field and in preferences, so a
                            // restart with the same uid and token skips the request.
                            tokenSentForUid = _uid;
                            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                            editor.putInt("tokenSentForUID", _uid);
                            editor.putString("tokenSent", token_);
                            editor.apply();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });
                    requestQueue.add(request);
                }
            }
        }
    }

    /**
     * Hides the toolbar title on narrow screens. Width in pixels divided by density gives dp; for
     * example 1080 px at density 3 is 360 dp, which is under 400, so the title is hidden. Called
     * at creation and on every configuration change.
     */
    private void updateTitleVisibility() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        if (outMetrics.widthPixels / density < 400) {
            titleView.setVisibility(View.GONE);
        } else
            titleView.setVisibility(View.VISIBLE);
    }

    /**
     * Connection failures of the auto-managed Google API client are only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d("MainActivity", "onConnectionFailed:" + connectionResult);
    }

    /**
     * Dispatches on request code: 9001 is the Google sign-in started by JsBridge.login, and 1 is
     * the file chooser started by onShowFileChooser. Each pending callback is cleared after being
     * answered, so the WebView can ask for a file again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
        if (requestCode == 1) {
            // On Lollipop and later the chosen file arrives as a URI array; a null array tells the
            // WebView the choice was cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri[] uri = null;
                if (resultCode == Activity.RESULT_OK && requestCode == 1) {
                    if (null == fileCallbackLollipop) return;
                    // With no result data, the code falls back to captureUri when one is set.
                    if (data == null) {
                        if (captureUri != null) uri = new Uri[]{Uri.parse(captureUri)};
                    } else {
                        String d = data.getDataString();
                        if (d != null) uri = new Uri[]{Uri.parse(d)};
                    }
                }
                fileCallbackLollipop.onReceiveValue(uri);
                fileCallbackLollipop = null;
            } else {
                // Before Lollipop the single-URI callback is used, and any non-OK result or
                // missing data is passed as null.
                if (requestCode == 1) {
                    if (null == fileCallback) return;
                    Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                    fileCallback.onReceiveValue(result);
                    fileCallback = null;
                }
            }
        }
    }

    /**
     * Back first closes an open drawer. On the start page it needs two presses within 2000 ms to
     * leave the app, with a toast after the first press. Elsewhere it steps back in WebView
     * history, and with no history it loads the catalog page and stores it as the last URL.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (atStart) {
            if (exitPending) {
                super.onBackPressed();
            } else {
                exitPending = true;
                int message = lang.equals("") ? R.string.pressBackAgain_ua : R.string.pressBackAgain;
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // The delayed reset means a second press after the window only shows the toast
                // again instead of exiting.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 2000);
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            webView.loadUrl(baseUrl + "app/catalog");
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("url", baseUrl + "app/catalog");
            editor.apply();
        }
    }

    /**
     * Opens the basket page in the main WebView and stores it as the last URL, so it is reopened
     * after a restart.
     */
    public void onCart(View view) {
        String url = baseUrl + "basket";
        webView.loadUrl(url);
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("url", url);
        editor.apply();
    }

    /**
     * Rotation and size changes are handled here instead of recreating the activity, so the title
     * visibility has to be rechecked.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTitleVisibility();
    }

    /**
     * Builds the UI, sets up Google sign-in, restores stored state, configures both WebViews and
     * their clients, then chooses the first page to load. The page comes from intent data, from
     * saved instance state, or from the last stored URL, in that order. It finally fades out the
     * splash text, handles a "url" extra through onNewIntent and subscribes to the push topic.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        appContext = this;
        // enableAutoManage ties the API client's connect and disconnect to this activity's
        // lifecycle and reports failures to onConnectionFailed.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Stored values are read first so the toolbar can show the last known user, basket and
        // badge before any page has reported them.
        tokenSentForUid = prefs.getInt("tokenSentForUID", -1);
        uid = prefs.getInt("uid", 0);
        atStart = false;
        guestBundleVersion = 0;
        mainBundleVersion = 0;
        guestBundleName = mainBundleName = "";
        String user = prefs.getString("user", "");
        String basket = prefs.getString("basket", "");
        int badge = prefs.getInt("badge", 0);
        loggedIn = prefs.getBoolean("logged", false);
        String languageToLoad = Locale.getDefault().getLanguage();
        String default_url = "";
        String uk = "";
        if (!(languageToLoad.equals(""))) {
            uk = "";
            default_url = "https://shop.example/";
        }
        // The base URL stored by JsBridge.setLn takes priority over the built-in default.
        baseUrl = prefs.getString("base_url", default_url);
        lang = prefs.getString(uk, uk);
        TextView text = findViewById(R.id.activity_main_text);
        text.setText(getString(lang.equals(uk)? R.string.app_name_ua : R.string.app_name_ru));
        final View view = findViewById(R.id.activity_main_text);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger button to the drawer that holds the menu
        // WebView.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        titleView = findViewById(R.id.toolbarTitle);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onHome(view);
            }
        });
        updateTitleVisibility();
        menuWebView = findViewById(R.id.lweb);
        menuWebView.setBackgroundColor(0xFF009688);
        userButton = findViewById(R.id.user);
        cartButton = findViewById(R.id.cart);
        badgeView = findViewById(R.id.badge);
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setNestedScrollingEnabled(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        // Both WebViews expose a separate JsBridge instance under the name "Android", which is the
        // object the injected scripts call.
        menuWebView.addJavascriptInterface(new JsBridge(), "Android");
        menuWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings menuWebSettings = menuWebView.getSettings();
        menuWebSettings.setJavaScriptEnabled(true);
        // The user agent gets an app marker appended, and the lazy regex removes the first "
        // Version/... " token up to the next space; for example "... Version/4.0 Chrome/..."
        // becomes "... Chrome/...". The same string is later given to the main WebView.
        String ua = menuWebSettings.getUserAgentString();
        String ua_web = ua + " mybrand.android.7.0";
        ua_web = ua_web.replaceAll(" Version(.*?) ", " ");
        menuWebSettings.setUserAgentString(ua_web);
        menuWebView.setWebViewClient(new WebViewClient() {
            // Every menu link is stored as the last URL and then loaded either in the main
            // WebView, closing the drawer, or in an external app. Both branches return true, so
            // the menu WebView itself never navigates away from its menu page.
            private boolean handleUrl(String url) {
                SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                editor.putString("url", url);
                editor.apply();
                String host = Uri.parse(url).getHost();
                if (host != null && host.endsWith("")) {
                    webView.loadUrl(url);
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
                    return true;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    menuWebView.getContext().startActivity(intent);
                    return true;
                }
            }
            // After each menu load the page's body height is passed to the bridge's resize method.
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl("javascript:Android.resize(document.body.getBoundingClientRect().height)");
                super.onPageFinished(view, url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });
        loggedOut = false;
        loadError = false;
        webView = findViewById(R.id.activity_main_webview);
        // Javascript inabled on webView
        webView.addJavascriptInterface(new JsBridge(), "Android");
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSaveFormData(true);
        // Allows media playback without a tap on API 17 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(ua_web);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Before Lollipop, cookies must be synced to storage through CookieSyncManager; later
        // versions persist them without it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().startSync();
        }
        cartButton.setText(basket);
        userButton.setText(user);
        int userIcon = loggedIn ? R.drawable.ic_person_black_24dp : R.drawable.ic_person_outline_black_24dp;
        userButton.setCompoundDrawablesWithIntrinsicBounds(userIcon, 0, 0, 0);
        if (badge != 0)
            badgeView.setVisibility(View.VISIBLE);
        else
            badgeView.setVisibility(View.GONE);
        badgeView.setText(String.valueOf(badge));
        CookieManager cookieManager = CookieManager.getInstance();
        // Third-party cookies are accepted in the main WebView from Lollipop on; the setting does
        // not exist earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            // On Android 6 and later without coarse location permission, the origin and callback
            // are stored and the permission is requested with code 780, which
            // onRequestPermissionsResult answers. When the system says a rationale should be
            // shown, it returns without calling the callback. Otherwise the origin is granted
            // without being remembered.
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int locPerm = ContextCompat.checkSelfPermission(MainActivity.this, permission.ACCESS_COARSE_LOCATION);
                    if (locPerm != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission.ACCESS_COARSE_LOCATION)) {
                            return;
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission.ACCESS_COARSE_LOCATION}, 780);
                            pendingGeoOrigin = origin;
                            geoCallback = callback;
                            return;
                        }
                    }
                }
                callback.invoke(origin, true, false);
            }

            // Page alerts are shown as native dialogs titled with the app name. The dialog cannot
            // be cancelled, so OK and thus result.confirm is the only way out, which releases the
            // page script waiting on the alert.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(getString(lang.equals("") ?
                                R.string.app_name_ua : R.string.app_name_ru))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
            // Confirm dialogs map OK to result.confirm and Cancel to result.cancel, which become
            // true and false in the page.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle(getString(lang.equals("") ?
                                R.string.app_name_ua : R.string.app_name_ru))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .create()
                        .show();
                return true;
            }
            // Any earlier unanswered chooser callback is completed with null before the new one is
            // stored, then an image-only chooser is launched with request code 1 for
            // onActivityResult.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                if (fileCallbackLollipop != null) fileCallbackLollipop.onReceiveValue(null);
                fileCallbackLollipop = filePathCallback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent[] intentArray = new Intent[0];
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                MainActivity.this.startActivityForResult(chooserIntent, 1);
                return true;
            }
        });
        // Decides for each link in the main WebView whether it opens in an external app or loads
        // inside, and drives the load error, spinner and state refresh around each page load.
        webView.setWebViewClient(new WebViewClient() {
            // Links with no host, hosts outside the fixed allow-list, and Play Store links are
            // handed to an external app with ACTION_VIEW and return true. Everything else returns
            // false so the WebView loads it itself, and matching hosts are stored as the last URL.
            private boolean handleUrl(String url) {
                String host = Uri.parse(url).getHost();
                if (host == null ||
                        !(host.endsWith("") ||
                                isHostOf(host, "facebook.com") ||
                                isHostOf(host, "google.com") ||
                                host.endsWith("") ||
                                isHostOf(host, "vkontakte.ru") ||
                                host.endsWith("") ||
                                host.endsWith("") ||
                                isHostOf(host, "yandex.ru") ||
                                isHostOf(host, "yandex.ua") ||
                                isHostOf(host, "mail.ru") ||
                                isHostOf(host, "privatbank.ua") ||
                                isHostOf(host, "privat24.ua") ||
                                isHostOf(host, "sender.mobi") ||
                                isHostOf(host, "liqpay.com")) || host.endsWith("play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    webView.getContext().startActivity(intent);
                    return true;
                }
                if (host.endsWith("")) {
                    SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
                    editor.putString("url", url);
                    editor.apply();
                }
                return false;
            }

            // After a successful load, the page is shown, the spinner hidden, and a script passes
            // the page's global variables into the bridge setters in order: language and base URL,
            // basket, user, badge, uid and menu bundle. The badge is the sum of two page counters;
            // multiplying by 1 forces a numeric addition.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
                // After a failed main-frame load the WebView stays hidden and the error dialog
                // stays in charge, even though this callback still fires.
                if (loadError) return;
                webView.setVisibility(View.VISIBLE);
                findViewById(R.id.activity_main_progress).setVisibility(View.GONE);
                view.loadUrl("javascript:Android.setLn(_base_url,_ln);Android.setBasket(_basket);Android.setUser(_user, _logged);Android.setUserBadge((_globalNotify+_orders)*1);Android.setUID(_uid);Android.setBundle(_mainapp,_bundle,_menu);");
            }

            // This overload is only called on Android 6 and later. Errors in sub-resources such as
            // images are ignored; only a failed main-frame load hides the page and shows the
            // reload dialog.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame()) return;
                loadError = true;
                webView.setVisibility(View.GONE);
                if (swipeLayout.isRefreshing()) swipeLayout.setRefreshing(false);
                showLoadError();
            }

            // Each navigation clears the error flag and start-page flag, decides whether the page
            // belongs to the shop host, highlights the URL in the menu through its setNavigation
            // function, and shows the refresh spinner until onPageFinished.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadError = false;
                atStart = false;
                // The bridge methods that change login, language or uid check this flag, so they
                // only act while a shop page is loading or shown.
                onShopPage = isHostOf(Uri.parse(url).getHost(), getString(R.string.base_url));
                super.onPageStarted(view, url, favicon);
                menuWebView.loadUrl("javascript:setNavigation('" + escapeJs(url) + "')");
                swipeLayout.setRefreshing(true);
                swipeLayout.setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }
        });
        // Intent data is only loaded when its host is the shop host or a subdomain; any other link
        // is replaced with the catalog page.
        if (getIntent().getData() != null) {
            String url = getIntent().getData().toString();
            if (!isHostOf(Uri.parse(url).getHost(), getString(R.string.base_url)))
                url = baseUrl + "app/catalog";
            webView.loadUrl(url);
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("url", url);
            editor.apply();
        } else if (savedInstanceState != null) {
            menuWebView.restoreState(savedInstanceState.getBundle("state1"));
            webView.restoreState(savedInstanceState.getBundle("state2"));
        } else {
            String url = prefs.getString("url", baseUrl + "app/catalog");
            // The stored last URL gets the same host check, so a stored external URL falls back to
            // the catalog.
            if (!isHostOf(Uri.parse(url).getHost(), getString(R.string.base_url)))
                url = baseUrl + "app/catalog";
            webView.loadUrl(url);
        }
        // After 1000 ms the splash text fades out over 1000 ms and is then removed from layout so
        // it no longer covers the page.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation fadeOutAnimation = new AlphaAnimation(1, 0);
                fadeOutAnimation.setDuration(1000);
                fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        view.setVisibility(View.GONE);
                    }
                });
                view.startAnimation(fadeOutAnimation);
            }
        }, 1000);
        // Passing the launch intent here lets a "url" extra override the page chosen above.
        onNewIntent(getIntent());
        FirebaseMessaging.getInstance().subscribeToTopic("mybrand");
    }

    /**
     * Reloads both the catalog page and the menu and stores the catalog as the last URL; it is
     * called from the toolbar title as well as from a layout click handler.
     */
    public void onHome(View view) {
        webView.loadUrl(baseUrl + "app/catalog");
        menuWebView.loadUrl(baseUrl + "app/menu");
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putString("url", baseUrl + "app/catalog");
        editor.apply();
    }

    /**
     * Only an extra named "url" is acted on. A missing value becomes an empty string, whose host
     * is null, so it falls back to the catalog; a non-shop host is replaced the same way. The URL
     * is loaded but not stored as the last URL here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys) {
                Object obj = intent.getExtras().get(key);
                if (key.equals("url")) {
                    String url = "";
                    if (obj != null) url = obj.toString();
                    if (!isHostOf(Uri.parse(url).getHost(), getString(R.string.base_url)))
                        url = baseUrl + "app/catalog";
                    webView.loadUrl(url);
                }
            }
        }
    }

    /**
     * pauseTimers pauses JavaScript timers for all WebViews in the process, so the menu WebView
     * pauses too; onResume resumes them.
     */
    @Override
    protected void onPause() {
        webView.pauseTimers();
        super.onPause();
    }

    /**
     * Only request code 780 is handled: it answers the geolocation prompt stored by
     * onGeolocationPermissionsShowPrompt, treating an empty result array as denied. Code 781 from
     * setUID needs no follow-up.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted;

        switch (requestCode) {
            case 780: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                geoCallback.invoke(pendingGeoOrigin, granted, false);
                return;
            }
        }
    }

    @Override
    protected void onResume() {
        webView.resumeTimers();
        super.onResume();
    }

    /**
     * Saves both WebViews' history under "state1" (menu) and "state2" (main), the keys onCreate
     * reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (menuWebView != null && webView != null) {
            Bundle b1 = new Bundle();
            menuWebView.saveState(b1);
            Bundle b2 = new Bundle();
            webView.saveState(b2);
            outState.putBundle("state1", b1);
            outState.putBundle("state2", b2);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the user panel by running page script that clicks the element with id user, so the
     * page decides what login or account view appears.
     */
    public void onUser(View view) {
        webView.loadUrl("javascript:$('#user').click();");
    }

    /**
     * Methods called from page JavaScript as window.Android. They run on a WebView background
     * thread, so each one that touches views, or must see the UI thread's state, posts its work
     * with runOnUiThread; plain field writes happen directly.
     */
    private class JsBridge {
        @JavascriptInterface
        public void clipboardLink() {
            // The link copied is the last stored URL, falling back to the base URL, and is read
            // before switching to the UI thread.
            String url = getPreferences(MODE_PRIVATE).getString("url", baseUrl);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ClipboardManager clipboard =
                            (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("shop", url);
                    clipboard.setPrimaryClip(clip);
                    String text = "Посилання на товар скопійовано";
                    if (!lang.equals("")) {
                        text = "Ссылка на товар скопирована";
                    }
                    Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Lets the page turn off pull-to-refresh while it needs vertical gestures; onPageStarted
         * turns it back on for every new page.
         */
        @JavascriptInterface
        public void disableSwipeRefresh() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setEnabled(false);
                }
            });
        }

        @JavascriptInterface
        public void enableSwipeRefresh() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeLayout.setEnabled(true);
                }
            });
        }

        /**
         * Forwards the path to the page's loadfiltered2 function in the main WebView and closes
         * the drawer, since the call usually comes from the menu.
         */
        @JavascriptInterface
        public void loadfiltered(String path) {
            final String filter = path;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:loadfiltered2('" + filter + "');");
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    if (drawer.isDrawerOpen(GravityCompat.START)) drawer.closeDrawer(GravityCompat.START);
                }
            });
        }

        /**
         * Ignored unless a shop page is loaded. Stores the page's credentials for
         * handleSignInResult and starts Google sign-in with request code 9001 when nobody is
         * logged in; otherwise only the fields change.
         */
        @JavascriptInterface
        public void login(String login, String password) {
            if (!onShopPage) return;
            loginUser = login;
            loginPassword = password;
            if (!loggedIn) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                startActivityForResult(signInIntent, 9001);
            }
        }

        /**
         * Ignored unless a shop page is loaded. Sets loggedOut so setUID will not auto-login,
         * signs out of Google if signed in there, and clears the stored password while keeping the
         * username for prefilling.
         */
        @JavascriptInterface
        public void logout() {
            if (!onShopPage) return;
            loggedOut = true;
            if (googleSignedIn) {
                googleSignedIn = false;
                Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {

                    }
                });
            }
            SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs1.edit();
            editor.putString("password", null);
            editor.apply();
        }

        @JavascriptInterface
        public void resize(float height) {
        }

        /**
         * Ignored off the shop host or with a null value. Stores the username and the encrypted
         * password; if encryption falls back, the plain password is what gets stored.
         */
        @JavascriptInterface
        public void saveValues(String username, String password) {
            if (!onShopPage) return;
            if (username == null || password == null) return;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edt = prefs.edit();
            edt.putString("username", username);
            try {
                password = encrypt(password);
            } catch (Exception e) {

            }
            edt.putString("password", password);
            edt.apply();
        }

        /**
         * Stores the basket text and shows it on the cart button; onCreate shows the stored text
         * on the next start.
         */
        @JavascriptInterface
        public void setBasket(String basket) {
            final String new_basket = basket;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putString("basket", new_basket);
                    edt.apply();
                    cartButton.setText(new_basket);
                }
            });
        }

        /**
         * Records version and name for either the main or the guest bundle, then compares them
         * with the values stored by earlier calls. Different names load the menu page when the
         * main name is "main", or the admin menu otherwise. Same names with a newer main version
         * reload the menu: main 5 and guest 3 reload, guest 0 never does.
         */
        @JavascriptInterface
        public void setBundle(boolean mainapp, int bundleVersion, String bundleName) {
            if (mainapp) {
                mainBundleVersion = bundleVersion;
                mainBundleName = bundleName;
            } else {
                guestBundleVersion = bundleVersion;
                guestBundleName = bundleName;
            }
            if (!mainBundleName.equals(guestBundleName)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mainBundleName.equals("main")) {
                            menuWebView.loadUrl(baseUrl + "app/menu");
                        } else {
                            menuWebView.loadUrl(baseUrl + "app/adminmenu");
                        }
                    }
                });
            } else if (guestBundleVersion > 0 && mainBundleVersion > guestBundleVersion) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuWebView.loadUrl(baseUrl + "app/menu");
                    }
                });
            }
        }

        @JavascriptInterface
        public void setLeftMenu(String menu, String lang_, String title) {
        }

        /**
         * Ignored off the shop host. The base URL changes at once on the bridge thread and is
         * persisted, so later page links use it. On the UI thread a changed language is stored and
         * the menu reloads; the title is then updated either way.
         */
        @JavascriptInterface
        public void setLn(String url, String language) {
            if (!onShopPage) return;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor edt = prefs.edit();
            final String lang = language;
            baseUrl = url;
            edt.putString("base_url", url);
            edt.apply();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor edt = prefs.edit();
                    if (!MainActivity.this.lang.equals(lang)) {
                        MainActivity.this.lang = lang;
                        edt.putString("", lang);
                        edt.apply();
                        menuWebView.loadUrl(baseUrl + "app/menu");
                    }
                    MainActivity.this.lang = lang;
                    edt.putString("", lang);
                    edt.apply();
                    titleView.setText(MainActivity.this.lang.equals("") ?
                            R.string.app_name_ua : R.string.app_name_ru);
                }
            });
        }

        /**
         * When the page reports it is the start page, WebView history is cleared, so back cannot
         * leave it and onBackPressed uses the press-twice-to-exit path.
         */
        @JavascriptInterface
        public void setStart(boolean start) {
            final boolean atStart = start;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.atStart = atStart;
                    if (MainActivity.this.atStart) {
                        MainActivity.this.webView.clearHistory();
                    }
                }
            });
        }

        /**
         * Ignored off the shop host. Stores the uid in the activity preferences and in the
         * "mb_prefs" file, passes the push token to the page, and for uids 101 to 1003 asks for
         * phone state permission. It reports the token, and with uid 0 tries Google silent sign-in
         * or fills saved credentials.
         */
        @JavascriptInterface
        public void setUID(int uid) {
            if (!onShopPage) return;
            MainActivity.this.uid = uid;
            final int new_uid = uid;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String token = FirebaseInstanceId.getInstance().getToken();
                    if (token != null && token.length() > 0)
                        webView.loadUrl("javascript:loadotoken('" + token + "');");
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("uid", new_uid);
                    editor.apply();
                    SharedPreferences mbPrefs = getSharedPreferences("mb_prefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor mbEditor = mbPrefs.edit();
                    mbEditor.putInt("uid", new_uid);
                    mbEditor.apply();

                    if (new_uid > 100 && new_uid < 1004) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int phonePerm = ContextCompat.checkSelfPermission(MainActivity.this, permission.READ_PHONE_STATE);
                            if (phonePerm != PackageManager.PERMISSION_GRANTED) {
                                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, permission.READ_PHONE_STATE)) {
                                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission.READ_PHONE_STATE}, 781);
                                }
                            }
                        }
                    }
                    // Called while loggedOut is still false on the first pass, so with uid 0 the
                    // token is only reported once an earlier pass or a logout has set loggedOut.
                    sendFcmToken();
                    if (MainActivity.this.uid == 0) {
                        // If Google silent sign-in has already finished and we are not yet signed
                        // in, its result is used immediately; otherwise the saved username and
                        // password are offered to the page's fillValues, and autoLogin runs only
                        // before any logout and when a password exists.
                        OptionalPendingResult<GoogleSignInResult> opr = Auth.GoogleSignInApi.silentSignIn(apiClient);
                        if (!googleSignedIn && opr.isDone()) {
                            GoogleSignInResult result = opr.get();
                            handleSignInResult(result);
                        } else {
                            SharedPreferences prefs1 = getPreferences(MODE_PRIVATE);
                            String username = prefs1.getString("username", null);
                            String password = prefs1.getString("password", null);
                            if (password != null) {
                                try {
                                    password = decrypt(password);
                                } catch (Exception e) {

                                }
                            }
                            if (username != null) {
                                if (password == null) password = "";
                                webView.loadUrl("javascript:if (typeof fillValues === 'function') fillValues('" + escapeJs(username) + "','" + escapeJs(password) + "');");
                                if (!loggedOut && password.length() > 0) {
                                    webView.loadUrl("javascript:autoLogin()");
                                }
                            }
                        }
                    }
                    // Setting loggedOut at the end limits auto-login to the first setUID call
                    // after the activity is created.
                    loggedOut = true;
                }
            });
        }

        /**
         * Stores the user name and login state for the next start and shows the name with a filled
         * icon when logged in, or an outline icon otherwise.
         */
        @JavascriptInterface
        public void setUser(String username, boolean logged) {
            final String username_ = username;
            final boolean logged_ = logged;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    loggedIn = logged_;
                    editor.putString("user", username_);
                    editor.putBoolean("logged", logged_);
                    editor.apply();
                    userButton.setText(username_);
                    if (logged_) {
                        userButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_black_24dp, 0, 0, 0);
                    } else {
                        userButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_outline_black_24dp, 0, 0, 0);
                    }
                }
            });
        }

        /**
         * Stores the badge count and shows it, hiding the badge when the count is zero.
         */
        @JavascriptInterface
        public void setUserBadge(int badge) {
            final int b = badge;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("badge", b);
                    editor.apply();
                    if (b != 0) {
                        badgeView.setVisibility(View.VISIBLE);
                    } else badgeView.setVisibility(View.GONE);
                    badgeView.setText(String.valueOf(b));
                }
            });
        }
    }
}
