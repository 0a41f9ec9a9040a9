// Stand-in for the YouTube Android Player API's YouTubePlayerView (not the real API): a plain renderer that
// plays nothing and shows the id of the video it was asked to load.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void setFullscreen(boolean fullscreen) {
                // The stand-in has no separate full-screen mode.
            }

            @Override
            public void loadVideo(String videoId) {
                setText(videoId);
            }
        }, false);
    }
}
