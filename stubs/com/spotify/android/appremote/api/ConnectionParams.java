// Stand-in for the Spotify App Remote SDK's ConnectionParams: the Spotify app is not rebuilt here
// (see SpotifyAppRemote).
package com.spotify.android.appremote.api;

public final class ConnectionParams {
  private ConnectionParams() {}

  public static final class Builder {
    public Builder(String clientId) {}

    public Builder setRedirectUri(String redirectUri) { return this; }

    public Builder showAuthView(boolean show) { return this; }

    public ConnectionParams build() { return new ConnectionParams(); }
  }
}
