// Stand-in for the Spotify App Remote SDK: the Spotify app, a host program, is not rebuilt here.
// A connection is made when the package com.spotify.music is installed; its commands reach the
// one player of that app, PlayerApi.SPOTIFY_PLAYER.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public final class SpotifyAppRemote {
  private static final String SPOTIFY_PACKAGE = "com.spotify.music";

  private boolean connected = true;

  private SpotifyAppRemote() {}

  public static boolean isSpotifyInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
    boolean installed = isSpotifyInstalled(context);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (installed) listener.onConnected(new SpotifyAppRemote());
      else listener.onFailure(new IllegalStateException("Spotify app is not installed"));
    });
  }

  public static void disconnect(SpotifyAppRemote remote) { remote.connected = false; }

  public boolean isConnected() { return connected; }

  public PlayerApi getPlayerApi() { return PlayerApi.SPOTIFY_PLAYER; }
}
