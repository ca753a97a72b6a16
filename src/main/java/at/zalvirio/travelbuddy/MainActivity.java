/*
 * Runs the web app in a full-screen WebView and exposes device features to its JavaScript through
 * a NativeBridge registered as TravelBuddyNative: speech output and recognition, Spotify control,
 * screen wake, launching apps and settings, downloads and Google sign-in. Bridge methods hand work
 * that must run on the UI thread over with runOnUiThread, and slow results return to the page as
 * window CustomEvents sent with evaluateJavascript. onCreate builds the speech engine and WebView,
 * loads the page, then handles login and file intents, which onNewIntent repeats for a running
 * activity. Update checks, ticket exchange and file reading run on background threads, and
 * onDestroy releases callbacks, audio focus, Spotify, speech engines and the download receiver.
 */
package at.zalvirio.travelbuddy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Base address for the page load, the login exchange, the session cookie and the browser
   * sign-in; it ends in a slash because paths such as api/auth/native-exchange and query strings
   * are appended to it directly.
   */
  private static final String APP_URL = "https://app.reisehelfer.example/";
  /**
   * JSON read by pruefeApkAktualisierung; only its fields versionCode, versionName and url are
   * used.
   */
  private static final String APK_INFO_URL = APP_URL + "downloads/apk-latest.json";
  private static final String PREFS = "travelbuddy";
  /**
   * Written by the bridge setter; while never written, the default chosen in
   * isWifiAutoEnableEnabled applies.
   */
  private static final String PREF_WIFI_AUTO_ENABLE = "wifi_auto_enable";
  /**
   * The request codes 41 to 45 must stay distinct, because onActivityResult and
   * onRequestPermissionsResult tell the pending operation apart only by this number.
   */
  private static final int FILE_CHOOSER_REQUEST = 43;
  private static final int LOCATION_REQUEST = 41;

  private static final int DOWNLOAD_WRITE_REQUEST = 42;
  /**
   * Passed as the server client ID of the Sign in with Google option in startNativeGoogleLogin.
   */
  private static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  /**
   * Redirect URI handed to the Spotify ConnectionParams in connectSpotifyRemote.
   */
  private static final String SPOTIFY_REDIRECT = "https://app.reisehelfer.example/spotify/callback";
  /**
   * 30,000 ms: after this time connectSpotifyRemote reports a timeout, unless onConnected or
   * onFailure has already cleared spotifyConnecting.
   */
  private static final long SPOTIFY_VERBINDUNGSFRIST_MS = 30_000;

  /**
   * Version code the user was last offered; silent checks skip a version already offered, and
   * installiereApk resets it to 0 so that an install that could not proceed is offered again.
   */
  private int apkGefragteFassung = 0;
  /**
   * True after one main-frame error caused a reload from cache; it stops a retry loop when the
   * cached load fails as well, and onPageFinished clears it once a network is present.
   */
  private boolean offlineNeuversuch = false;
  private WebView webView;
  /**
   * Pending WebView file chooser callback; it is answered once, with the picked URIs or null, and
   * then cleared.
   */
  private ValueCallback<Uri[]> dateiAuswahl;
  /**
   * URL and user agent of a download waiting for the storage permission;
   * onRequestPermissionsResult takes and clears both.
   */
  private String pendingDownloadUrl;
  private String pendingDownloadUserAgent;
  /**
   * Geolocation prompt waiting for the location permission; only one is kept, so a second prompt
   * before the answer replaces the first.
   */
  private GeolocationPermissions.Callback pendingGeolocation;
  private String pendingOrigin;
  private TextToSpeech nativeTts;
  private SpotifyAppRemote spotifyRemote;
  private AudioManager audioManager;
  private AudioFocusRequest narrationAudioFocusRequest;
  /**
   * Tracks whether the last focus request was granted, so repeated activation requests do nothing.
   */
  private boolean narrationAudioFocusHeld = false;
  /**
   * Focus changes are not acted on; the same listener instance is needed to abandon focus on
   * systems before Android 8.
   */
  private final AudioManager.OnAudioFocusChangeListener narrationFocusChangeListener = focusChange -> {};
  /**
   * Becomes true only after the engine started and German is usable; speakText refuses text until
   * then.
   */
  private boolean nativeTtsReady = false;
  /**
   * Text returned by getSpeechStatus; the init callback, playback errors and rejected speak calls
   * replace it.
   */
  private String nativeTtsStatus = "Android-Stimme wird vorbereitet";
  /**
   * Set while a Spotify connect is in flight; it blocks parallel attempts and tells the timeout
   * whether a callback already came.
   */
  private boolean spotifyConnecting = false;
  /**
   * Set in onPause and consumed in onResume, so the version and update checks run only after a
   * return from the background.
   */
  private boolean wasInBackground = false;
  /**
   * This flag and wifiPanelCallback describe one watch of the Wi-Fi panel; stopWatchingWifiPanel
   * clears them together.
   */
  private boolean wifiPanelOpen = false;
  private ConnectivityManager.NetworkCallback wifiPanelCallback;
  /**
   * -1 matches no real download ID, so the completion receiver ignores every broadcast until
   * ladeApkHerunter stores an ID.
   */
  private long apkDownloadId = -1;
  /**
   * Registered lazily at the first update download and unregistered in onDestroy.
   */
  private BroadcastReceiver apkDownloadFertig;

  // Hält den Bildschirm bei Abbiegeansagen wach, auch über dem Sperrbildschirm.
  private android.os.PowerManager.WakeLock abbiegeWakeLock;

  // Geöffnete oder geteilte Datei: der Text wartet als JSON auf die Web-App.
  private static final long GPX_WARTET_MS = 30_000;
  /**
   * 8 * 1024 * 1024 = 8,388,608 characters; leseText stops reading once the text has reached this
   * length.
   */
  private static final int MAX_GPX_ZEICHEN = 8 * 1024 * 1024;
  /**
   * JSON holding text and name, handed to the page once by holeGpxImport.
   */
  private String gpxImport = null;
  /**
   * elapsedRealtime of the last import, or 0 when none is pending; reloadIfNewVersion waits while
   * it is recent.
   */
  private long gpxImportSeit = 0;

  // Spracherkennung
  private static final int MIKROFON_REQUEST = 44;
  /**
   * Request code for the system speech dialog, matched in onActivityResult.
   */
  private static final int SPRACHE_DIALOG_REQUEST = 45;
  private android.speech.SpeechRecognizer spracheErkenner;
  /**
   * True from startListening until a result or error; starteZuhoeren does nothing while it is set.
   */
  private boolean hoertZu = false;
  /**
   * Marks a run stopped by beendeZuhoeren, so the error that follows is swallowed instead of being
   * reported or escalated.
   */
  private boolean zuhoerenAbgebrochen = false;
  private int sprachStufe = 0;        // 0 bevorzugte Stufe · 1 andere Stufe · 2 Dialog
  private int busyAnlauf = 0;         // 'busy' wird nur einmal ruhig ausgesessen
  /**
   * Whether stage 0 runs offline; stage 1 uses the opposite, and meldeSprachErgebnis derives its
   * offline flag from this value.
   */
  private boolean ersteStufeOffline = true;
  // Pegelmesser – wird mit dem Ergebnis an die Web-App gemeldet
  private float pegelMax = 0f;
  /**
   * Sum and count give the mean level; all three level fields are reset at each start and sent as
   * null while the count is 0.
   */
  private double pegelSumme = 0;
  private int pegelAnzahl = 0;

  /**
   * Classifies a voice name that is expected in lower case with underscores turned into hyphens,
   * as both callers prepare it. Checks run in order: female names and codes first, then the
   * numbered codes, then male names; anything unmatched is not male. A name containing
   * "de-de-x-deb" returns false at the first check, one containing "de-de-x-ded" reaches the last
   * pattern and returns true. The \b word boundaries keep "male" from matching inside "female".
   */
  private static boolean looksMale(String n) {
    // Eindeutig weibliche Namen vorweg
    if (n.matches(".*\\b(female|weiblich|anna|ingrid|katja|petra|helena|vicki|marlene|hedda|de-de-x-dea|de-de-x-deb|de-de-x-nfh)\\b.*"))
      return false;
    // Google-Stimmnummern: smtf/fNN weiblich, smtm/mNN männlich
    if (n.matches(".*smtf\\d*.*") || n.matches(".*\\bf\\d{2}\\b.*")) return false;
    // A smtm number or an m followed by exactly two digits, such as "-m02-", counts as male before
    // the name list is consulted.
    if (n.matches(".*smtm\\d*.*") || n.matches(".*\\bm\\d{2}\\b.*")) return true;
    // Eindeutig männliche Namen; alles andere gilt nicht als männlich
    return n.matches(".*\\b(male|maennlich|conrad|stefan|markus|yannick|jonas|klaus|hans|michael|christoph|bernd|ralf|florian|martin|viktor|de-de-x-dec|de-de-x-ded)\\b.*");
  }

  /**
   * Voice the engine had before any wish was applied; captured once, so switching back from the
   * male wish restores it.
   */
  private android.speech.tts.Voice nativeDefaultVoice;

  /**
   * Scans German voices that looksMale accepts and prefers offline ones: the first match is kept
   * unless it needs a network and a later one does not. With matching voices A (network), B
   * (offline), C (offline) in that order, B is returned. Returns null when no German voice passes.
   */
  private android.speech.tts.Voice maennerstimme() {
    android.speech.tts.Voice beste = null;
    for (android.speech.tts.Voice v : nativeTts.getVoices()) {
      java.util.Locale l = v.getLocale();
      if (l == null || !"de".equalsIgnoreCase(l.getLanguage())) continue;
      String n = v.getName().toLowerCase(java.util.Locale.ROOT).replace('_','-');
      if (!looksMale(n)) continue;
      if (beste == null || (beste.isNetworkConnectionRequired() && !v.isNetworkConnectionRequired())) beste = v;
    }
    return beste;
  }

  private boolean wunschMaennlich = false;
  private String wunschName = "";

  private void wendeStimmwunschAn() {
    // Voices can only be set once the engine is ready; the init callback calls this again, so
    // wishes set earlier still take effect.
    if (nativeTts == null || !nativeTtsReady) return;
    try {
      if (nativeDefaultVoice == null) nativeDefaultVoice = nativeTts.getVoice();
      // An exact name match wins over the gender wish; a name that no voice carries falls through
      // to the gender rule.
      if (!wunschName.isEmpty()) {
        for (android.speech.tts.Voice v : nativeTts.getVoices()) {
          if (wunschName.equals(v.getName())) { nativeTts.setVoice(v); return; }
        }
      }
      // When no male German voice exists, the current voice stays unchanged.
      if (wunschMaennlich) {
        android.speech.tts.Voice beste = maennerstimme();
        if (beste != null) nativeTts.setVoice(beste);
      } else if (nativeDefaultVoice != null) {
        nativeTts.setVoice(nativeDefaultVoice);
      }
    } catch (Throwable ignored) {}
  }

  /**
   * Sets up the window, speech engine and WebView, loads the page and then handles the starting
   * intent. Bridge, clients and listeners are attached before loadUrl, and the intents are handled
   * only after the WebView exists because both intent paths call into it.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(0xff12161c); getWindow().setNavigationBarColor(0xff12161c); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    // Applied again 180 ms after setContentView, 300 ms after each resume and 350 ms after focus
    // returns.
    enterImmersiveMode();
    // May leave the app for a system panel on newer Android; see ensureWifiEnabled.
    ensureWifiEnabled();
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    // Android-Sprachausgabe für die Web-App.
    nativeTts = new TextToSpeech(this, status -> {
      // The init callback can arrive after onCreate returns; until it does, nativeTtsReady stays
      // false.
      if (status != TextToSpeech.SUCCESS) {
        nativeTtsReady = false;
        nativeTtsStatus = "Android-Sprachdienst konnte nicht gestartet werden";
        return;
      }
      // Media usage with speech content, matching the attributes of the narration focus request.
      nativeTts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
      int r = nativeTts.setLanguage(Locale.GERMAN);
      // Only missing data and an unsupported language count as failure; any other result,
      // including a language available without the country variant, counts as ready.
      nativeTtsReady = r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED;
      nativeTtsStatus = nativeTtsReady ? "bereit" : "Deutsche Android-Stimme fehlt – bitte in Android Text-in-Sprache herunterladen";
      // Applies any voice wish the page set before the engine was ready.
      runOnUiThread(this::wendeStimmwunschAn);
    });

    WebView.setWebContentsDebuggingEnabled(true);
    webView = new WebView(this);
    webView.setBackgroundColor(0xff12161c);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setGeolocationEnabled(true);
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    // Online, pages are always fetched fresh; offline, cached copies are used with the network
    // only as a fallback.
    webView.getSettings().setCacheMode(hatNetzverbindung() ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    // With multiple windows enabled, window.open and target=_blank links reach onCreateWindow
    // below instead of replacing the page.
    webView.getSettings().setSupportMultipleWindows(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    // The suffix lets the server and the page recognise the app's WebView.
    webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + " TravelBuddyAndroid/1.5.72");
    // Exposes only the @JavascriptInterface methods of NativeBridge, under this global name.
    webView.addJavascriptInterface(new NativeBridge(), "TravelBuddyNative");
    // Content disposition, type and length are ignored; downloadFile derives name and type from
    // the URL alone.
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> downloadFile(url, userAgent));

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Hosts other than the app's domain and its subdomains open in another app, and so does a
        // URL without a host, such as a mailto link. The leading dot in the suffix test means only
        // true subdomains match, not a host that merely ends in the same letters.
        Uri url = request.getUrl();
        // Only the app's own domain stays inside the WebView; everything else opens externally.
        if (url.getHost() == null || (!url.getHost().equals("app.reisehelfer.example") && !url.getHost().endsWith(".reisehelfer.example"))) { oeffneAussen(url); return true; }
        return false;
      }

      // Only errors of the top-level page count; failing images or scripts do not trigger the
      // retry.
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
        // On the first main-frame error, retry once from the cache.
        if (request.isForMainFrame() && !offlineNeuversuch) {
          offlineNeuversuch = true;
          // Switching to cache-first and loading the start address again shows the cached app
          // once; the flag stops a loop if that also fails.
          view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
          view.loadUrl(APP_URL);
        }
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // While offline, the cache-first mode and the retry flag stay as they are, so further
        // navigation keeps using the cache.
        if (!hatNetzverbindung()) return;
        offlineNeuversuch = false;
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // A throwaway WebView receives the popup: its first navigation is sent to another app and
        // the view is destroyed, so new windows never show inside the app.
        WebView bote = new WebView(MainActivity.this);
        bote.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView leer, WebResourceRequest request) {
            oeffneAussen(request.getUrl());
            bote.destroy();
            return true;
          }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(bote);
        // Handing the new view back through the transport message completes window creation;
        // returning true tells WebView a window was made.
        resultMsg.sendToTarget();
        return true;
      }

      @Override
      public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An older callback still waiting is answered with null first, so each callback gets
        // exactly one answer.
        if (dateiAuswahl != null) dateiAuswahl.onReceiveValue(null);
        dateiAuswahl = callback;
        try {
          Intent waehler = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          waehler.addCategory(Intent.CATEGORY_OPENABLE);
          // Any file type is offered; the accept types in params are not used.
          waehler.setType("*/*");
          startActivityForResult(waehler, FILE_CHOOSER_REQUEST);
          return true;
        } catch (Exception e) {
          // Clearing the field and returning false tells WebView the chooser did not open.
          dateiAuswahl = null;
          Toast.makeText(MainActivity.this, "Keine Dateiauswahl verfügbar", Toast.LENGTH_SHORT).show();
          return false;
        }
      }

      @Override
      public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (hasLocationPermission()) {
          // retain is false, so the grant is not remembered and the page is asked again on its
          // next request.
          callback.invoke(origin, true, false);
        } else {
          // The prompt is answered later in onRequestPermissionsResult with whatever location
          // permission is held by then.
          pendingOrigin = origin;
          pendingGeolocation = callback;
          requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
        }
      }
    });

    setContentView(webView);
    getWindow().getDecorView().postDelayed(this::enterImmersiveMode, 180);
    // Each callback is reported to the page as a travelbuddy-native-tts event; an error also
    // replaces the status text read by getSpeechStatus.
    nativeTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
      @Override public void onStart(String utteranceId) { notifyTtsState(true); }
      @Override public void onDone(String utteranceId) { notifyTtsState(false); }
      @Override public void onStop(String utteranceId, boolean interrupted) { notifyTtsState(false); }
      @Override public void onError(String utteranceId) { nativeTtsStatus = "Android-Stimme konnte den Text nicht wiedergeben"; notifyTtsState(false, nativeTtsStatus); }
    });
    webView.loadUrl(APP_URL);
    handleLoginIntent(getIntent());
    // A GPX file from the launch intent is read in the background and kept in gpxImport until the
    // page collects it, independent of when the page finishes loading.
    handleGpxIntent(getIntent());
    // The first, silent update check runs 6 s after start.
    webView.postDelayed(this::pruefeApkAktualisierung, 6000);
  }

  // ── Netz und Bereitschaft ────────────────────────────────────
  private boolean hatNetzverbindung() {
    // A missing connectivity service counts as online and no active network as offline; otherwise
    // the network must offer internet, without requiring validation.
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return true;
    Network netz = cm.getActiveNetwork();
    if (netz == null) return false;
    NetworkCapabilities caps = cm.getNetworkCapabilities(netz);
    return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
  }
  private boolean isWifiAutoEnableEnabled() {
    SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    // With no stored value, auto-enable is on up to Android 9 and off above, where only the panel
    // path exists.
    return prefs.getBoolean(PREF_WIFI_AUTO_ENABLE, Build.VERSION.SDK_INT <= Build.VERSION_CODES.P);
  }

  private void ensureWifiEnabled() {
    if (!isWifiAutoEnableEnabled()) return;
    Context context = getApplicationContext();
    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    if (wifi == null || wifi.isWifiEnabled()) return;
    // Up to Android 9 the app switches Wi-Fi on directly; a SecurityException is ignored.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
      try { wifi.setWifiEnabled(true); } catch (SecurityException ignored) {}
    } else {
      try {
        // Above Android 9 the internet connectivity panel is shown, and a watch brings the app
        // back once Wi-Fi works.
        startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
        watchWifiPanel();
      } catch (Exception ignored) {}
    }
  }

  private void watchWifiPanel() {
    // Only one watch at a time; a call while one runs is ignored.
    if (wifiPanelCallback != null) return;
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return;
    // Matches Wi-Fi networks that offer internet.
    android.net.NetworkRequest request = new android.net.NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build();
    ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Networks not yet validated, for example behind a sign-in portal, do not count; only a
        // validated network brings the app back.
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return;
        // Network callbacks arrive on a ConnectivityManager thread, so the return is posted to the
        // UI thread.
        runOnUiThread(MainActivity.this::returnFromWifiPanel);
      }
    };
    try {
      // If registration fails, no fields are set and nothing waits for the panel.
      cm.registerNetworkCallback(request, callback);
    } catch (Exception ignored) {
      return;
    }
    wifiPanelCallback = callback;
    wifiPanelOpen = true;
    // After 120,000 ms, two minutes, the watch ends even if Wi-Fi never validated.
    getWindow().getDecorView().postDelayed(this::stopWatchingWifiPanel, 120_000);
  }

  private void returnFromWifiPanel() {
    // The flag makes repeated capability callbacks bring the app forward only once.
    if (!wifiPanelOpen) return;
    wifiPanelOpen = false;
    stopWatchingWifiPanel();
    Intent backToTravelBuddy = new Intent(this, MainActivity.class);
    // REORDER_TO_FRONT with SINGLE_TOP brings the existing activity forward instead of creating a
    // new one; it then receives onNewIntent.
    backToTravelBuddy.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    try { startActivity(backToTravelBuddy); } catch (Exception ignored) {}
  }

  private void stopWatchingWifiPanel() {
    // The fields are cleared before unregistering, so later calls, including the delayed one,
    // return early.
    ConnectivityManager.NetworkCallback callback = wifiPanelCallback;
    wifiPanelCallback = null;
    wifiPanelOpen = false;
    if (callback == null) return;
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm == null) return;
    try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
  }

  // ── Downloads aus der Web-Ansicht ──
  private void downloadFile(@Nullable String url, @Nullable String userAgent) {
    // Null or empty URLs are ignored.
    if (url == null || url.isEmpty()) return;
    // Up to Android 9 writing to the public Downloads folder needs the storage permission; the
    // request is parked and downloadFile runs again from onRequestPermissionsResult if it is
    // granted.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
      pendingDownloadUrl = url;
      pendingDownloadUserAgent = userAgent;
      requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                         DOWNLOAD_WRITE_REQUEST);
      return;
    }
    try {
      String fileName = "TravelBuddy.apk";
      // The file name is the last path segment after stripping query and fragment, URL-decoded,
      // with a trailing .bin renamed to .apk. For ".../files/Tour%20A.bin?x=1" the name is "Tour
      // A.apk"; for a path ending in "/" the default "TravelBuddy.apk" stays.
      String path = url.replaceFirst("[?#].*$", "");
      int slash = path.lastIndexOf('/');
      if (slash >= 0 && slash + 1 < path.length()) {
        fileName = Uri.decode(path.substring(slash + 1));
        fileName = fileName.replaceAll("\\.bin$", ".apk");
      }
      // Only names ending in .apk get the package MIME type and the APK title; other files use
      // their own name as title.
      boolean apk = fileName.endsWith(".apk");
      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
      if (apk) request.setMimeType("application/vnd.android.package-archive");
      request.setTitle(apk ? "TravelBuddy APK wird heruntergeladen" : fileName);
      request.setDescription(fileName);
      request.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
      // Sending the page's user agent makes the download request carry the same agent as the
      // WebView.
      if (userAgent != null && !userAgent.isEmpty()) {
        request.addRequestHeader("User-Agent", userAgent);
      }
      DownloadManager downloads = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      // Thrown only to reach the shared failure toast below.
      if (downloads == null) throw new IllegalStateException("Download-Dienst fehlt");
      downloads.enqueue(request);
      Toast.makeText(this, "Download gestartet – danach in Downloads öffnen.",
                     Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(this, "APK-Download konnte nicht gestartet werden.",
                     Toast.LENGTH_LONG).show();
    }
  }

  // ── Aufwachen: Anfrage ans Betriebssystem ────────────────────
  // Über der Sperre zeigen (setShowWhenLocked/setTurnScreenOn bzw. alte Flags)
  // und das Entsperren anfragen.
  private void zeigeUeberSperre(boolean ueber) {
    // From Android 8.1 the activity methods replace the window flags; both branches switch the
    // feature on or off according to ueber.
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(ueber);
        setTurnScreenOn(ueber);
        if (ueber) {
          KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
          // Asks the system to lift the keyguard; the outcome callback is null, so success or
          // refusal is not observed.
          if (km != null) km.requestDismissKeyguard(this, null);
        }
      } else {
        if (ueber) {
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
          getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
      }
    } catch (Throwable ignored) {}
  }

  private void weckeJetztIntern() {
    // Ist der Bildschirm aus, wird ein noch gehaltenes WakeLock zuerst freigegeben,
    // damit das neue Anfordern ihn wieder einschaltet.
    try {
      // A failure here is ignored and the wake request below still runs.
      android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
      boolean screenOn = pm != null && pm.isInteractive();
      if (!screenOn && abbiegeWakeLock != null && abbiegeWakeLock.isHeld()) abbiegeWakeLock.release();
    } catch (Throwable ignored) {}
    // setScreenAwakeInternal acquires only a lock that is not held, which is why the release above
    // lets ACQUIRE_CAUSES_WAKEUP act again.
    setScreenAwakeInternal(true);
  }

  // ── Bildschirm wach halten (Navigation + Abbiegeansagen) ───────
  // FLAG_KEEP_SCREEN_ON im Vordergrund, dazu ein weckendes WakeLock mit
  // 10-Minuten-Deckel und die Anzeige über dem Sperrbildschirm.
  private void setScreenAwakeInternal(boolean wach) {
    // Turning on creates the lock once, acquires it, keeps the screen on while the app is in front
    // and shows it above the lock screen; turning off undoes all three.
    try {
      if (wach) {
        if (abbiegeWakeLock == null) {
          android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
          if (pm == null) return;
          abbiegeWakeLock = pm.newWakeLock(
              android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP |
              android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
              "travelbuddy:abbiegung");
          // Without reference counting, one release drops the lock however often it was acquired.
          abbiegeWakeLock.setReferenceCounted(false);
        }
        // 10 * 60 * 1000 = 600,000 ms; a held lock is not re-acquired, so repeated calls do not
        // extend that limit.
        if (!abbiegeWakeLock.isHeld()) abbiegeWakeLock.acquire(10 * 60 * 1000L);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        zeigeUeberSperre(true);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        zeigeUeberSperre(false);
        if (abbiegeWakeLock != null && abbiegeWakeLock.isHeld()) abbiegeWakeLock.release();
      }
    } catch (Throwable ignored) {} // Wake-Lock darf niemals die App lahmlegen
  }

  // ── Android-Einstellungen gezielt öffnen ──
  // Nur Aktionen mit diesem Präfix dürfen über die Brücke geöffnet werden.
  private static final String EINSTELLUNG_PRAEFIX = "android.settings.";

  // Gemeinsamer Start fremder Absichten; true = Start versucht.
  private boolean oeffneAbsicht(Intent absicht) {
    // NEW_TASK lets the target start in its own task; true means only that startActivity did not
    // throw.
    try {
      absicht.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
        // Im Mehrfenstermodus neben TravelBuddy öffnen statt es zu ersetzen.
        absicht.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
      }
      startActivity(absicht);
      return true;
    } catch (Throwable ignored) {
      return false;
    }
  }

  // ── Fenster-Diagnose: Mehrfenster, geteilter Bildschirm, Bild-in-Bild, Startbildschirm ──
  @SuppressWarnings("deprecation")
  private String fensterInfo(String naviPaket) {
    // Each probe has its own try, so a failing one leaves only its field at "unbekannt". Every
    // value is one of the strings "true", "false" or "unbekannt", which is why the JSON can be
    // built by concatenation without escaping, e.g.
    // {"mehrfenster":"false","geteiltMoeglich":"true",...}.
    String mehrfenster = "unbekannt";
    String geteiltMoeglich = "unbekannt";
    String bildInBild = "unbekannt";
    String naviBildInBild = "unbekannt";
    String istStartbildschirm = "unbekannt";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) mehrfenster = String.valueOf(isInMultiWindowMode());
    } catch (Throwable ignored) {}
    try {
      // Systemwert: ob das Gerät geteilten Bildschirm überhaupt unterstützt.
      @android.annotation.SuppressLint("DiscouragedApi")
      int id = Resources.getSystem().getIdentifier("config_supportsSplitScreenMultiWindow", "bool", "android");
      // getIdentifier returns 0 when the platform has no such resource, and the field stays
      // unknown.
      if (id != 0) geteiltMoeglich = String.valueOf(Resources.getSystem().getBoolean(id));
    } catch (Throwable ignored) {}
    try {
      // Ist TravelBuddy der eingestellte Startbildschirm?
      Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      // resolveActivity yields the activity that handles HOME by default; the app counts as
      // launcher only when its own package owns it.
      android.content.pm.ResolveInfo standard = getPackageManager().resolveActivity(
              home, PackageManager.MATCH_DEFAULT_ONLY);
      if (standard != null && standard.activityInfo != null)
        istStartbildschirm = String.valueOf(getPackageName().equals(standard.activityInfo.packageName));
    } catch (Throwable ignored) {}
    try {
      bildInBild = String.valueOf(getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE));
    } catch (Throwable ignored) {}
    try {
      // Darf die genannte Navi-App Bild-in-Bild nutzen? Steht in den AppOps.
      if (naviPaket != null && !naviPaket.isEmpty()) {
        android.app.AppOpsManager ops = (android.app.AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // A package that is not installed makes getPackageUid throw, which keeps naviBildInBild
        // unknown.
        int uid = getPackageManager().getPackageUid(naviPaket, 0);
        // From Android 10 unsafeCheckOpNoThrow takes the place of checkOpNoThrow; both return the
        // mode without throwing.
        @SuppressWarnings("deprecation")
        int modus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? ops.unsafeCheckOpNoThrow(android.app.AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, naviPaket)
                : ops.checkOpNoThrow(android.app.AppOpsManager.OPSTR_PICTURE_IN_PICTURE, uid, naviPaket);
        // MODE_ALLOWED und MODE_DEFAULT gelten als erlaubt.
        naviBildInBild = String.valueOf(modus == android.app.AppOpsManager.MODE_ALLOWED
                || modus == android.app.AppOpsManager.MODE_DEFAULT);
      }
    } catch (Throwable ignored) {}
    return "{\"mehrfenster\":\"" + mehrfenster
            + "\",\"geteiltMoeglich\":\"" + geteiltMoeglich
            + "\",\"bildInBild\":\"" + bildInBild
            + "\",\"naviBildInBild\":\"" + naviBildInBild
            + "\",\"istStartbildschirm\":\"" + istStartbildschirm + "\"}";
  }

  // ── Erkennt, ob Nutzungsdaten-Zugriff erlaubt ist (AppOps GET_USAGE_STATS) ───
  private boolean nutzungsdatenErlaubt() {
    try {
      android.app.AppOpsManager ops = (android.app.AppOpsManager) getSystemService(APP_OPS_SERVICE);
      if (ops == null) return false;
      @SuppressWarnings("deprecation")
      int modus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? ops.unsafeCheckOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName())
          : ops.checkOpNoThrow(android.app.AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
      // Any mode besides allowed and default, such as ignored or errored, means no access.
      if (modus == android.app.AppOpsManager.MODE_ALLOWED) return true;
      // Bei MODE_DEFAULT entscheidet, ob sich die Daten tatsächlich lesen lassen.
      if (modus == android.app.AppOpsManager.MODE_DEFAULT)
        return nutzungsdatenLesbar();
      return false;
    } catch (Throwable e) { return false; }
  }

  // Probeabfrage über die letzten sieben Tage.
  private boolean nutzungsdatenLesbar() {
    try {
      UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
      if (usage == null) return false;
      // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; a non-empty result shows the data can actually
      // be read.
      long ende = System.currentTimeMillis();
      java.util.List<UsageStats> stats = usage.queryUsageStats(
          UsageStatsManager.INTERVAL_BEST, ende - 7L * 24 * 60 * 60 * 1000, ende);
      return stats != null && !stats.isEmpty();
    } catch (Throwable e) { return false; }
  }

  // Liest die Android-Nutzungsstatistik: je Paket der jüngste Zeitpunkt, zu dem die App
  // im Vordergrund war (lastTimeUsed). Leere Karte, solange die Erlaubnis fehlt.
  private Map<String, Long> letzteNutzung() {
    // Every failure path returns the map as filled so far, possibly empty.
    Map<String, Long> jetzt = new HashMap<>();
    if (!nutzungsdatenErlaubt()) return jetzt;
    try {
      UsageStatsManager usage = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
      if (usage == null) return jetzt;
      long ende = System.currentTimeMillis();
      // 28 × 86,400,000 = 2,419,200,000 ms.
      long anfang = ende - 28L * 24 * 60 * 60 * 1000L; // 28 Tage
      java.util.List<UsageStats> stats = usage.queryUsageStats(
          UsageStatsManager.INTERVAL_BEST, anfang, ende);
      // Leere Antwort: erst tägliche Werte, dann die Zusammenfassung versuchen.
      if ((stats == null || stats.isEmpty())) {
        stats = usage.queryUsageStats(
            UsageStatsManager.INTERVAL_DAILY, anfang, ende);
      }
      if (stats == null || stats.isEmpty()) {
        Map<String, UsageStats> zusammen = usage.queryAndAggregateUsageStats(anfang, ende);
        if (zusammen != null) stats = new ArrayList<>(zusammen.values());
      }
      if (stats == null) return jetzt;
      // Rows without a package are skipped; per package the largest lastTimeUsed is kept, so rows
      // with 100 and 250 for one package leave 250.
      for (UsageStats s : stats) {
        if (s == null || s.getPackageName() == null) continue;
        Long vorher = jetzt.get(s.getPackageName());
        long zeit = s.getLastTimeUsed();
        // Nur der JÜNGSTE Zeitpunkt zählt – es kann mehrere Zeilen pro Paket geben.
        if (vorher == null || zeit > vorher) jetzt.put(s.getPackageName(), zeit);
      }
    } catch (Throwable ignored) {}
    return jetzt;
  }

  // ── App-Liste: startbare LAUNCHER-Apps plus letztes Nutzungszeichen ──
  // JSON: [{"paket":"…","name":"…","zuletzt":<ms-epoch|0>}, …] – 0 = keine Nutzungsangabe.
  @SuppressWarnings("deprecation")
  private String sammleApps() {
    // Rows are added one by one, so an exception mid-loop returns the entries gathered until then.
    JSONArray liste = new JSONArray();
    try {
      PackageManager pm = getPackageManager();
      Intent start = new Intent(Intent.ACTION_MAIN, null);
      start.addCategory(Intent.CATEGORY_LAUNCHER);
      // Usage is read once up front; packages without a usage entry get 0.
      Map<String, Long> nutzung = letzteNutzung();
      java.util.Set<String> gesehen = new java.util.HashSet<>();
      for (android.content.pm.ResolveInfo ri : pm.queryIntentActivities(start, 0)) {
        if (ri == null || ri.activityInfo == null) continue;
        String paket = ri.activityInfo.packageName;
        if (paket == null || paket.equals(getPackageName())) continue; // die eigene nicht
        // Set.add returns false for a package already seen, so an app with several launcher
        // activities appears once, under the label of its first one.
        if (!gesehen.add(paket)) continue; // je Paket eine Zeile (erster Launcher zählt)
        JSONObject rec = new JSONObject();
        rec.put("paket", paket);
        rec.put("name", String.valueOf(ri.loadLabel(pm)));
        Long z = nutzung.get(paket);
        rec.put("zuletzt", z == null ? 0L : z);
        liste.put(rec);
      }
    } catch (Throwable ignored) {}
    return liste.toString();
  }

  // Befund der Spracherkennung:
  // erkenner → ob das Gerät überhaupt Spracherkennung anbietet,
  // dienste  → installierte Erkennungs-Dienste,
  // dialog   → ob eine Activity den Erkennungs-Dialog annimmt.
  private String sammleSprachdienste() {
    // On an exception a "fehler" field with the exception text is added next to whatever fields
    // were already set.
    JSONObject out = new JSONObject();
    try {
      PackageManager pm = getPackageManager();
      out.put("erkenner", android.speech.SpeechRecognizer.isRecognitionAvailable(this));
      JSONArray dienste = new JSONArray();
      // Installed recognition services are found through the RecognitionService intent action.
      for (android.content.pm.ResolveInfo ri : pm.queryIntentServices(
          new Intent("android.speech.RecognitionService"), 0)) {
        if (ri == null || ri.serviceInfo == null) continue;
        JSONObject d = new JSONObject();
        d.put("paket", ri.serviceInfo.packageName);
        d.put("name", String.valueOf(ri.loadLabel(pm)));
        dienste.put(d);
      }
      out.put("dienste", dienste);
      out.put("dialog", !pm.queryIntentActivities(
          new Intent("android.speech.action.RECOGNIZE_SPEECH"), 0).isEmpty());
    } catch (Throwable t) {
      try { out.put("fehler", String.valueOf(t)); } catch (Throwable ignored) {}
    }
    return out.toString();
  }

  // ── Sprachfrage ────────────
  // Stufe 0: offline bzw. online je nach Netz, Stufe 1: die andere Variante,
  // Stufe 2: der Erkennungs-Dialog des Systems.
  private void starteZuhoeren() {
    // A running session blocks a new one.
    if (hoertZu) return;
    // Ein abgebrochener früherer Lauf wird entsorgt, bevor neu gestartet wird.
    if (zuhoerenAbgebrochen && spracheErkenner != null) {
      try { spracheErkenner.cancel(); } catch (Throwable ignored) {}
    }
    // Allows the single busy retry once per call of this method.
    busyAnlauf = 0;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // The request returns at once; the page is told the permission is being asked, and
      // onRequestPermissionsResult asks the user to tap again rather than starting to listen by
      // itself.
      requestPermissions(new String[]{ Manifest.permission.RECORD_AUDIO }, MIKROFON_REQUEST);
      meldeSprachErgebnis(null, "Mikrofon-Berechtigung wird erfragt", false);
      return;
    }
    if (!android.speech.SpeechRecognizer.isRecognitionAvailable(this)) {
      meldeSprachErgebnis(null, "Dieses Gerät hat keine Spracherkennung", false);
      return;
    }
    // Narration is stopped and its audio focus dropped first, so the microphone does not pick up
    // the app's own speech.
    if (nativeTts != null) nativeTts.stop();
    setNarrationAudioFocusInternal(false);
    zuhoerenAbgebrochen = false;
    sprachStufe = 0;
    // Ohne Netz beginnt die erste Stufe offline.
    ersteStufeOffline = !hatNetzverbindung();
    // With a network, stage 0 runs online and stage 1 offline; without one the order is reversed.
    starteErkenner(ersteStufeOffline);
  }

  private void starteErkenner(boolean offline) {
    try {
      // The recognizer and its listener are created once and reused; the busy path destroys it to
      // force a fresh one.
      if (spracheErkenner == null) {
        spracheErkenner = android.speech.SpeechRecognizer.createSpeechRecognizer(this);
        spracheErkenner.setRecognitionListener(new android.speech.RecognitionListener() {
          @Override public void onReadyForSpeech(Bundle params) { meldeSprachZustand(true); }
          @Override public void onBeginningOfSpeech() { meldeSprachBeginn(); }
          @Override public void onEndOfSpeech() {}
          // NaN and infinite values are skipped. The first value always sets the maximum, so
          // negative levels are kept: values -2, 5 and 3 give a maximum of 5.0, a sum of 6 and a
          // mean of 2.0.
          @Override public void onRmsChanged(float rmsdB) {
            if (Float.isNaN(rmsdB) || Float.isInfinite(rmsdB)) return;
            if (pegelAnzahl == 0 || rmsdB > pegelMax) pegelMax = rmsdB;
            pegelSumme += rmsdB; pegelAnzahl++;
          }
          @Override public void onBufferReceived(byte[] buffer) {}
          @Override public void onPartialResults(Bundle partial) {}
          @Override public void onEvent(int eventType, Bundle params) {}
          // Escalation traced: with a network, stage 0 runs online; ERROR_NETWORK there moves to
          // stage 1 offline, and ERROR_SERVER in stage 1 opens the system dialog. ERROR_NO_MATCH
          // in any stage is reported at once.
          @Override public void onError(int fehler) {
            hoertZu = false;
            // The error that follows beendeZuhoeren is expected and dropped without a report.
            if (zuhoerenAbgebrochen) { zuhoerenAbgebrochen = false; return; }
            // 'busy' bzw. Client-Fehler: einmal mit frischem Erkenner in derselben Stufe neu anlaufen.
            if ((fehler == android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY || fehler == android.speech.SpeechRecognizer.ERROR_CLIENT) && busyAnlauf < 1) {
              // Busy or client errors restart once, 300 ms later, with a new recognizer in the
              // current stage's mode: stage 0 uses ersteStufeOffline, stage 1 the opposite. A
              // second such error goes on to the stage rules below.
              busyAnlauf++;
              final boolean offlineWahl = sprachStufe == 0 ? ersteStufeOffline : !ersteStufeOffline;
              try { spracheErkenner.destroy(); } catch (Throwable ignored) {}
              spracheErkenner = null;
              new Handler(Looper.getMainLooper()).postDelayed(
                  () -> starteErkenner(offlineWahl), 300);
              return;
            }
            // The check runs after the busy retry, so a busy or client error escalates only once
            // its retry is used up.
            if (wegFehler(fehler) && sprachStufe == 0) {
              // Zweiter Anlauf in der anderen Stufe (offline ↔ Wolke).
              sprachStufe = 1;
              starteErkenner(!ersteStufeOffline);
            // Letzte Stufe: der Erkennungs-Dialog des Systems.
            } else if (wegFehler(fehler) && sprachStufe == 1) {
              sprachStufe = 2;
              starteSprachDialog(fehler);
            } else {
              // Errors that do not escalate are reported with their code and the stage they
              // happened in.
              meldeSprachErgebnis(null, fehlerText(fehler), false, fehler, sprachStufe);
            }
          }
          @Override public void onResults(Bundle ergebnisse) {
            hoertZu = false;
            zuhoerenAbgebrochen = false;
            java.util.ArrayList<String> saetze = ergebnisse == null ? null
                : ergebnisse.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
            // The first hypothesis becomes the sentence; all non-blank hypotheses go along as
            // variants.
            String satz = saetze != null && !saetze.isEmpty() ? saetze.get(0) : null;
            if (satz == null || satz.trim().isEmpty()) {
              meldeSprachErgebnis(null, "Nichts verstanden", false);
            } else {
              meldeSprachErgebnis(satz, saetze, null, false, 0, sprachStufe);
            }
          }
        });
      }
      Intent absicht = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      absicht.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      // Recognition language is Austrian German.
      absicht.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "de-AT");
      // The offline preference is only requested from Android 8 on, and only for the offline
      // stage.
      if (offline && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        absicht.putExtra(android.speech.RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      }
      // Up to three hypotheses are requested; they become the variants list.
      absicht.putExtra(android.speech.RecognizerIntent.EXTRA_MAX_RESULTS, 3);
      absicht.putExtra(android.speech.RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
      // Längere Sprechpausen zulassen, bevor die Erkennung endet.
      absicht.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);
      absicht.putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 2000L);
      absicht.putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 1500L);
      // The flag and level counters are reset before startListening, so early callbacks see a
      // fresh session.
      hoertZu = true;
      pegelMax = 0f; pegelSumme = 0; pegelAnzahl = 0;
      spracheErkenner.startListening(absicht);
    } catch (Throwable t) {
      // Any failure to start clears the flag, so the next tap can try again.
      hoertZu = false;
      meldeSprachErgebnis(null, "Spracherkennung ließ sich nicht starten", false);
    }
  }

  // Letzte Stufe – der Erkennungs-Dialog des Systems; das Ergebnis kommt in onActivityResult.
  private void starteSprachDialog(int vorher) {
    // The dialog uses the same language and model as the recognizer.
    Intent absicht = new Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    absicht.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        android.speech.RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    absicht.putExtra(android.speech.RecognizerIntent.EXTRA_LANGUAGE, "de-AT");
    absicht.putExtra(android.speech.RecognizerIntent.EXTRA_PROMPT, "Frage stellen");
    try {
      startActivityForResult(absicht, SPRACHE_DIALOG_REQUEST);
    } catch (Throwable t) {
      // vorher is the recognizer error that led here; when no activity accepts the dialog, its
      // text is reported with a note.
      meldeSprachErgebnis(null,
          fehlerText(vorher) + " – auch ohne Fenster nicht", false);
    }
  }

  // Fehler, nach denen die nächste Stufe versucht wird; nicht bei 'nichts gesagt/verstanden'
  // und fehlender Mikrofon-Berechtigung.
  private boolean wegFehler(int fehler) {
    // Codes not listed return true, so they move on to the next stage.
    switch (fehler) {
      case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
      case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
      case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
        return false;
      default:
        return true;
    }
  }

  // Ein zweiter Sprach-Tipp beendet das Zuhören; der folgende Abbruch-Fehler
  // wird über zuhoerenAbgebrochen verschluckt.
  private void beendeZuhoeren() {
    // Without a recognizer there is nothing to stop.
    if (spracheErkenner == null) return;
    // Set before stopListening so a following error is swallowed in onError; if results arrive
    // instead, onResults clears the flag.
    zuhoerenAbgebrochen = true;
    try { spracheErkenner.stopListening(); } catch (Throwable ignored) {}
    hoertZu = false;
    // The page is told at once that listening ended, without waiting for the recognizer.
    meldeSprachZustand(false);
  }

  private String fehlerText(int fehler) {
    String t;
    switch (fehler) {
      case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT: t = "Spracherkennung ohne Netz"; break;
      case android.speech.SpeechRecognizer.ERROR_NETWORK: t = "Spracherkennung ohne Netz"; break;
      case android.speech.SpeechRecognizer.ERROR_AUDIO: t = "Mikrofon liefert keinen Ton"; break;
      case android.speech.SpeechRecognizer.ERROR_SERVER: t = "Der Sprachdienst meldet einen Fehler"; break;
      case android.speech.SpeechRecognizer.ERROR_CLIENT: t = "Der Sprachdienst nimmt die App nicht an"; break;
      case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
      case android.speech.SpeechRecognizer.ERROR_NO_MATCH: t = "Nichts verstanden"; break;
      case android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY: t = "Spracherkennung ist noch beschäftigt"; break;
      case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: t = "Mikrofon nicht freigegeben"; break;
      case android.speech.SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: t = "Der Sprachdienst ist überlastet"; break;
      case android.speech.SpeechRecognizer.ERROR_SERVER_DISCONNECTED: t = "Der Sprachdienst hat aufgelegt"; break;
      case android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: t = "Der Sprachdienst kann kein Deutsch"; break;
      case android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: t = "Deutsch ist nicht geladen"; break;
      case android.speech.SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT: t = "Der Sprachdienst sagt nicht, was er kann"; break;
      default: t = "Spracherkennung hat nicht geantwortet";
    }
    // The numeric code is always appended, so an unlisted code 99 gives "Spracherkennung hat nicht
    // geantwortet (Nr. 99)".
    return t + " (Nr. " + fehler + ")";
  }

  /**
   * Sends only the listening state, with sentence and error null.
   */
  private void meldeSprachZustand(boolean hoert) { meldeSprachErgebnis(null, null, hoert); }

  // Meldet der Web-App, dass echte Sprache am Mikrofon ankommt.
  private void meldeSprachBeginn() {
    // beginn:true lets the page tell actual speech apart from the ready state, which carries only
    // hoert:true.
    if (webView == null) return;
    webView.post(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('travelbuddy-native-stt',{detail:{hoert:true,beginn:true}}));",
        null));
  }

  private void meldeSprachErgebnis(String satz, String fehler, boolean hoert) {
    // fehlerNr 0 means no recognizer error code; the current stage is reported.
    meldeSprachErgebnis(satz, fehler, hoert, 0, sprachStufe);
  }

  private void meldeSprachErgebnis(String satz, String fehler, boolean hoert, int fehlerNr, int stufe) {
    // Sends no variants.
    meldeSprachErgebnis(satz, null, fehler, hoert, fehlerNr, stufe);
  }

  // ergebnisse: die Varianten des Erkenners, als JSON-Liste an die Web-App.
  private void meldeSprachErgebnis(String satz, java.util.List<String> ergebnisse, String fehler, boolean hoert,
      int fehlerNr, int stufe) {
    // Builds the fields of a JavaScript object literal as text. Strings go through
    // JSONObject.quote, numbers are formatted with Locale.US so the decimal point stays a dot, and
    // levels are sent as null when no sample came in.
    if (webView == null) return;
    StringBuilder alle = new StringBuilder("[");
    if (ergebnisse != null) {
      for (String treffer : ergebnisse) {
        if (treffer == null || treffer.trim().isEmpty()) continue;
        // A comma goes in only after the opening bracket has company, so skipped blank hypotheses
        // leave no stray separators.
        if (alle.length() > 1) alle.append(",");
        alle.append(JSONObject.quote(treffer));
      }
    }
    alle.append("]");
    // offline is true for stage 0 when it ran offline, and for stage 1 when stage 0 ran online;
    // the dialog stage always reports false. With ersteStufeOffline false and stage 1 the flag is
    // true.
    String fuellung = "hoert:" + hoert + ",varianten:" + alle + ",nr:" + fehlerNr + ",stufe:" + stufe
        + ",offline:" + (stufe == 0 ? ersteStufeOffline : (stufe == 1 && !ersteStufeOffline))
        + ",pegelMax:" + (pegelAnzahl == 0 ? "null" : String.format(java.util.Locale.US, "%.1f", pegelMax))
        + ",pegelSchnitt:" + (pegelAnzahl == 0 ? "null"
            : String.format(java.util.Locale.US, "%.1f", pegelSumme / pegelAnzahl))
        + ",pegelWerte:" + pegelAnzahl
        + ",satz:" + (satz == null ? "null" : JSONObject.quote(satz))
        + ",fehler:" + (fehler != null ? JSONObject.quote(fehler) : "null");
    // Posted to the WebView, so callers on any thread can report.
    webView.post(() -> webView.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('travelbuddy-native-stt',{detail:{" + fuellung + "}}));",
        null));
  }

  /**
   * Silent form, used at start and after resuming; it shows a dialog only when a newer version is
   * offered.
   */
  private void pruefeApkAktualisierung() { pruefeApkAktualisierung(false); }
  private void pruefeApkAktualisierung(boolean laut) {
    // Network I/O runs on its own thread; dialogs go back through runOnUiThread.
    new Thread(() -> {
      HttpURLConnection verbindung = null;
      try {
        verbindung = (HttpURLConnection) new URL(APK_INFO_URL).openConnection();
        verbindung.setConnectTimeout(8000);
        verbindung.setReadTimeout(8000);
        // The loud form reports every outcome in a dialog; the silent form returns quietly on
        // errors.
        if (verbindung.getResponseCode() != 200) {
          if (laut) zeigeApkHinweis("Der Aktualisierungsdienst antwortet nicht (HTTP " + verbindung.getResponseCode() + ").");
          return;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader leser = new BufferedReader(new InputStreamReader(verbindung.getInputStream()))) {
          // Lines are joined without separators, which leaves the JSON readable.
          String zeile; while ((zeile = leser.readLine()) != null) text.append(zeile);
        }
        JSONObject stand = new JSONObject(text.toString());
        // optInt yields 0 for a missing field, so a missing version code counts as no update.
        int fassung = stand.optInt("versionCode");
        String name = stand.optString("versionName");
        String adresse = stand.optString("url");
        // Only version codes above 172 that come with a download address count as newer; 173 with
        // a url leads to the question.
        if (fassung <= 172 || adresse.isEmpty()) {
          if (laut) zeigeApkHinweis("TravelBuddy 1.5.72 ist die neueste Fassung.");
          return;
        }
        // A silent check does not ask twice about the same version; a manual check asks again.
        if (!laut && apkGefragteFassung == fassung) return;
        runOnUiThread(() -> frageNachApkAktualisierung(fassung, name, adresse));
      } catch (Exception e) {
        if (laut) zeigeApkHinweis("Der Aktualisierungsdienst ist nicht erreichbar. Besteht eine Verbindung?");
      } finally {
        if (verbindung != null) verbindung.disconnect();
      }
    }).start();
  }

  private void zeigeApkHinweis(String text) {
    runOnUiThread(() -> {
      // No dialog is attached to an activity that is closing.
      if (isFinishing()) return;
      new AlertDialog.Builder(this)
          .setTitle("Aktualisierung")
          .setMessage(text)
          .setPositiveButton("OK", null)
          .show();
    });
  }

  private void frageNachApkAktualisierung(int fassung, String name, String adresse) {
    if (isFinishing()) return;
    // Recorded before the dialog, so choosing "Später" also keeps later silent checks from asking
    // about this version.
    apkGefragteFassung = fassung;
    new AlertDialog.Builder(this)
        .setTitle("TravelBuddy " + name)
        .setMessage("Eine neue Fassung liegt bereit. Jetzt herunterladen und installieren?")
        .setPositiveButton("Aktualisieren", (dialog, welcher) -> ladeApkHerunter(adresse, name))
        .setNegativeButton("Später", null)
        .show();
  }

  private void ladeApkHerunter(String adresse, String name) {
    try {
      String datei = "TravelBuddy-" + name + ".apk";
      // The file goes to the app's own external files folder, the same one
      // setDestinationInExternalFilesDir targets below.
      java.io.File ziel = new java.io.File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), datei);
      // An older file of the same name is removed first so the download lands under exactly this
      // name; if deletion fails, the update is dropped silently.
      if (ziel.exists() && !ziel.delete()) return;
      DownloadManager.Request anfrage = new DownloadManager.Request(Uri.parse(adresse));
      anfrage.setMimeType("application/vnd.android.package-archive");
      anfrage.setTitle("TravelBuddy " + name);
      anfrage.setNotificationVisibility(
          DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
      anfrage.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, datei);
      DownloadManager downloads = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
      if (downloads == null) throw new IllegalStateException("Download-Dienst fehlt");
      // The receiver is registered before enqueue, so a very fast completion is not missed.
      horcheAufApkDownload();
      // Only this one ID is tracked; a later download replaces it.
      apkDownloadId = downloads.enqueue(anfrage);
      Toast.makeText(this, "Aktualisierung wird geladen …", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      Toast.makeText(this, "Aktualisierung konnte nicht geladen werden.", Toast.LENGTH_LONG).show();
    }
  }

  private void horcheAufApkDownload() {
    if (apkDownloadFertig != null) return;
    apkDownloadFertig = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Completion is broadcast for every download; only the one with the stored ID triggers
        // installation.
        if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != apkDownloadId) return;
        installiereApk();
      }
    };
    IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    // From Android 13 an export flag is required; the completion broadcast comes from the system
    // download service, outside the app.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(apkDownloadFertig, filter, Context.RECEIVER_EXPORTED);
    else registerReceiver(apkDownloadFertig, filter);
  }

  private void installiereApk() {
    DownloadManager downloads = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
    if (downloads == null) return;
    // Null when the download failed or its file is gone.
    Uri datei = downloads.getUriForDownloadedFile(apkDownloadId);
    if (datei == null) {
      Toast.makeText(this, "Die geladene Datei ist nicht auffindbar.", Toast.LENGTH_LONG).show();
      return;
    }
    // From Android 8 installing needs the per-app install permission; without it the settings page
    // for this package opens and the offered version is reset, so the next check offers it again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      apkGefragteFassung = 0;
      Toast.makeText(this, "Bitte TravelBuddy erlauben, Apps zu installieren.", Toast.LENGTH_LONG).show();
      oeffneAussen(Uri.parse("package:" + getPackageName()), Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      return;
    }
    Intent installieren = new Intent(Intent.ACTION_VIEW);
    installieren.setDataAndType(datei, "application/vnd.android.package-archive");
    // The read grant lets the installer open the download's content URI.
    installieren.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { startActivity(installieren); }
    catch (Exception e) { Toast.makeText(this, "Installieren-Fenster liess sich nicht öffnen.", Toast.LENGTH_LONG).show(); }
  }

  /**
   * Opens a URL in another app with a view intent.
   */
  private void oeffneAussen(Uri url) { oeffneAussen(url, Intent.ACTION_VIEW); }

  private void oeffneAussen(Uri url, String aktion) {
    // A null URL is ignored; when no app handles the intent, a toast says so.
    if (url == null) return;
    try {
      startActivity(new Intent(aktion, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception e) {
      Toast.makeText(this, "Dafür ist keine App auf dem Gerät zuständig.", Toast.LENGTH_LONG).show();
    }
  }

  private boolean starteSpotifyApp() {
    try {
      // A null launch intent means the Spotify app is not installed or has no launcher entry.
      Intent start = getPackageManager().getLaunchIntentForPackage("com.spotify.music");
      if (start == null) return false;
      start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(start);
      return true;
    } catch (Exception e) { return false; }
  }

  private void connectSpotifyRemote(String clientId) {
    // A blank client ID and an existing connection are answered at once; an attempt in flight
    // makes further calls no-ops.
    if (clientId == null || clientId.trim().isEmpty()) { notifySpotifyState("Spotify-Client-ID fehlt"); return; }
    if (spotifyRemote != null && spotifyRemote.isConnected()) { notifySpotifyState(null); return; }
    if (spotifyConnecting) return;
    spotifyConnecting = true;
    // Zeitgrenze, falls Spotify den Callback nie zurückliefert.
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // If a callback already cleared the flag, the timeout does nothing.
      if (!spotifyConnecting) return;
      spotifyConnecting = false;
      notifySpotifyState("Spotify-App hat nicht geantwortet (Zeitueberschreitung)");
    }, SPOTIFY_VERBINDUNGSFRIST_MS);
    // The ID is trimmed; showAuthView lets Spotify show its authorization screen when needed.
    ConnectionParams params = new ConnectionParams.Builder(clientId.trim())
        .setRedirectUri(SPOTIFY_REDIRECT)
        .showAuthView(true)
        .build();
    SpotifyAppRemote.connect(this, params, new Connector.ConnectionListener() {
      @Override public void onConnected(SpotifyAppRemote remote) {
        // A callback that arrives after the timeout still stores the remote and reports connected.
        spotifyConnecting = false; spotifyRemote = remote; notifySpotifyState(null);
      }
      @Override public void onFailure(Throwable error) {
        spotifyConnecting = false; spotifyRemote = null;
        String grund = error != null && error.getMessage() != null
            ? error.getMessage() : "Spotify-App antwortet nicht";
        notifySpotifyState(grund);
      }
    });
  }

  private void disconnectSpotifyRemote(String grund) {
    // Clearing the flag first keeps a pending timeout silent.
    spotifyConnecting = false;
    if (spotifyRemote != null) {
      try { SpotifyAppRemote.disconnect(spotifyRemote); } catch (Throwable ignored) {}
      spotifyRemote = null;
    }
    // A null reason reports only the connection state.
    notifySpotifyState(grund);
  }

  private void sendSpotifyCommand(String action, @Nullable String uri, @Nullable String wert) {
    // Every command needs a live connection; otherwise the page is told the connection is gone.
    if (spotifyRemote == null || !spotifyRemote.isConnected()) { notifySpotifyState("Spotify-Verbindung ist weg"); return; }
    try {
      switch (action) {
        case "resume": spotifyRemote.getPlayerApi().resume(); break;
        case "pause": spotifyRemote.getPlayerApi().pause(); break;
        case "next": spotifyRemote.getPlayerApi().skipNext(); break;
        case "previous": spotifyRemote.getPlayerApi().skipPrevious(); break;
        case "play": spotifyRemote.getPlayerApi().play(uri); break;
        // Only the exact string "true" turns shuffle on.
        case "shuffle": spotifyRemote.getPlayerApi().setShuffle("true".equals(wert)); break;
        // wert must be an integer string here; a parse failure lands in the catch below like any
        // other error.
        case "repeat": spotifyRemote.getPlayerApi().setRepeat(Integer.parseInt(wert)); break;
        default: notifySpotifyState("Unbekannter Spotify-Befehl"); break;
      }
    } catch (Throwable error) {
      // Any exception ends the connection and reports its message, or a fixed text when there is
      // none.
      disconnectSpotifyRemote(error.getMessage() == null ? "Spotify-Befehl abgelehnt" : error.getMessage());
    }
  }

  private void notifySpotifyState(@Nullable String error) {
    if (webView == null) return;
    // The connection state is read when the event is built; the error field appears only with a
    // reason, e.g. {connected:false,error:"..."}.
    boolean verbunden = spotifyRemote != null && spotifyRemote.isConnected();
    String fehlerTeil = error == null ? "" : ",error:" + JSONObject.quote(error);
    webView.post(() -> webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('travelbuddy-native-spotify',{detail:{connected:"
        + verbunden + fehlerTeil + "}}));", null));
  }

  private void setNarrationAudioFocusInternal(boolean active) {
    // Without an audio service nothing happens.
    if (audioManager == null) return;
    // Requesting while focus is held is a no-op.
    if (active && narrationAudioFocusHeld) return;
    if (!active) {
      // From Android 8 the stored request is abandoned, otherwise the listener-based form is used;
      // the held flag drops either way.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && narrationAudioFocusRequest != null) audioManager.abandonAudioFocusRequest(narrationAudioFocusRequest);
      else audioManager.abandonAudioFocus(narrationFocusChangeListener);
      narrationAudioFocusHeld = false;
      return;
    }
    int result;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // An older request object is abandoned before a new one replaces it.
      if (narrationAudioFocusRequest != null) audioManager.abandonAudioFocusRequest(narrationAudioFocusRequest);
      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      // Transient gain asks other audio to step back only while the narration runs.
      narrationAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attributes)
          .setOnAudioFocusChangeListener(narrationFocusChangeListener)
          .build();
      result = audioManager.requestAudioFocus(narrationAudioFocusRequest);
    } else {
      result = audioManager.requestAudioFocus(narrationFocusChangeListener,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }
    // A delayed or failed request counts as not held, so the next activation asks again.
    narrationAudioFocusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private void startNativeGoogleLogin() {
    try {
      // Runs the Credential Manager flow; its callbacks arrive on the main executor.
      CredentialManager manager = CredentialManager.create(this);
      GetSignInWithGoogleOption googleOption = new GetSignInWithGoogleOption.Builder(GOOGLE_CLIENT_ID).build();
      GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleOption).build();
      manager.getCredentialAsync(this, request, null, getMainExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
        @Override public void onResult(GetCredentialResponse response) {
          Credential credential = response.getCredential();
          // Only a custom credential of the Google ID token type is accepted.
          if (!(credential instanceof CustomCredential) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            nativeLoginFailed("Google-Konto konnte nicht übernommen werden");
            return;
          }
          try {
            GoogleIdTokenCredential googleCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            // The ID token is handed to the page, which sends it to the server so the resulting
            // session lands in the WebView's cookies.
            completeWebViewGoogleLogin(googleCredential.getIdToken());
          } catch (Exception e) {
            nativeLoginFailed("Google-Token konnte nicht gelesen werden");
          }
        }
        @Override public void onError(GetCredentialException error) {
          nativeLoginFailed(error.getMessage());
        }
      });
    } catch (Exception e) {
      // Any exception while setting up the request ends in the failure path.
      nativeLoginFailed("Google-Anmeldung ist auf diesem Gerät nicht verfügbar");
    }
  }

  private void nativeLoginFailed(@Nullable String reason) {
    // Bis Android 9 weicht die Anmeldung auf den Browser aus.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { openBrowserGoogleLogin(); return; }
    // Above Android 9 the reason is shown in a toast; posting to the UI thread allows calls from
    // credential callbacks and the bridge thread.
    runOnUiThread(() -> Toast.makeText(this, "Google-Anmeldung in der App fehlgeschlagen"
        + (reason == null || reason.isEmpty() ? "." : ": " + reason), Toast.LENGTH_LONG).show());
  }

  private void openBrowserGoogleLogin() {
    runOnUiThread(() -> {
      // Die Anmeldung beginnt im normalen Browser, nicht in der WebView.
      Uri anmeldung = Uri.parse(APP_URL + "?native_login=1");
      // If no browser can open the address, nothing happens and the page stays as it is.
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, anmeldung));
      } catch (Exception e) { /* No browser is available; the in-app page remains intact. */ }
    });
  }

  private void completeWebViewGoogleLogin(String idToken) {
    if (webView == null) { nativeLoginFailed("App-Fenster ist nicht bereit"); return; }
    // The script posts the token with same-origin credentials so the server's session cookie lands
    // in the WebView. It then calls finishGoogleLogin with r.ok and either the server's error text
    // or the status code; a network failure reports false with the error text. The token is
    // embedded via JSONObject.quote, and void 0 makes the evaluated value undefined instead of the
    // pending promise.
    String skript = "fetch('/api/auth/google',{method:'POST',credentials:'same-origin',"
        + "headers:{'Content-Type':'application/json'},"
        + "body:JSON.stringify({credential:" + JSONObject.quote(idToken) + "})})"
        + ".then(async r=>{let d={};try{d=await r.json()}catch(e){};"
        + "window.TravelBuddyNative.finishGoogleLogin(!!r.ok,d.error||('Server-Antwort '+r.status))})"
        + ".catch(e=>window.TravelBuddyNative.finishGoogleLogin(false,String(e)));void 0;";
    webView.evaluateJavascript(skript, null);
  }

  private void applyWebViewSession(String cookie) {
    runOnUiThread(() -> {
      CookieManager cookies = CookieManager.getInstance();
      cookies.setAcceptCookie(true);
      // The cookie is set for APP_URL and flushed to storage before the result is checked. On
      // success the history is cleared and the start page reloaded, so Back cannot return to the
      // login screen.
      cookies.setCookie(APP_URL, cookie, success -> {
        cookies.flush();
        if (!success) { nativeLoginFailed("Sitzung konnte nicht in der App gespeichert werden"); return; }
        webView.clearHistory();
        webView.loadUrl(APP_URL);
      });
    });
  }

  private void notifyTtsState(boolean speaking) { notifyTtsState(speaking, null); }

  private void notifyTtsState(boolean speaking, @Nullable String error) {
    if (webView == null) return;
    // The error field appears only on failure, e.g. {speaking:false,error:"..."}.
    String fehlerTeil = error == null ? "" : ",error:" + JSONObject.quote(error);
    webView.post(() -> webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('travelbuddy-native-tts',{detail:{speaking:"
        + speaking + fehlerTeil + "}}));", null));
  }

  /**
   * JavaScript calls these methods on a WebView background thread rather than the UI thread, so
   * view and engine actions are posted with runOnUiThread, while some getters answer directly.
   */
  private final class NativeBridge {
    // ── Geöffnete Datei: GPX-Text für die Web-App, wird einmalig übergeben ──
    @JavascriptInterface public String holeGpxImport() {
      // One-shot: the value is cleared when read, so a second call returns null.
      String aktueller = gpxImport;
      gpxImport = null;
      return aktueller;
    }
    /**
     * Clearing the timestamp lets reloadIfNewVersion stop waiting.
     */
    @JavascriptInterface public void meldeGpxUebernommen() { gpxImportSeit = 0; }
    @JavascriptInterface public boolean isWifiAutoEnableEnabled() { return MainActivity.this.isWifiAutoEnableEnabled(); }

    @JavascriptInterface public void setWifiAutoEnableEnabled(boolean enabled) {
      // Enabling tries to switch Wi-Fi on at once; disabling only stores the choice.
      getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean(PREF_WIFI_AUTO_ENABLE, enabled).apply();
      if (enabled) ensureWifiEnabled();
    }

    @JavascriptInterface public void startGoogleLogin() {
      runOnUiThread(MainActivity.this::startNativeGoogleLogin);
    }

    @JavascriptInterface public void finishGoogleLogin(boolean success, String reason) {
      // Called by the script from completeWebViewGoogleLogin; success reloads the start page with
      // cleared history, failure takes the native failure path.
      runOnUiThread(() -> {
        if (success) {
          webView.clearHistory();
          webView.loadUrl(APP_URL);
        } else {
          nativeLoginFailed(reason);
        }
      });
    }

    // ── Ansagen über die Android-Systemstimme ─────────────────────
    @JavascriptInterface public boolean speakText(String text, float rate) {
      // Returns false at once when the engine is not ready or the text is blank; true means only
      // that speaking was queued, and later failures arrive as travelbuddy-native-tts events.
      if (!nativeTtsReady || text == null || text.trim().isEmpty()) return false;
      runOnUiThread(() -> {
        // The rate is clamped to 0.6 to 1.6, so 2.0 becomes 1.6 and 0.3 becomes 0.6.
        nativeTts.setSpeechRate(Math.max(0.6f, Math.min(1.6f, rate)));
        // QUEUE_FLUSH drops any running utterance, so the newest announcement wins.
        int result = nativeTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "travelbuddy-tts");
        if (result != TextToSpeech.SUCCESS) {
          nativeTtsStatus = "Android-Stimme hat die Wiedergabe abgelehnt";
          notifyTtsState(false, nativeTtsStatus);
        }
      });
      return true;
    }

    @JavascriptInterface public String getSpeechStatus() { return nativeTtsStatus; }

    @JavascriptInterface public void setVoiceGender(String gender) {
      // Only the exact value "male" selects the male wish; any other value returns to the original
      // voice, unless a voice name is set, which still wins.
      wunschMaennlich = "male".equals(gender);
      if (nativeTts == null) return;
      runOnUiThread(MainActivity.this::wendeStimmwunschAn);
    }

    @JavascriptInterface public void setVoiceName(String name) {
      // Null or blank clears the name wish.
      wunschName = name == null ? "" : name.trim();
      if (nativeTts == null) return;
      runOnUiThread(MainActivity.this::wendeStimmwunschAn);
    }

    @JavascriptInterface public String getVoiceNames() {
      org.json.JSONArray namen = new org.json.JSONArray();
      try {
        // Only German voices are listed; any failure returns the names collected so far.
        for (android.speech.tts.Voice v : nativeTts.getVoices()) {
          Locale l = v.getLocale(); if (l != null && "de".equalsIgnoreCase(l.getLanguage())) namen.put(v.getName());
        }
      } catch (Throwable ignored) {}
      return namen.toString();
    }

    @JavascriptInterface public String getVoiceInfo() {
      // Nulls passed to JSONObject.put remove the key, so engine, aktuell and vorgabe are absent
      // when unknown; a failure leaves the fields set before it.
      JSONObject info = new JSONObject();
      try {
        info.put("engine", nativeTts == null ? null : nativeTts.getDefaultEngine());
        info.put("bereit", nativeTtsReady);
        info.put("wunschMaennlich", wunschMaennlich);
        info.put("wunschName", wunschName);
        info.put("aktuell", nativeTts == null ? null : nativeTts.getVoice() == null ? null : nativeTts.getVoice().getName());
        info.put("vorgabe", nativeDefaultVoice == null ? null : nativeDefaultVoice.getName());
        org.json.JSONArray stimmen = new org.json.JSONArray();
        for (android.speech.tts.Voice v : nativeTts.getVoices()) {
          java.util.Locale l = v.getLocale();
          if (l == null || !"de".equalsIgnoreCase(l.getLanguage())) continue;
          JSONObject rec = new JSONObject();
          rec.put("name", v.getName());
          rec.put("netz", v.isNetworkConnectionRequired());
          // Uses the same normalisation as maennerstimme, so the flag matches what the male wish
          // would consider.
          rec.put("maennlich", looksMale(v.getName().toLowerCase(java.util.Locale.ROOT).replace('_','-')));
          stimmen.put(rec);
        }
        info.put("stimmen", stimmen);
      } catch (Throwable ignored) {}
      return info.toString();
    }

    @JavascriptInterface public boolean isSpeaking() {
      try { return nativeTts != null && nativeTts.isSpeaking(); } catch (Throwable ignored) { return false; }
    }

    @JavascriptInterface public void stopSpeech() {
      if (nativeTts != null) runOnUiThread(() -> nativeTts.stop());
    }

    @JavascriptInterface public void setNarrationAudioFocus(boolean active) {
      runOnUiThread(() -> setNarrationAudioFocusInternal(active));
    }

    // ── Spotify App Remote ────────────────────────────────────────
    @JavascriptInterface public boolean spotifyAvailable() {
      try { return SpotifyAppRemote.isSpotifyInstalled(MainActivity.this); }
      catch (Throwable ignored) { return false; }
    }

    @JavascriptInterface public boolean spotifyConnected() {
      // Read directly on the bridge thread.
      return spotifyRemote != null && spotifyRemote.isConnected();
    }

    @JavascriptInterface public boolean spotifyOpenApp() {
      // true means the launch was posted; whether it succeeded is not reported back.
      if (!spotifyAvailable()) return false;
      runOnUiThread(MainActivity.this::starteSpotifyApp);
      return true;
    }

    @JavascriptInterface public void spotifyConnect(String clientId) {
      // Results arrive as travelbuddy-native-spotify events.
      runOnUiThread(() -> connectSpotifyRemote(clientId));
    }

    @JavascriptInterface public void spotifyDisconnect() {
      runOnUiThread(() -> disconnectSpotifyRemote(null));
    }

    @JavascriptInterface public void setScreenAwake(boolean wach) {
      runOnUiThread(() -> setScreenAwakeInternal(wach));
    }

    // Bildschirm jetzt einschalten und wach halten.
    @JavascriptInterface public void wakeNow() {
      runOnUiThread(MainActivity.this::weckeJetztIntern);
    }

    @JavascriptInterface public void sucheApkAktualisierung() {
      // Loud check: every outcome ends in a dialog; it starts its own thread, so the bridge thread
      // is not blocked.
      pruefeApkAktualisierung(true);
    }

    @JavascriptInterface public void setScreenBrightness(float wert) {
      // Negative values mean system brightness (-1); others are clamped to 0.08 to 1, so 0.02
      // gives 0.08 and 1.5 gives 1.0.
      final float helligkeit = wert < 0 ? -1f : Math.max(0.08f, Math.min(1f, wert));
      runOnUiThread(() -> {
        android.view.WindowManager.LayoutParams p = getWindow().getAttributes();
        p.screenBrightness = helligkeit; // -1 = Systemhelligkeit
        getWindow().setAttributes(p);
      });
    }

    @JavascriptInterface public boolean spotifyCommand(String action, @Nullable String uri, @Nullable String wert) {
      // Preconditions are checked here for the return value and again in sendSpotifyCommand when
      // the posted work runs.
      if (spotifyRemote == null || !spotifyRemote.isConnected() || action == null) return false;
      try { runOnUiThread(() -> sendSpotifyCommand(action, uri, wert)); return true; }
      catch (Throwable ignored) { return false; }
    }

    // ── Android-Apps erkennen & öffnen ────────────────────────────
    // Startbare Apps + letzte Nutzung.
    @JavascriptInterface public String androidApps() { return sammleApps(); }

    // Sprachfrage per Mikrofon – antwortet asynchron über CustomEvent('travelbuddy-native-stt').
    @JavascriptInterface public boolean hoereZu() { runOnUiThread(MainActivity.this::starteZuhoeren); return true; }

    // Der zweite Tipp beendet das Zuhören.
    @JavascriptInterface public void hoerAuf() {
      // Results still pending after this are handled as described in beendeZuhoeren.
      runOnUiThread(MainActivity.this::beendeZuhoeren);
    }

    // Befund der Spracherkennung, s. sammleSprachdienste.
    @JavascriptInterface public String spracheVerfuegbar() { return sammleSprachdienste(); }

    // Startet eine App ab ihrem Paketnamen (null/leer oder unbekannt → false).
    @JavascriptInterface public boolean androidStarteApp(String paket) {
      // The launch intent comes from the package's launcher entry; a package without one returns
      // false.
      if (paket == null || paket.isEmpty()) return false;
      try {
        Intent start = getPackageManager().getLaunchIntentForPackage(paket);
        if (start == null) return false;
        return oeffneAbsicht(start);
      } catch (Throwable ignored) { return false; }
    }

    // ── Android-Einstellungen öffnen ──
    // Nur Aktionen unter "android.settings." werden geöffnet.
    @JavascriptInterface public boolean androidOeffneEinstellung(String aktion) {
      // The action must start with the prefix and go beyond it: "android.settings." alone is
      // refused, "android.settings.WIFI_SETTINGS" is opened.
      if (aktion == null || !aktion.startsWith(EINSTELLUNG_PRAEFIX)
          || aktion.length() <= EINSTELLUNG_PRAEFIX.length()) return false;
      return oeffneAbsicht(new Intent(aktion));
    }

    // ── Nutzungsdaten ─────────────────────────────────────────────
    // true = Android erlaubt den Zugriff auf die Nutzungsdaten.
    @JavascriptInterface public boolean androidNutzungsdatenErlaubt() { return nutzungsdatenErlaubt(); }

    // Öffnet die Android-Seite, auf der der Zugriff erlaubt wird.
    @JavascriptInterface public boolean androidOeffneNutzungsdaten() {
      // Opens the system page where the user grants usage access; nutzungsdatenErlaubt reflects
      // the choice afterwards.
      return oeffneAbsicht(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    // Fenster-Diagnose (JSON); mit Paketname zusätzlich, ob diese App Bild-in-Bild nutzen darf.
    @JavascriptInterface public String androidFensterInfo() { return fensterInfo(null); }
    /**
     * With a package name the diagnosis also checks whether that app may use picture-in-picture.
     */
    @JavascriptInterface public String androidFensterInfo(String naviPaket) { return fensterInfo(naviPaket); }
  }

  /**
   * Handles the speech dialog and the file chooser results; other request codes are ignored.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SPRACHE_DIALOG_REQUEST) {
      // Only RESULT_OK with a non-empty list counts; a cancelled dialog reports "Nichts
      // verstanden".
      java.util.ArrayList<String> saetze = data == null ? null
          : data.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS);
      String treffer = resultCode == Activity.RESULT_OK && saetze != null && !saetze.isEmpty()
          ? saetze.get(0) : null;
      if (treffer == null || treffer.trim().isEmpty())
        meldeSprachErgebnis(null, "Nichts verstanden", false);
      else
        meldeSprachErgebnis(treffer, saetze, null, false, 0, sprachStufe);
      return;
    }
    if (requestCode != FILE_CHOOSER_REQUEST) return;
    // A result without a waiting callback is dropped.
    if (dateiAuswahl == null) return;
    // A cancelled chooser is answered with null, which WebView treats as no file picked.
    Uri[] ergebnis = resultCode == RESULT_OK
        ? WebChromeClient.FileChooserParams.parseResult(resultCode, data)
        : null;
    dateiAuswahl.onReceiveValue(ergebnis);
    dateiAuswahl = null;
  }

  // Geöffnete oder geteilte Datei sofort lesen und für die Web-App bereitlegen;
  // das Event erreicht auch eine bereits offene App-Sitzung.
  private void handleGpxIntent(Intent intent) {
    // Only view and send intents are read; a view intent with the travelbuddy scheme is left to
    // handleLoginIntent.
    if (intent == null) return;
    String aktion = intent.getAction();
    Uri quelle = null;
    if (Intent.ACTION_VIEW.equals(aktion)) {
      quelle = intent.getData();
      // travelbuddy://-Links gehören der Anmeldung.
      if (quelle != null && "travelbuddy".equals(quelle.getScheme())) return;
    } else if (Intent.ACTION_SEND.equals(aktion)) {
      // For a shared file the URI sits in EXTRA_STREAM.
      quelle = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }
    if (quelle == null) return;
    final Uri uri = quelle;
    // Reading runs on a background thread; storing and the event run on the UI thread.
    new Thread(() -> {
      String text = leseText(uri);
      String name = dateiname(uri);
      runOnUiThread(() -> {
        if (text == null) {
          Toast.makeText(this, "Die Datei konnte nicht gelesen werden", Toast.LENGTH_SHORT).show();
          return;
        }
        try {
          // Text and name are stored as one JSON string, so the page gets both in a single call.
          gpxImport = new JSONObject().put("text", text).put("name", name).toString();
        } catch (Exception e) { return; }
        // The timestamp puts off the version reload for up to GPX_WARTET_MS, so a reload does not
        // interrupt the page while it takes over the file.
        gpxImportSeit = SystemClock.elapsedRealtime();
        // The event tells a loaded page to fetch the file with holeGpxImport; gpxImport stays set
        // until that call reads it.
        webView.evaluateJavascript("window.dispatchEvent(new Event('travelbuddy-gpx'))", null);
      });
    }).start();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent current for later calls.
    setIntent(intent);
    handleLoginIntent(intent);
    handleGpxIntent(intent);
  }

  private String leseText(Uri uri) {
    java.io.InputStream strom = null;
    try {
      strom = getContentResolver().openInputStream(uri);
      if (strom == null) return null;
      java.io.BufferedReader leser = new java.io.BufferedReader(
          new java.io.InputStreamReader(strom, "UTF-8"));
      StringBuilder ergebnis = new StringBuilder();
      char[] puffer = new char[8192];
      int gelesen;
      // The limit is checked before each append, so the result can exceed MAX_GPX_ZEICHEN by up to
      // 8,191 characters; the rest of the stream is not read.
      while ((gelesen = leser.read(puffer)) > 0 && ergebnis.length() < MAX_GPX_ZEICHEN)
        ergebnis.append(puffer, 0, gelesen);
      leser.close();
      return ergebnis.toString();
    } catch (Exception e) {
      return null;
    } finally {
      // The stream is closed again in finally, which also covers the failure paths.
      if (strom != null) try { strom.close(); } catch (Exception ignored) {}
    }
  }

  // Content-URIs tragen den Dateinamen nicht im letzten Pfadsegment,
  // darum fragt der Resolver den OpenableColumns.DISPLAY_NAME ab.
  private String dateiname(Uri uri) {
    String name = null;
    android.database.Cursor zeiger = null;
    try {
      // Content URIs often carry no file name in their path, so the resolver's DISPLAY_NAME column
      // is asked first.
      zeiger = getContentResolver().query(uri, null, null, null, null);
      if (zeiger != null && zeiger.moveToFirst()) {
        int spalte = zeiger.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
        if (spalte >= 0) name = zeiger.getString(spalte);
      }
    } catch (Exception ignored) {
    } finally {
      if (zeiger != null) try { zeiger.close(); } catch (Exception ignored) {}
    }
    // Falls back to the last path segment and then to "Tour.gpx".
    if (name == null) name = uri.getLastPathSegment();
    return name == null ? "Tour.gpx" : name;
  }

  // travelbuddy://auth?ticket=… tauscht das Ticket gegen eine Sitzung.
  private void handleLoginIntent(Intent intent) {
    Uri uri = intent == null ? null : intent.getData();
    if (uri == null || !"travelbuddy".equals(uri.getScheme()) || !"auth".equals(uri.getHost())) return;
    String ticket = uri.getQueryParameter("ticket");
    // Tickets shorter than 30 characters are ignored without contacting the server.
    if (ticket == null || ticket.length() < 30) return;
    // The exchange is network I/O, so it runs off the UI thread.
    new Thread(() -> exchangeLoginTicket(ticket)).start();
  }

  private void exchangeLoginTicket(String ticket) {
    HttpURLConnection connection = null;
    try {
      // Posts the ticket as JSON to the exchange endpoint with 15 s connect and read timeouts.
      connection = (HttpURLConnection) new URL(APP_URL + "api/auth/native-exchange").openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setDoOutput(true);
      byte[] body = new JSONObject().put("ticket", ticket).toString().getBytes("UTF-8");
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      // A non-200 status, an empty session or an exception ends quietly and leaves the page as it
      // is.
      if (connection.getResponseCode() != 200) return;
      StringBuilder response = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        String line;
        while ((line = reader.readLine()) != null) response.append(line);
      }
      String session = new JSONObject(response.toString()).optString("session", "");
      if (session.isEmpty()) return;
      // The session becomes a cookie valid for 2,592,000 s, 30 days, sent only over HTTPS and
      // hidden from page scripts.
      applyWebViewSession("tb_session=" + session + "; Path=/; Max-Age=2592000; HttpOnly; Secure; SameSite=Lax");
    } catch (Exception ignored) {
      // The WebView still shows a recoverable login page; no tokens are logged.
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  private void enterImmersiveMode() {
    View decor = getWindow().getDecorView();
    // The legacy visibility flags cover older Android; from Android 11 the insets controller hides
    // the bars as well.
    int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    decor.setSystemUiVisibility(flags);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController controller = decor.getWindowInsetsController();
      if (controller != null) {
        controller.hide(WindowInsets.Type.systemBars());
        // A swipe shows the bars briefly; they hide again by themselves.
        controller.setSystemBarsBehavior(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Immersive mode is reapplied 300 ms after every resume.
    getWindow().getDecorView().postDelayed(this::enterImmersiveMode, 300);
    // Only after a real background phase: a version check after 180 ms and a silent update check
    // after 6 s.
    if (wasInBackground && webView != null) {
      wasInBackground = false;
      webView.postDelayed(this::reloadIfNewVersion, 180);
      webView.postDelayed(this::pruefeApkAktualisierung, 6000);
    }
  }

  // Lädt die Web-App nur neu, wenn der Server eine andere Version meldet.
  // Ein frischer GPX-Import schiebt die Prüfung bis zu GPX_WARTET_MS hinaus.
  private void reloadIfNewVersion() {
    if (webView == null) return;
    // While a GPX import is younger than GPX_WARTET_MS, the check is retried every 2 s; after that
    // the timestamp is cleared and the check runs. With an import 5 s old, the check runs about 30
    // s after the import.
    if (gpxImportSeit != 0) {
      if (SystemClock.elapsedRealtime() - gpxImportSeit < GPX_WARTET_MS)
        { webView.postDelayed(this::reloadIfNewVersion, 2000); return; }
      gpxImportSeit = 0;
    }
    // The script compares the running version in self.TRAVELBUDDY_VERSION with the number found in
    // a freshly fetched version.js that bypasses the cache, and reloads only when they differ; any
    // failure, including being offline, leaves the page alone.
    String skript =
        "(function(){try{var running=self.TRAVELBUDDY_VERSION||'';"
        + "fetch('/js/version.js?check='+Date.now(),{cache:'no-store'})"
          + ".then(function(r){return r.ok?r.text():null;})"
          + ".then(function(t){if(!t)return;var m=t.match(/TRAVELBUDDY_VERSION[^0-9]*([0-9][0-9.]*)/);"
            + "if(m&&m[1]!==running)location.reload();})"
          + ".catch(function(){});}catch(e){}})();void 0;";
    webView.evaluateJavascript(skript, null);
  }

  @Override protected void onPause() {
    super.onPause();
    wasInBackground = true;
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      getWindow().getDecorView().postDelayed(this::enterImmersiveMode, 350);
    }
  }

  private boolean hasLocationPermission() {
    // Either fine or coarse location is enough.
    return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }


  @Override public void onRequestPermissionsResult(
      int requestCode,
      @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == DOWNLOAD_WRITE_REQUEST) {
      // The parked download is taken and cleared before retrying, so a second result cannot start
      // it twice.
      boolean granted = grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      String url = pendingDownloadUrl;
      String userAgent = pendingDownloadUserAgent;
      pendingDownloadUrl = null;
      pendingDownloadUserAgent = null;
      if (granted) downloadFile(url, userAgent);
      else Toast.makeText(this, "Speicherberechtigung für den APK-Download fehlt.",
                          Toast.LENGTH_LONG).show();
      return;
    }
    if (requestCode == MIKROFON_REQUEST) {
      // Listening is not restarted here; the page is told to let the user try again.
      boolean erlaubt = grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      meldeSprachErgebnis(null, erlaubt
          ? "Mikrofon ist jetzt frei – bitte noch einmal"
          : "Ohne Mikrofon keine Sprachfrage", false);
      return;
    }
    // A location result answers the waiting WebView prompt with the permission state now held,
    // then clears it.
    if (requestCode != LOCATION_REQUEST || pendingGeolocation == null) return;
    pendingGeolocation.invoke(pendingOrigin, hasLocationPermission(), false);
    pendingGeolocation = null;
    pendingOrigin = null;
  }

  // Ist TravelBuddy der Standard-Startbildschirm?
  private boolean istLauncher() {
    try {
      // Same check as in fensterInfo, returned as a boolean.
      Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      android.content.pm.ResolveInfo r = getPackageManager().resolveActivity(
              home, PackageManager.MATCH_DEFAULT_ONLY);
      return r != null && r.activityInfo != null
          && getPackageName().equals(r.activityInfo.packageName);
    } catch (Throwable e) { return false; }
  }

  // Als Startbildschirm schließt Zurück die App nicht.
  @Override
  public void onBackPressed() {
    // Back first walks the WebView history.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
      return;
    }
    if (istLauncher()) return;
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // Releases each resource acquired elsewhere; every step tolerates resources that were never
    // created.
    stopWatchingWifiPanel();
    setNarrationAudioFocusInternal(false);
    if (spotifyRemote != null) {
      try { SpotifyAppRemote.disconnect(spotifyRemote); } catch (Throwable ignored) {}
      spotifyRemote = null;
    }
    // stop ends any running utterance before shutdown releases the engine.
    if (nativeTts != null) { nativeTts.stop(); nativeTts.shutdown(); }
    if (spracheErkenner != null) {
      try { spracheErkenner.destroy(); } catch (Throwable ignored) {}
      spracheErkenner = null;
    }
    if (apkDownloadFertig != null) {
      // Unregistering is wrapped because the receiver may already be gone.
      try { unregisterReceiver(apkDownloadFertig); } catch (Exception ignored) {}
      apkDownloadFertig = null;
    }
    super.onDestroy();
  }
}
