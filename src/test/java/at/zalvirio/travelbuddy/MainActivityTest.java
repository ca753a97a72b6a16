/*
 * Drives MainActivity under Robolectric and checks, through shadows of the platform services, what
 * the activity does for its WebView and the web app inside it. Each test builds and resumes the
 * activity with start, then reaches the JavaScript bridge by reflection through bridge, which
 * idles the main looper so that posted work and evaluated scripts become visible. Tests that need
 * network answers start a local TravelBuddyServer, and every https URL opened in the JVM is routed
 * to it, so the app's own requests land there. Work the activity does on its own threads is
 * awaited with idleUntil, and the After hook stops any server the test started.
 */
package at.zalvirio.travelbuddy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import at.zalvirio.travelbuddy.server.TravelBuddyServer;

import com.spotify.android.appremote.api.PlayerApi;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The activity loads this address at start; tests compare loaded URLs and cookie lookups with it
   * and build the server's download URLs from it.
   */
  private static final String APP_URL = "https://app.reisehelfer.example/";
  /**
   * JUnit makes a new instance for each test, so these fields start empty and are filled by start
   * and startServer; server stays null unless startServer ran, which stopServer relies on.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private TravelBuddyServer server;

  private void start(Intent intent) {
    // setup() takes the activity through create, start, resume and visible in one call, so the
    // WebView and its bridge exist once it returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    // The WebView is taken as the first child of the content frame, so this works only while the
    // activity puts it there directly.
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  // Calls the bridge by name, as the web app does, and lets the main thread do what it asked for.
  private Object bridge(String name, Object... args) {
    // ShadowWebView keeps each object given to addJavascriptInterface under its name;
    // startShowsTheWebAppWithTheBridge checks that this name is registered.
    Object bridge = shadowOf(webView).getJavascriptInterface("TravelBuddyNative");
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      // Overloads are told apart only by parameter count, and the first declared match wins; boxed
      // arguments such as Boolean or Float are unboxed by invoke.
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        try {
          Object result = m.invoke(bridge, args);
          // The bridge runs here on the test thread, not on the main thread; idling runs whatever
          // the method posted to the main looper before the result comes back, so assertions see
          // its effects.
          idle();
          return result;
        } catch (ReflectiveOperationException e) {
          // An exception thrown inside the bridge method arrives wrapped in
          // InvocationTargetException, which is a ReflectiveOperationException, so it fails the
          // test here.
          throw new AssertionError(e);
        }
      }
    }
    // A misspelled name or a wrong argument count ends the test with this message.
    throw new AssertionError("no bridge method " + name);
  }

  /**
   * Runs only tasks that are already due on the paused main looper; tasks posted with a delay need
   * idleFor to move the clock.
   */
  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  // Idles the main looper until the app's own threads have led to the condition.
  private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    // Checks first and sleeps 50 ms after each miss, for at most 100 rounds, so a condition that
    // never holds gives up after about five seconds; the sleep gives background threads real time,
    // and idle delivers what they posted.
    for (int i = 0; i < 100; i++, Thread.sleep(50)) {
      idle();
      if (condition.getAsBoolean()) return true;
    }
    // Tests using assertFalse on this therefore wait the full five seconds to show that nothing
    // happened.
    return false;
  }

  // The TravelBuddy server stand-in, reached for app.reisehelfer.example through a JVM-wide URL handler.
  private Path startServer() throws IOException {
    // Each call gets its own temporary folder; the update tests write apk-latest.json into its
    // downloads folder for the server to serve.
    Path folder = Files.createTempDirectory("travelbuddy");
    Files.createDirectories(folder.resolve("downloads"));
    server = new TravelBuddyServer(folder, 0);
    // The port goes into a system property because the handler factory below is installed once per
    // JVM and must reach whichever server the current test started.
    System.setProperty("travelbuddy.server.port", String.valueOf(server.port()));
    // URL.setURLStreamHandlerFactory throws an Error when called a second time in the same JVM, so
    // this property records that the factory is already in place.
    if (System.getProperty("travelbuddy.server.routed") == null) {
      System.setProperty("travelbuddy.server.routed", "true");
      // Returning null for every protocol but https leaves http and the rest on the JVM's default
      // handlers, which the direct localhost connections in the tests use.
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          // Each https connection is rebuilt as plain http to localhost on the port read at that
          // moment, keeping only the path and query from getFile, so the host name is dropped; a
          // request for downloads/apk-latest.json under the app's address reaches that same path
          // on the local server.
          return new URL("http", "localhost", Integer.getInteger("travelbuddy.server.port"), url.getFile()).openConnection();
        }
      });
    }
    return folder;
  }

  /**
   * Tests that never called startServer leave server null, so nothing is stopped.
   */
  @After public void stopServer() { if (server != null) server.stop(); }

  @Test public void startShowsTheWebAppWithTheBridge() {
    start(null);
    ShadowWebView shadow = shadowOf(webView);
    assertEquals(APP_URL, shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    // Only the suffix is checked; the update tests depend on the version in it being treated as
    // current.
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" TravelBuddyAndroid/1.5.72"));
    assertNotNull(shadow.getJavascriptInterface("TravelBuddyNative"));
    // The window flags must include fullscreen; other flags may be set as well.
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("at.zalvirio.travelbuddy", activity.getPackageName());
  }

  @Test public void newerVersionOnTheServerIsOfferedAndDownloaded() throws Exception {
    Path folder = startServer();
    // versionCode 173 is one above 172, which askedUpdateCheckSaysTheAppIsCurrent shows is treated
    // as current, so this file must lead to an offer.
    Files.writeString(folder.resolve("downloads/apk-latest.json"),
        "{\"versionCode\":173,\"versionName\":\"1.5.73\",\"url\":\"" + APP_URL + "downloads/travelbuddy-1.5.73.apk\"}");
    start(null);
    // Moves the main looper's clock six seconds ahead so that work posted with a delay is due,
    // then waits for the answer from the background.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("TravelBuddy 1.5.73", shadowOf(dialog).getTitle().toString());
    // Pressing the positive button must queue exactly one download, with the URL taken from the
    // JSON.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals(APP_URL + "downloads/travelbuddy-1.5.73.apk",
        shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    // Clears the recorded dialog so the next wait can tell a new dialog from the old one.
    ShadowAlertDialog.reset();
    // Pausing and resuming lets the resume path run again; with this version already offered, no
    // second dialog appears within the wait.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertFalse(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null)); // asked once is enough unasked
    // A check asked for through the bridge shows the offer again.
    bridge("sucheApkAktualisierung");
    assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    controller.destroy();
    // After destroy, no broadcast receiver may stay registered with the application.
    assertTrue(shadowOf(getApplication()).getRegisteredReceivers().isEmpty());
  }

  @Test public void askedUpdateCheckSaysTheAppIsCurrent() throws Exception {
    Path folder = startServer();
    // The same versionCode as the one treated as current, so there is no offer but a message
    // dialog.
    Files.writeString(folder.resolve("downloads/apk-latest.json"),
        "{\"versionCode\":172,\"versionName\":\"1.5.72\",\"url\":\"" + APP_URL + "downloads/travelbuddy.apk\"}");
    start(null);
    // No clock advance is used here before waiting; the bridge call alone starts the check.
    bridge("sucheApkAktualisierung");
    assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    assertEquals("TravelBuddy 1.5.72 ist die neueste Fassung.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void browserSignInTicketBecomesTheSessionOnce() throws Exception {
    startServer();
    // Asks the server directly over http, bypassing the https routing, for the native sign-in
    // redirect.
    HttpURLConnection login = (HttpURLConnection) new URL("http", "localhost", server.port(), "/?native_login=1").openConnection();
    // Redirects are not followed so the Location header stays readable; getHeaderField sends the
    // request.
    login.setInstanceFollowRedirects(false);
    Uri link = Uri.parse(login.getHeaderField("Location"));
    // The redirect carries a link with host auth, which the activity receives as a VIEW intent.
    assertEquals("auth", link.getHost());
    start(new Intent(Intent.ACTION_VIEW, link));
    // The ticket is exchanged on another thread, so the test polls for the cookie.
    assertTrue(idleUntil(() -> CookieManager.getInstance().getCookie(APP_URL) != null));
    // The whole cookie string must be a single tb_session value of 43 word or hyphen characters,
    // so no other cookie is set for the app's address.
    assertTrue(CookieManager.getInstance().getCookie(APP_URL).matches("tb_session=[\\w-]{43}"));
    // After sign-in the history is cleared and the app's address is loaded again.
    assertTrue(shadowOf(webView).wasClearHistoryCalled());
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

    // Cookies are removed so that a second successful exchange would show up.
    CookieManager.getInstance().removeAllCookies(null);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, link));
    // The second exchange has half a second of real time on its thread before idle delivers any
    // result; the cookie stays absent, so a ticket is taken only once.
    Thread.sleep(500);
    idle();
    assertNull(CookieManager.getInstance().getCookie(APP_URL));
  }

  // A file that another app offers as a content URI with its display name.
  private Uri gpxFile(String name, String text) {
    // The display name's hash keeps the URIs of different files apart; two names with the same
    // hash would share one URI.
    Uri uri = Uri.parse("content://files.example/document/" + name.hashCode());
    // registerInputStream makes openInputStream on this URI return these UTF-8 bytes.
    shadowOf(getApplication().getContentResolver()).registerInputStream(uri,
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    // moveToFirst always succeeds and getString returns the name for any column, while only
    // DISPLAY_NAME maps to index 0 and every other column is -1, so only a display-name query
    // finds a value.
    shadowOf(getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
      @Override public String getString(int column) { return name; }
    });
    return uri;
  }

  @Test public void gpxFilesAreHandedOnceAtStartAndWhileRunning() throws Exception {
    start(new Intent(Intent.ACTION_VIEW).setDataAndType(gpxFile("Alpen.gpx", "<gpx>1</gpx>"), "application/gpx+xml"));
    // The activity signals the web app with a bare DOM event; the file itself is fetched with
    // holeGpxImport.
    assertTrue(idleUntil(() -> "window.dispatchEvent(new Event('travelbuddy-gpx'))".equals(shadowOf(webView).getLastEvaluatedJavascript())));
    // The answer is JSON with text and name, and org.json writes the "</" of the content as "<\/".
    assertEquals("{\"text\":\"<gpx>1<\\/gpx>\",\"name\":\"Alpen.gpx\"}", bridge("holeGpxImport"));
    // A second call returns null, so each import is handed over once.
    assertNull(bridge("holeGpxImport"));

    // While running, a SEND intent with the file in EXTRA_STREAM is handled like the VIEW intent
    // at start.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
        .putExtra(Intent.EXTRA_STREAM, gpxFile("Donau.gpx", "<gpx>2</gpx>")));
    // The bridge is polled because the file is read off the main thread.
    assertTrue(idleUntil(() -> "{\"text\":\"<gpx>2<\\/gpx>\",\"name\":\"Donau.gpx\"}".equals(bridge("holeGpxImport"))));
  }

  /**
   * Pops the next started activity's intent, or null when none is left; each call consumes one.
   */
  private Intent started() { return shadowOf(activity).getNextStartedActivity(); }

  // A WebView request as the WebView hands it to its clients.
  private static WebResourceRequest request(String url, boolean mainFrame) {
    // getUrl returns the parsed URL and every other method, isForMainFrame among them, answers
    // with mainFrame, so only boolean getters may be called on it.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  @Test public void ownDomainStaysAndOtherLinksAndPopUpsOpenOutside() {
    start(null);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // A subdomain of the app's domain stays in the WebView, so no override.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("https://karten.reisehelfer.example/wien", true)));
    // A host that merely ends with the same text, without the dot, counts as foreign and is opened
    // outside with a VIEW intent.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("https://fake-reisehelfer.example/", true)));
    assertEquals("https://fake-reisehelfer.example/", started().getDataString());

    // The message targets the main looper and carries a WebViewTransport, as WebView hands it over
    // when a page opens a window.
    Message message = Message.obtain(new Handler(Looper.getMainLooper()));
    message.obj = webView.new WebViewTransport();
    // onCreateWindow accepts by returning true and puts a new WebView into the transport.
    assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
    WebView popUp = ((WebView.WebViewTransport) message.obj).getWebView();
    // The pop-up's own client sends its link to another app.
    assertTrue(shadowOf(popUp).getWebViewClient().shouldOverrideUrlLoading(popUp, request("https://www.wien.example/", true)));
    assertEquals(Intent.ACTION_VIEW, started().getAction());

    // checkActivities(true) makes startActivity throw when no activity resolves the intent; the
    // activity answers with this toast.
    shadowOf(getApplication()).checkActivities(true);
    client.shouldOverrideUrlLoading(webView, request("https://www.wien.example/", true));
    assertEquals("Dafür ist keine App auf dem Gerät zuständig.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void firstLoadErrorReloadsOnceFromTheCache() {
    start(null);
    WebViewClient client = shadowOf(webView).getWebViewClient();
    // Loading about:blank first makes a reload show as a change of the last loaded URL.
    webView.loadUrl("about:blank");
    // The first main-frame error for the app's address reloads it, now preferring the cache; the
    // error argument is null here.
    client.onReceivedError(webView, request(APP_URL, true), null);
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
    assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    webView.loadUrl("about:blank");
    // A second error before any page finished does not reload again: only one cache retry.
    client.onReceivedError(webView, request(APP_URL, true), null);
    assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());

    // A finished page while no network has the internet capability keeps the cache mode.
    client.onPageFinished(webView, APP_URL);
    assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Once the active network reports internet, the next finished page switches to loading without
    // the cache, and a later error reloads the address again.
    shadowOf(net).setNetworkCapabilities(net.getActiveNetwork(),
        shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
    client.onPageFinished(webView, APP_URL);
    assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
    client.onReceivedError(webView, request(APP_URL, true), null);
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
  }

  @Test public void fileChooserHandsThePickedFileOrNull() {
    start(null);
    // The system WebView's part that reads the picker's answer: its data, when the user picked one.
    WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
        WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.Statics.class},
        (proxy, method, args) -> (int) args[0] == Activity.RESULT_OK ? new Uri[] {((Intent) args[1]).getData()} : null);
    // FileChooserParams.parseResult is answered by the WebView provider's statics, so a proxy
    // provider is put into WebViewFactory whose statics return the picked URI for RESULT_OK and
    // null otherwise; every other provider method returns null.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
        WebViewFactoryProvider.class.getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
        (proxy, method, args) -> method.getName().equals("getStatics") ? statics : null));
    List<Uri[]> handed = new ArrayList<>();
    // Returning true means the activity keeps the callback until the picker answers; the params
    // argument is null here.
    assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, handed::add, null));
    Intent picker = started();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    Uri file = Uri.parse("content://files.example/document/7");
    // receiveResult delivers the answer to onActivityResult with the request code the picker was
    // started with.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    assertArrayEquals(new Uri[] {file}, handed.get(0));

    shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, handed::add, null);
    shadowOf(activity).receiveResult(started(), Activity.RESULT_CANCELED, null);
    // A canceled pick reaches the callback as null.
    assertNull(handed.get(1));
    // Resets the static field so later tests in this JVM do not get the proxy provider.
    ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
  }

  @Test public void locationIsAnsweredWithTheUsersChoice() {
    start(null);
    List<Boolean> answers = new ArrayList<>();
    GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
    shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP_URL, callback);
    // Without the permission the prompt is held, not answered.
    assertTrue(answers.isEmpty());
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // The test delivers the permission result itself, with request code 41 and a grant; the held
    // callback is then answered with true.
    activity.onRequestPermissionsResult(41, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
    // With the permission granted, a second prompt is answered at once.
    shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(APP_URL, callback);
    assertEquals(List.of(true, true), answers);
  }

  @Test public void webDownloadGoesToDownloadsAsApkWithTheUserAgent() {
    start(null);
    shadowOf(webView).getDownloadListener().onDownloadStart(
        APP_URL + "downloads/TravelBuddy-1.5.73.bin", "Reise/1", "attachment", "application/octet-stream", 10);
    DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
    // The destination in the public Download folder keeps the name but ends in .apk instead of
    // .bin.
    assertTrue(request.getDestination().toString().endsWith("/Download/TravelBuddy-1.5.73.apk"));
    // The request carries the page's user agent as a header.
    assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Reise/1")));
    assertEquals("Download gestartet – danach in Downloads öffnen.", ShadowToast.getTextOfLatestToast());
  }

  // Installs an app, with activities that the launcher lists.
  private static int installApp(String pkg, String... launcherActivities) {
    ShadowPackageManager packages = shadowOf(getApplication().getPackageManager());
    PackageInfo info = new PackageInfo();
    info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = pkg;
    // The remainder lies between -9999 and 9999, so Math.abs cannot overflow and the uid falls
    // between 10000 and 19999; two packages may get the same uid.
    info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 10000);
    // installPackage makes the package known to PackageManager queries.
    packages.installPackage(info);
    for (String name : launcherActivities) {
      // Each listed activity gets a MAIN and LAUNCHER filter, so queries for launchable activities
      // find it.
      IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
      launcher.addCategory(Intent.CATEGORY_LAUNCHER);
      packages.addActivityIfNotPresent(new ComponentName(pkg, name));
      packages.addIntentFilterForActivity(new ComponentName(pkg, name), launcher);
    }
    // The uid is returned so tests can set app-op modes for this package.
    return info.applicationInfo.uid;
  }

  private static AppOpsManager appOps() {
    // Tests set op modes through this shadowed service, and the activity reads them from it.
    return (AppOpsManager) getApplication().getSystemService(Context.APP_OPS_SERVICE);
  }

  @Test public void wifiSettingOpensTheConnectivityPanelAndComesBack() {
    ((WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    start(null);
    // With Wi-Fi off and the setting never switched on, it reports false and starts nothing.
    assertEquals(false, bridge("isWifiAutoEnableEnabled"));
    assertNull(started());
    // Switching it on while Wi-Fi is off opens the internet connectivity panel.
    bridge("setWifiAutoEnableEnabled", true);
    assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started().getAction());
    ConnectivityManager net = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // A validated capability is handed to each registered callback, as if a working connection had
    // come up.
    NetworkCapabilities works = shadowOf(ShadowNetworkCapabilities.newInstance()).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    for (ConnectivityManager.NetworkCallback callback : shadowOf(net).getNetworkCallbacks()) {
      callback.onCapabilitiesChanged(net.getActiveNetwork(), works);
    }
    idle();
    Intent back = started();
    // The activity then brings itself back with REORDER_TO_FRONT and unregisters its callback.
    assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
    assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    assertTrue(shadowOf(net).getNetworkCallbacks().isEmpty());

    // A new activity reads the setting as still on, so it is stored beyond one activity instance,
    // and since Wi-Fi is still off the panel opens again at start.
    start(null);
    assertEquals(true, bridge("isWifiAutoEnableEnabled"));
    assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, started().getAction());
  }

  @Test public void googleSignInPostsTheIdTokenOrToastsTheReason() {
    start(null);
    bridge("startGoogleLogin");
    // With no Google account in AccountManager, the toast carries the reason.
    assertEquals("Google-Anmeldung in der App fehlgeschlagen: No Google account on this device", ShadowToast.getTextOfLatestToast());
    AccountManager accounts = AccountManager.get(activity);
    Account account = new Account("reisende@example.com", "com.google");
    // An account of type com.google with an id_token auth token lets the sign-in succeed.
    accounts.addAccountExplicitly(account, null, null);
    accounts.setAuthToken(account, "id_token", "eyJ.reise.token");
    bridge("startGoogleLogin");
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    // The token is posted by a fetch the activity evaluates inside the page.
    assertTrue(js.startsWith("fetch('/api/auth/google'") && js.contains("credential:\"eyJ.reise.token\""));
    // A failure reported back by the web app shows the reason it gave.
    bridge("finishGoogleLogin", false, "Server-Antwort 401");
    assertEquals("Google-Anmeldung in der App fehlgeschlagen: Server-Antwort 401", ShadowToast.getTextOfLatestToast());
    // about:blank makes the reload after a successful sign-in visible.
    webView.loadUrl("about:blank");
    bridge("finishGoogleLogin", true, null);
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());
  }

  @Test public void narrationTakesAndGivesBackTransientAudioFocus() {
    start(null);
    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    bridge("setNarrationAudioFocus", true);
    AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
    // Narration asks for transient focus only.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, request.getFocusGain());
    bridge("setNarrationAudioFocus", false);
    // Letting go abandons the very same request object that was granted.
    assertEquals(request, shadowOf(audio).getLastAbandonedAudioFocusRequest());
  }

  @Test public void screenIsKeptAwakeOverTheLockScreenAndLetGo() {
    start(null);
    bridge("setScreenAwake", true);
    // Keeping awake holds a wake lock, keeps the screen on and shows over the lock screen;
    // switching it off undoes all three.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    assertTrue(shadowOf(activity).getShowWhenLocked());
    bridge("setScreenAwake", false);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertFalse(shadowOf(activity).getShowWhenLocked());
    // wakeNow takes a wake lock even right after keeping awake was switched off.
    bridge("wakeNow");
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // Each pair is a wish and the brightness the window must get: 0.01 is raised to 0.08, 0.5 is
    // kept, 3 is capped at 1 and a negative wish gives -1, the window's value for following the
    // system brightness.
    float[][] brightness = {{0.01f, 0.08f}, {0.5f, 0.5f}, {3f, 1f}, {-0.5f, -1f}};
    for (float[] wish : brightness) {
      bridge("setScreenBrightness", wish[0]);
      // A delta of 0 demands the exact value.
      assertEquals(wish[1], activity.getWindow().getAttributes().screenBrightness, 0f);
    }
  }

  @Test public void onlyAndroidSettingsOpenAndUsageAccessIsReported() {
    start(null);
    // An action starting with android.settings. is opened as given.
    assertEquals(true, bridge("androidOeffneEinstellung", "android.settings.WIFI_SETTINGS"));
    assertEquals("android.settings.WIFI_SETTINGS", started().getAction());
    // The prefix alone and actions from other namespaces are refused, and nothing is started for
    // them.
    assertEquals(false, bridge("androidOeffneEinstellung", "android.settings."));
    assertEquals(false, bridge("androidOeffneEinstellung", "com.example.settings.OPEN"));
    assertNull(started());
    // The usage-stats op is set for this app's uid and package; MODE_IGNORED reports false and
    // MODE_ALLOWED true.
    shadowOf(appOps()).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
    assertEquals(false, bridge("androidNutzungsdatenErlaubt"));
    shadowOf(appOps()).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
    assertEquals(true, bridge("androidNutzungsdatenErlaubt"));
    assertEquals(true, bridge("androidOeffneNutzungsdaten"));
    assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started().getAction());
  }

  @Test public void windowInfoReportsModesHomeScreenAndTheNamedAppsPictureInPicture() throws JSONException {
    start(null);
    // All values come as strings, not JSON booleans.
    JSONObject info = new JSONObject((String) bridge("androidFensterInfo"));
    assertEquals("false", info.getString("mehrfenster"));
    // Without a package name the picture-in-picture state is unbekannt.
    assertEquals("unbekannt", info.getString("naviBildInBild"));
    assertEquals("true", info.getString("istStartbildschirm"));
    int uid = installApp("com.navi.example");
    // MODE_ERRORED for that package's picture-in-picture op makes the report false.
    shadowOf(appOps()).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, "com.navi.example", AppOpsManager.MODE_ERRORED);
    shadowOf(activity).setInMultiWindowMode(true);
    info = new JSONObject((String) bridge("androidFensterInfo", "com.navi.example"));
    assertEquals("true", info.getString("mehrfenster"));
    assertEquals("false", info.getString("naviBildInBild"));
  }

  /**
   * Only the most recent script counts; each later evaluation replaces it.
   */
  private String js() { return shadowOf(webView).getLastEvaluatedJavascript(); }

  // Starts the app on a device with a German voice; the speech engine is not ready yet.
  private TextToSpeech startWithGermanSpeech() {
    // German must be reported available before the activity creates its TextToSpeech.
    ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
    start(null);
    // This is the instance the activity created; its onInit has not been called yet.
    return ShadowTextToSpeech.getLastTextToSpeechInstance();
  }

  @Test public void announcementsAreSpokenOnceTheGermanVoiceIsReady() {
    TextToSpeech tts = startWithGermanSpeech();
    // Before the engine reports success, nothing is spoken.
    assertEquals(false, bridge("speakText", "Links abbiegen", 1f));
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();
    assertEquals("bereit", bridge("getSpeechStatus"));
    // Text with only blanks is refused.
    assertEquals(false, bridge("speakText", " ", 1f));
    // A rate of 3 is accepted and the text reaches the engine.
    assertEquals(true, bridge("speakText", "Links abbiegen", 3f));
    assertEquals("Links abbiegen", shadowOf(tts).getLastSpokenText());
    // Progress for the utterance id travelbuddy-tts is passed to the page as an event with
    // speaking true.
    shadowOf(tts).getUtteranceProgressListener().onStart("travelbuddy-tts");
    idle();
    assertTrue(js().contains("'travelbuddy-native-tts',{detail:{speaking:true}}"));
    bridge("stopSpeech");
    assertTrue(shadowOf(tts).isStopped());
  }

  @Test public void voiceWishesPickAGermanVoice() throws JSONException {
    // Maps each German voice name to whether it must be reported as male; Map.of has no fixed
    // order, so the list order varies and the default voice is looked up by name.
    Map<String, Boolean> male = Map.of("de-de-x-deb-local", false, "de-de-x-ded-network", true,
        "de-de-x-ded-local", true, "de-DE-SMTm00", true, "de-DE-SMTf00", false, "Martina", false);
    List<Voice> voices = new ArrayList<>();
    for (String name : male.keySet()) {
      // A voice needs the network when its name contains network or starts with de-DE-SMT.
      voices.add(new Voice(name, Locale.GERMANY, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL,
          name.contains("network") || name.startsWith("de-DE-SMT"), Set.of()));
      ShadowTextToSpeech.addVoice(voices.get(voices.size() - 1));
    }
    // The US English voice must not appear in any list.
    ShadowTextToSpeech.addVoice(new Voice("en-us-x-iom-local", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
    Voice standard = voices.stream().filter(v -> v.getName().equals("de-de-x-deb-local")).findFirst().get();
    TextToSpeech tts = startWithGermanSpeech();
    // The voice in use before init is the one the activity goes back to in the end.
    tts.setVoice(standard);
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    idle();

    JSONArray names = new JSONArray((String) bridge("getVoiceNames"));
    // All six German voices are listed.
    assertEquals(male.size(), names.length());
    assertFalse(names.toString().contains("en-us"));
    JSONArray info = new JSONObject((String) bridge("getVoiceInfo")).getJSONArray("stimmen");
    for (int i = 0; i < info.length(); i++) {
      // Each reported maennlich flag must match the map; the voice name is the failure message.
      assertEquals(info.getJSONObject(i).getString("name"), male.get(info.getJSONObject(i).getString("name")),
          info.getJSONObject(i).getBoolean("maennlich"));
    }
    bridge("setVoiceGender", "male");
    // Of the three voices marked male, only de-de-x-ded-local does not need the network, and it is
    // the one chosen.
    assertEquals("de-de-x-ded-local", tts.getVoice().getName());
    // An explicit name takes effect even though that voice is not male.
    bridge("setVoiceName", "de-DE-SMTf00");
    assertEquals("de-DE-SMTf00", tts.getVoice().getName());
    // An empty name clears the choice, and asking for female then returns to the voice in use
    // before init.
    bridge("setVoiceName", "");
    bridge("setVoiceGender", "female");
    assertEquals(standard, tts.getVoice());
  }

  @Test public void spotifyRemoteConnectsAndCommandsReachThePlayer() {
    start(null);
    // Without the Spotify package nothing opens, and connecting reports that the app is missing.
    assertEquals(false, bridge("spotifyOpenApp"));
    bridge("spotifyConnect", "reise-client");
    assertTrue(js().contains("{connected:false,error:\"Spotify app is not installed\"}"));
    // Installing the package with a launcher activity makes it openable.
    installApp("com.spotify.music", "com.spotify.music.MainActivity");
    assertEquals(true, bridge("spotifyOpenApp"));
    assertEquals("com.spotify.music", started().getComponent().getPackageName());
    // A blank client ID is refused with its own error.
    bridge("spotifyConnect", " ");
    assertTrue(js().contains("error:\"Spotify-Client-ID fehlt\""));
    // Commands before a connection return false.
    assertEquals(false, bridge("spotifyCommand", "pause", null, null));
    bridge("spotifyConnect", "reise-client");
    assertTrue(js().contains("{connected:true}"));

    // The player records commands in public fields on one shared instance, so skip counts are read
    // first as baselines.
    PlayerApi player = PlayerApi.SPOTIFY_PLAYER;
    int next = player.nextSkips;
    int previous = player.previousSkips;
    // Each row holds the command, a URI and a value; missing columns are passed as null.
    String[][] commands = {{"play", "spotify:track:7"}, {"shuffle", null, "true"}, {"repeat", null, "2"}, {"next"}, {"previous"}, {"pause"}};
    for (String[] command : commands) {
      bridge("spotifyCommand", command[0], command.length > 1 ? command[1] : null, command.length > 2 ? command[2] : null);
    }
    idle();
    assertEquals("spotify:track:7", player.trackUri);
    // The final pause leaves the player stopped, while shuffle and repeat keep their values.
    assertFalse(player.playing);
    assertTrue(player.shuffle);
    assertEquals(2, player.repeat);
    assertEquals(next + 1, player.nextSkips);
    assertEquals(previous + 1, player.previousSkips);
    // resume plays again, while the unknown rewind is reported to the page as an error.
    bridge("spotifyCommand", "resume", null, null);
    bridge("spotifyCommand", "rewind", null, null);
    assertTrue(player.playing);
    assertTrue(js().contains("error:\"Unbekannter Spotify-Befehl\""));
    bridge("spotifyDisconnect");
    assertEquals(false, bridge("spotifyConnected"));
    assertTrue(js().contains("{connected:false}"));
  }

  @Test public void appListHasOneRowPerPackageWithTheNewestUse() throws JSONException {
    // org.karten has two launcher activities but must show up as one row.
    installApp("org.karten", "org.karten.Start", "org.karten.Suche");
    installApp("org.wetter", "org.wetter.Start");
    // The usage-stats op is allowed for this app, so the activity may read usage.
    shadowOf(appOps()).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), "at.zalvirio.travelbuddy", AppOpsManager.MODE_ALLOWED);
    long now = System.currentTimeMillis();
    UsageStatsManager usage = (UsageStatsManager) getApplication().getSystemService(Context.USAGE_STATS_SERVICE);
    // Three entries for org.karten were last used 9000, 1000 and 5000 ms ago; the newest, 1000 ms
    // ago, must be reported.
    for (long used : new long[] {now - 9000, now - 1000, now - 5000}) {
      shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
          .setPackageName("org.karten").setFirstTimeStamp(now - 10000).setLastTimeStamp(now - 500).setLastTimeUsed(used).build());
    }
    start(null);
    JSONArray apps = new JSONArray((String) bridge("androidApps"));
    Map<String, Long> lastUse = new HashMap<>();
    for (int i = 0; i < apps.length(); i++) lastUse.put(apps.getJSONObject(i).getString("paket"), apps.getJSONObject(i).getLong("zuletzt"));
    // org.wetter has no usage entries and is reported with 0.
    assertEquals(Map.of("org.karten", now - 1000, "org.wetter", 0L), lastUse);
    assertEquals(2, apps.length());

    assertEquals(true, bridge("androidStarteApp", "org.wetter"));
    assertEquals("org.wetter", started().getComponent().getPackageName());
    // Unknown and empty package names start nothing and return false.
    assertEquals(false, bridge("androidStarteApp", "org.unbekannt"));
    assertEquals(false, bridge("androidStarteApp", ""));
  }

  private static void addRecognizer() {
    // Registers a service answering the recognition interface, so PackageManager queries for a
    // recognizer find one.
    ComponentName service = new ComponentName("org.sprache", "org.sprache.Erkenner");
    shadowOf(getApplication().getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(getApplication().getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * Gives the recognizer made by this call of hoereZu; when the call made none, this is an older
   * one or null.
   */
  private SpeechRecognizer listen() {
    bridge("hoereZu");
    return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
  }

  @Test public void voiceQuestionAsksForTheMicrophoneAndReportsTheSentence() throws JSONException {
    start(null);
    bridge("hoereZu");
    // The first request asks for the microphone and tells the page by an event.
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertTrue(js().contains("fehler:\"Mikrofon-Berechtigung wird erfragt\""));
    shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // With the permission but no recognizer service on the device, the page gets an error.
    bridge("hoereZu");
    assertTrue(js().contains("fehler:\"Dieses Gerät hat keine Spracherkennung\""));
    addRecognizer();
    SpeechRecognizer recognizer = listen();
    Intent asked = shadowOf(recognizer).getLastRecognizerIntent();
    // Recognition asks for de-AT and prefers working offline.
    assertEquals("de-AT", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("Wo ist Wien", "wo ist wien")));
    shadowOf(recognizer).triggerOnResults(results);
    idle();
    // Every variant is reported, and the first becomes the sentence.
    assertTrue(js().contains("varianten:[\"Wo ist Wien\",\"wo ist wien\"]") && js().contains("satz:\"Wo ist Wien\""));
    JSONObject services = new JSONObject((String) bridge("spracheVerfuegbar"));
    // The found service is listed by package name.
    assertEquals("org.sprache", services.getJSONArray("dienste").getJSONObject(0).getString("paket"));
  }

  @Test public void speechRetriesBusyOnceThenTriesTheOtherModeThenTheSystemDialog() {
    shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    addRecognizer();
    start(null);
    SpeechRecognizer first = listen();
    // A busy error leads, within 300 ms, to a new recognizer in place of the destroyed one, still
    // preferring offline.
    shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    SpeechRecognizer again = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    assertTrue(shadowOf(first).isDestroyed() && first != again);
    assertTrue(shadowOf(again).getLastRecognizerIntent().getBooleanExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false));
    // A second busy error retries at once on the same recognizer without the offline preference.
    shadowOf(again).triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
    assertFalse(shadowOf(again).getLastRecognizerIntent().hasExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE));
    // A network error after both modes falls back to the system's speech dialog.
    shadowOf(again).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    Intent dialog = started();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, dialog.getAction());
    // The dialog's first result reaches the page like a recognizer result.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK,
        new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Wie weit noch"))));
    idle();
    assertTrue(js().contains("satz:\"Wie weit noch\""));

    // No match ends with an error carrying the code 7, the value of ERROR_NO_MATCH, and opens no
    // dialog.
    shadowOf(listen()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    idle();
    assertTrue(js().contains("fehler:\"Nichts verstanden (Nr. 7)\""));
    assertNull(started());
  }

  @Test public void returnChecksTheWebAppVersionOnceAFreshGpxImportIsTaken() throws Exception {
    start(new Intent(Intent.ACTION_VIEW).setDataAndType(gpxFile("Tour.gpx", "<gpx/>"), "application/gpx+xml"));
    // The page is told about the import first.
    assertTrue(idleUntil(() -> js() != null && js().contains("travelbuddy-gpx")));
    // A resume while the import has not been taken evaluates nothing newer than the import event.
    controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(js().contains("travelbuddy-gpx"));
    // Once the page reports the import as taken, the web app's version is checked within two
    // seconds.
    bridge("meldeGpxUebernommen");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(js().contains("fetch('/js/version.js?check='"));
  }

  @Test public void closeReleasesSpeechRecognizerAudioFocusAndWifiWatch() {
    ((WifiManager) getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
    shadowOf(getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    addRecognizer();
    start(null);
    // Each of these is taken first, so that destroy has something to release.
    bridge("setWifiAutoEnableEnabled", true);
    SpeechRecognizer recognizer = listen();
    bridge("setNarrationAudioFocus", true);
    controller.destroy();
    // Destroy shuts down the speech engine, destroys the recognizer, abandons audio focus and
    // removes the network callback.
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    assertTrue(shadowOf(recognizer).isDestroyed());
    assertNotNull(shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusRequest());
    assertTrue(shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().isEmpty());
  }

  @Test public void backGoesBackInTheWebViewAndOnlyTheHomeScreenStays() {
    start(null);
    shadowOf(webView).setCanGoBack(true);
    // With history in the WebView, back goes back there.
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    shadowOf(webView).setCanGoBack(false);
    // With no history and no other home activity, back keeps the activity open.
    activity.onBackPressed();
    assertFalse(activity.isFinishing());
    ResolveInfo otherHome = new ResolveInfo();
    otherHome.activityInfo = shadowOf(getApplication().getPackageManager()).addActivityIfNotPresent(new ComponentName("org.startseite", "org.startseite.Home"));
    // Once another activity answers the home intent, back finishes this activity.
    shadowOf(getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), otherHome);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
