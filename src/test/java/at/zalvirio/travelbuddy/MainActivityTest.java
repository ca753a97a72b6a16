package at.zalvirio.travelbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

import at.zalvirio.travelbuddy.server.TravelBuddyServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String APP_URL = "https://app.reisehelfer.example/";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private TravelBuddyServer server;

  private void start(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  // Calls the bridge by name, as the web app does.
  private Object bridge(String name, Object... args) {
    Object bridge = shadowOf(webView).getJavascriptInterface("TravelBuddyNative");
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        try { return m.invoke(bridge, args); } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
      }
    }
    throw new AssertionError("no bridge method " + name);
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  // Idles the main looper until the app's own threads have led to the condition.
  private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100; i++, Thread.sleep(50)) {
      idle();
      if (condition.getAsBoolean()) return true;
    }
    return false;
  }

  // The TravelBuddy server stand-in, reached for app.reisehelfer.example through a JVM-wide URL handler.
  private Path startServer() throws IOException {
    Path folder = Files.createTempDirectory("travelbuddy");
    Files.createDirectories(folder.resolve("downloads"));
    server = new TravelBuddyServer(folder, 0);
    System.setProperty("travelbuddy.server.port", String.valueOf(server.port()));
    if (System.getProperty("travelbuddy.server.routed") == null) {
      System.setProperty("travelbuddy.server.routed", "true");
      URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
        @Override protected URLConnection openConnection(URL url) throws IOException {
          return new URL("http", "localhost", Integer.getInteger("travelbuddy.server.port"), url.getFile()).openConnection();
        }
      });
    }
    return folder;
  }

  @After public void stopServer() { if (server != null) server.stop(); }

  @Test public void startShowsTheWebAppWithTheBridge() {
    start(null);
    ShadowWebView shadow = shadowOf(webView);
    assertEquals(APP_URL, shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" TravelBuddyAndroid/1.5.72"));
    assertNotNull(shadow.getJavascriptInterface("TravelBuddyNative"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("at.zalvirio.travelbuddy", activity.getPackageName());
  }

  @Test public void newerVersionOnTheServerIsOfferedAndDownloaded() throws Exception {
    Path folder = startServer();
    Files.writeString(folder.resolve("downloads/apk-latest.json"),
        "{\"versionCode\":173,\"versionName\":\"1.5.73\",\"url\":\"" + APP_URL + "downloads/travelbuddy-1.5.73.apk\"}");
    start(null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
    assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("TravelBuddy 1.5.73", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals(APP_URL + "downloads/travelbuddy-1.5.73.apk",
        shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
  }

  @Test public void askedUpdateCheckSaysTheAppIsCurrent() throws Exception {
    Path folder = startServer();
    Files.writeString(folder.resolve("downloads/apk-latest.json"),
        "{\"versionCode\":172,\"versionName\":\"1.5.72\",\"url\":\"" + APP_URL + "downloads/travelbuddy.apk\"}");
    start(null);
    bridge("sucheApkAktualisierung");
    assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
    assertEquals("TravelBuddy 1.5.72 ist die neueste Fassung.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void browserSignInTicketBecomesTheSessionOnce() throws Exception {
    startServer();
    HttpURLConnection login = (HttpURLConnection) new URL("http", "localhost", server.port(), "/?native_login=1").openConnection();
    login.setInstanceFollowRedirects(false);
    Uri link = Uri.parse(login.getHeaderField("Location"));
    assertEquals("auth", link.getHost());
    start(new Intent(Intent.ACTION_VIEW, link));
    assertTrue(idleUntil(() -> CookieManager.getInstance().getCookie(APP_URL) != null));
    assertTrue(CookieManager.getInstance().getCookie(APP_URL).matches("tb_session=[\\w-]{43}"));
    assertTrue(shadowOf(webView).wasClearHistoryCalled());
    assertEquals(APP_URL, shadowOf(webView).getLastLoadedUrl());

    CookieManager.getInstance().removeAllCookies(null);
    start(new Intent(Intent.ACTION_VIEW, link));
    Thread.sleep(500);
    idle();
    assertNull(CookieManager.getInstance().getCookie(APP_URL));
  }

  // A file that another app offers as a content URI with its display name.
  private Uri gpxFile(String name, String text) {
    Uri uri = Uri.parse("content://files.example/document/" + name.hashCode());
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
        new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
      @Override public boolean moveToFirst() { return true; }
      @Override public int getColumnIndex(String column) { return OpenableColumns.DISPLAY_NAME.equals(column) ? 0 : -1; }
      @Override public String getString(int column) { return name; }
    });
    return uri;
  }

  @Test public void gpxFilesAreHandedOnceAtStartAndWhileRunning() throws Exception {
    start(new Intent(Intent.ACTION_VIEW).setDataAndType(gpxFile("Alpen.gpx", "<gpx>1</gpx>"), "application/gpx+xml"));
    assertTrue(idleUntil(() -> "window.dispatchEvent(new Event('travelbuddy-gpx'))".equals(shadowOf(webView).getLastEvaluatedJavascript())));
    assertEquals("{\"text\":\"<gpx>1<\\/gpx>\",\"name\":\"Alpen.gpx\"}", bridge("holeGpxImport"));
    assertNull(bridge("holeGpxImport"));

    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("application/gpx+xml")
        .putExtra(Intent.EXTRA_STREAM, gpxFile("Donau.gpx", "<gpx>2</gpx>")));
    assertTrue(idleUntil(() -> "{\"text\":\"<gpx>2<\\/gpx>\",\"name\":\"Donau.gpx\"}".equals(bridge("holeGpxImport"))));
  }
}
