/*
 * Runs a media session service whose single session wraps an ExoPlayer built in onCreate, and
 * every connecting controller is given that session. onDestroy releases the player before the
 * session and clears the field.
 */
package com.norbefen.pro

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    /**
     * Gives null before onCreate and after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build();
        mediaSession = MediaSession.Builder(this, player).build();
    }

    override fun onDestroy() {
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        super.onDestroy()
    }
}
