// Stand-in for the Spotify App Remote SDK's Connector (see SpotifyAppRemote).
package com.spotify.android.appremote.api;

public interface Connector {
  interface ConnectionListener {
    void onConnected(SpotifyAppRemote remote);

    void onFailure(Throwable error);
  }
}
