// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (not the real API): the stand-in
// player always initialises, so no result is ever made.
package com.google.android.youtube.player;

public final class YouTubeInitializationResult {
    private YouTubeInitializationResult() {
    }
}
