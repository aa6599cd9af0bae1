package com.evbetia.player.platform.impl.ui.view.video

import android.content.Context
import com.evbetia.player.platform.impl.ui.view.video.mediaplayer.VideoPlayerView

/**
 * Creates the player view for a video: the MediaPlayer view on a SurfaceView.
 */
fun getVideoView(context: Context): IVideoPlayerView = VideoPlayerView(context)
