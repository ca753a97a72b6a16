// Stand-in for the Spotify App Remote SDK's PlayerApi: keeps the state of the Spotify app's player
// (see SpotifyAppRemote), so that a run can read what a command did.
package com.spotify.android.appremote.api;

public final class PlayerApi {
  public static final PlayerApi SPOTIFY_PLAYER = new PlayerApi();

  public boolean playing;
  public String trackUri;
  public boolean shuffle;
  public int repeat;
  public int nextSkips;
  public int previousSkips;

  private PlayerApi() {}

  public void resume() { playing = true; }

  public void pause() { playing = false; }

  public void skipNext() { nextSkips++; }

  public void skipPrevious() { previousSkips++; }

  public void play(String uri) {
    trackUri = uri;
    playing = true;
  }

  public void setShuffle(boolean enabled) { shuffle = enabled; }

  public void setRepeat(int mode) { repeat = mode; }
}
