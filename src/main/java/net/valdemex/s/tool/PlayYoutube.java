/*
 * Plays one YouTube video full screen: the video ID comes from the intent's code extra, and the
 * player view is initialised with the key stored in resources, loading the video once
 * initialisation succeeds.
 */
package net.valdemex.s.tool;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import net.valdemex.s.R;

public class PlayYoutube extends YouTubeBaseActivity {
    Button playButton;
    YouTubePlayerView playerView;
    YouTubePlayer.OnInitializedListener initListener;
    String videoCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_youtube);

        Intent intent =  getIntent();
        if(intent != null) {
            videoCode = intent.getStringExtra("code");
        }

        // A missing intent, a missing extra or an empty string all fall back to the fixed video ID
        // below.
        if(videoCode == null || videoCode.isEmpty()) {
            videoCode = "JDKhD-QNcvM";
        }

        playButton = findViewById(R.id.youtubeButton);
        playerView = findViewById(R.id.youtubeView);

        initListener = new YouTubePlayer.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                // Youtube 플레이어해서 소스를 읽어온 뒤 플레이어를 플레이할 수 있도록 해주는 부분
                youTubePlayer.setFullscreen(true);
                // Runs after initialize has returned, so it reads videoCode as left by onCreate.
                youTubePlayer.loadVideo(videoCode);
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult initResult) {

            }
        };

        // Initialisation is asynchronous; the listener above later receives either the player or
        // the failure result.
        playerView.initialize(getResources().getString(R.string.youtube_key), initListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
