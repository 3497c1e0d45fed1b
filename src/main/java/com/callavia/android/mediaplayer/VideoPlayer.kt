/*
 * Keeps at most one VideoView as the player: play stops a different previous view first,
 * pauseVideo pauses the current one, and releasePlayer stops and forgets it.
 */
package com.callavia.android.mediaplayer

import android.net.Uri
import android.widget.VideoView

/**
 * The video an article screen plays, if any.
 */
object VideoPlayer {
    private var player: VideoView? = null

    fun play(view: VideoView, url: String) {
        if (player !== view) releasePlayer()
        player = view
        view.setVideoURI(Uri.parse(url))
        view.start()
    }

    fun pauseVideo() {
        player?.pause()
    }

    fun releasePlayer() {
        player?.stopPlayback()
        player = null
    }
}
