/*
 * Wraps a PointCloudRenderer in a GLSurfaceView that draws only on request, so each gesture
 * changes the renderer's fields and then calls requestRender.
 */
package com.lanredor.ui

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/** Turns the cloud by a drag, zooms by a pinch; the hosting activity gets screenshots. */
class PointCloudView(context: Context, attrs: AttributeSet? = null) : GLSurfaceView(context, attrs) {
    interface ScreenshotListener {
        fun onScreenshotReady(bitmap: Bitmap)
    }

    val renderer = PointCloudRenderer()
    private var lastX = 0f
    private var lastY = 0f
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            renderer.zoom *= detector.scaleFactor
            requestRender()
            return true
        }
    })

    init {
        // The GLES 2 context is set before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
            // One pointer turns the view one degree per 4 pixels. lastX and lastY update on every
            // event, so each move is measured from the previous event.
            renderer.rotationY += (event.x - lastX) / 4
            renderer.rotationX += (event.y - lastY) / 4
            requestRender()
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    fun takeScreenshot() {
        // The capture callback runs on the GL thread. post hands the bitmap to the UI thread, and
        // a context that is not a ScreenshotListener gets nothing.
        renderer.onCapture = { bitmap -> post { (context as? ScreenshotListener)?.onScreenshotReady(bitmap) } }
        requestRender()
    }
}
