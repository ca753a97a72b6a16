package at.zalvirio.travelbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private MainActivity activity;
  private WebView webView;

  private void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void startShowsTheWebAppWithTheBridge() {
    start();
    ShadowWebView shadow = shadowOf(webView);
    assertEquals("https://app.reisehelfer.example/", shadow.getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled());
    assertTrue(webView.getSettings().getDomStorageEnabled());
    assertTrue(webView.getSettings().getUserAgentString().endsWith(" TravelBuddyAndroid/1.5.72"));
    assertNotNull(shadow.getJavascriptInterface("TravelBuddyNative"));
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    assertEquals("at.zalvirio.travelbuddy", activity.getPackageName());
  }
}
