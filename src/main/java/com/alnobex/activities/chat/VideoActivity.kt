/*
 * Plays one video full screen with ExoPlayer and closes itself when playback reaches the end, or
 * at once when no source is supplied. onCreate reads the source from the launching intent, builds
 * the player, binds it to the layout's player view and starts playback. A state listener calls
 * finish when playback ends. The player field is only assigned when a source exists.
 */
package com.alnobex.activities.chat

import android.net.Uri
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.alnobex.R
import com.alnobex.utility.Constants
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

class VideoActivity : AppCompatActivity() {

    var mVideoPath: String = ""
    lateinit var player: SimpleExoPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title feature must be requested before setContentView adds content, because Android
        // throws if it is requested afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_video)

        if (intent.hasExtra(Constants.NOTIFI_URL)) {
            mVideoPath = intent.getStringExtra(Constants.NOTIFI_URL)
        }
        // This extra is read after the URL extra, so the path value wins when both are present.
        if (intent.hasExtra(Constants.NOTIFI_PATH)) {
            mVideoPath = intent.getStringExtra(Constants.NOTIFI_PATH)
        }

        val videoView = findViewById<VideoView>(R.id.mVideoView)
        videoView.setOnCompletionListener { finish() }

        // An empty value means neither extra supplied a source, so the activity finishes without
        // building a player.
        if (mVideoPath.isNotEmpty()) {
            player = ExoPlayerFactory.newSimpleInstance(this, DefaultTrackSelector())

            val mVideoView: SimpleExoPlayerView = findViewById(R.id.mExoView)
            mVideoView.player = player
            // DefaultDataSourceFactory chooses a data source by URI scheme, so one pipeline serves
            // both network URLs and local file paths.
            val dataSourceFactory =
                DefaultDataSourceFactory(this, "exoplayer-codelab")

            val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(Uri.parse(mVideoPath))

            player.prepare(mediaSource)
            // Playback begins once preparation has buffered enough, without waiting for a user
            // tap.
            player.playWhenReady = true
            player.addListener(object : Player.DefaultEventListener() {
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    super.onPlayerStateChanged(playWhenReady, playbackState)

                    // Stopping before finish halts playback right away; onDestroy still releases
                    // the player afterwards.
                    if (playbackState == Player.STATE_ENDED) {
                        player.stop()
                        finish()
                    }

                }
            })
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // The player is only created when a video path was supplied
        if (::player.isInitialized) {
            player.stop()
            player.release()
        }
        super.onDestroy()
    }
}
