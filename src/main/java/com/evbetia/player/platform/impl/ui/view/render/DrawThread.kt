/*
 * Runs a render loop on its own thread, drawing frames through ICanvasRenderer onto canvases from
 * ICanvasProvider. run waits until sizeChanged is true. It then reinitializes the renderer
 * whenever that flag is set and calls the frame callback directly with the current nanosecond
 * time. sizeChanged and finished are volatile so other threads can request a resize or a stop, and
 * quit also interrupts any sleep.
 */
package com.evbetia.player.platform.impl.ui.view.render

import android.graphics.Canvas
import android.view.Choreographer
import com.evbetia.player.util.TimeStatCounter

class DrawThread(
    private val canvasCallback: ICanvasProvider,
    private val renderer: ICanvasRenderer,
    var surfaceWidth: Int,
    var surfaceHeight: Int
) : Thread() {

    /**
     * Starts true, so run skips its wait and initializes the renderer before the first frame.
     */
    @Volatile
    var sizeChanged: Boolean = true

    @Volatile
    var finished: Boolean = false

    private var animationStartTime: Long = 0L
    private var animationTime: Long = 0

    private val drawStatsCounter = TimeStatCounter()

    private var frameCallback: Choreographer.FrameCallback = Choreographer.FrameCallback { frameTimeNanos: Long ->
        if (!finished) {
            // Only the first frame time is recorded; 0 means not yet set.
            if (animationStartTime == 0L) {
                animationStartTime = frameTimeNanos
            }
            animationTime = frameTimeNanos

            val canvas = canvasCallback.lockCanvas()
            canvas?.let {
                try {
                    onRender(canvas, animationTime)
                }
                catch (ex: Exception) {
                    ex.printStackTrace()
                    finished = true
                }
                finally {
                    canvasCallback.unlockCanvasAndPost(it)
                }
            } ?: run {
                // With no canvas available, the loop backs off 30 ms before trying again.
                try {
                    sleep(30)
                }
                catch (e: Exception) {
                    finished = true
                }
            }

            try {
                // A 5 ms pause after every frame caps the rate; e.g. a 10 ms draw gives at most
                // about 66 frames per second.
                sleep(5)
            } catch (e: InterruptedException) {
                finished = true
            }
        }
    }

    fun onRender(canvas: Canvas, animationTime: Long) {
        drawStatsCounter.start()
        renderer.setCanvas(canvas)
        renderer.onDrawFrame(animationTime)
        renderer.setCanvas(null)
        drawStatsCounter.end()
    }

    val isFinished: Boolean
        get() = isInterrupted || this.finished

    override fun run() {
        while (!sizeChanged) {
            try {
                sleep(30)
            } catch (e: InterruptedException) {
                finished = true
                return
            }
        }
        while (!isFinished) {
            if (sizeChanged) {
                // Reads each size once so destroy and initialize in this pass use the same pair.
                val currentSurfaceWidth = surfaceWidth
                val currentSurfaceHeight = surfaceHeight

                renderer.destroy()
                renderer.initialize(currentSurfaceWidth, currentSurfaceHeight)
                sizeChanged = false
            }

            frameCallback.doFrame(System.nanoTime())
        }
        // Releases renderer resources once the loop ends.
        renderer.destroy()
    }

    fun quit() {
        finished = true
        interrupt()
    }
}
