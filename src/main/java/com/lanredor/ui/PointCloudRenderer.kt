/*
 * Renders on the GL thread. setPointCloud stores a cloud that the next onDrawFrame uploads into
 * position and colour buffers. Each frame builds a matrix from rotationX, rotationY and zoom
 * before drawing the points and axes. onSurfaceCreated must run first to build the program. A
 * non-null onCapture is used once, to read the drawn frame back as a bitmap.
 */
package com.lanredor.ui

import android.graphics.Bitmap
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.lanredor.parser.PointCloud
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/** Draws the cloud as points, fitted, turned and zoomed, and the axes in red, green, blue. */
class PointCloudRenderer : GLSurfaceView.Renderer {
    var showAxes = true
    var colorByHeight = false
    var rotationX = 0f
    var rotationY = 0f
    var zoom = 1f
    /** Gets the next frame. */
    var onCapture: ((Bitmap) -> Unit)? = null

    /**
     * Holds a cloud until the GL thread takes it, so only the last one set before a frame is
     * uploaded.
     */
    private val pending = AtomicReference<PointCloud>()
    /** Positions, file colours, height colours. */
    private var buffers = emptyList<FloatBuffer>()
    private var program = 0
    private var width = 1
    private var height = 1
    // Origin and tip of each axis.
    private val axes = listOf(buffer(FloatArray(18) { if (it / 3 % 2 == 1 && it % 3 == it / 6) 1f else 0f }),
        buffer(FloatArray(18) { if (it % 3 == it / 6) 1f else 0f }))

    fun setPointCloud(cloud: PointCloud) = pending.set(cloud)

    fun resetView() {
        rotationX = 0f
        rotationY = 0f
        zoom = 1f
    }

    fun toggleColorMode() {
        colorByHeight = !colorByHeight
    }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        glClearColor(0.1f, 0.1f, 0.12f, 1f)
        program = glCreateProgram()
        for ((type, source) in listOf(
            GL_VERTEX_SHADER to "uniform mat4 mvp; attribute vec3 position, colour; varying vec3 v; void main() " +
                "{ gl_Position = mvp * vec4(position, 1.0); gl_PointSize = 3.0; v = colour; }",
            GL_FRAGMENT_SHADER to "precision mediump float; varying vec3 v; void main() { gl_FragColor = vec4(v, 1.0); }"
        )) {
            val shader = glCreateShader(type)
            glShaderSource(shader, source)
            glCompileShader(shader)
            glAttachShader(program, shader)
        }
        // Locations must be bound before linking; fixing position at 0 and colour at 1 is what
        // lets draw pass buffers by position.
        glBindAttribLocation(program, 0, "position")
        glBindAttribLocation(program, 1, "colour")
        glLinkProgram(program)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        glViewport(0, 0, width, height)
        this.width = width
        this.height = height
    }

    override fun onDrawFrame(gl: GL10?) {
        pending.getAndSet(null)?.let { upload(it) }
        glClear(GL_COLOR_BUFFER_BIT)
        val mvp = FloatArray(16)
        // Multiplied in this order, a vertex is scaled first, then turned about Y and X, then
        // moved 4 units away into the 45-degree view.
        Matrix.perspectiveM(mvp, 0, 45f, width.toFloat() / height, 0.1f, 100f)
        Matrix.translateM(mvp, 0, 0f, 0f, -4f)
        Matrix.rotateM(mvp, 0, rotationX, 1f, 0f, 0f)
        Matrix.rotateM(mvp, 0, rotationY, 0f, 1f, 0f)
        Matrix.scaleM(mvp, 0, zoom, zoom, zoom)
        glUseProgram(program)
        glUniformMatrix4fv(glGetUniformLocation(program, "mvp"), 1, false, mvp, 0)
        // Three floats per point give the count; colour buffer 2 holds height colours, and buffer
        // 1 holds file colours.
        if (buffers.isNotEmpty()) draw(GL_POINTS, buffers[0].capacity() / 3, buffers[0], buffers[if (colorByHeight) 2 else 1])
        if (showAxes) draw(GL_LINES, 6, axes[0], axes[1])
        val capture = onCapture ?: return
        // Cleared before reading, so each request captures just one frame.
        onCapture = null
        val pixels = ByteBuffer.allocateDirect(width * height * 4)
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
        val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { copyPixelsFromBuffer(pixels) }
        // GL's rows run bottom up.
        capture(Bitmap.createBitmap(frame, 0, 0, width, height, android.graphics.Matrix().apply { preScale(1f, -1f) }, false))
    }

    private fun draw(mode: Int, n: Int, vararg attributes: FloatBuffer) {
        // Attribute i gets the i-th buffer, at three floats per vertex.
        attributes.forEachIndexed { i, data ->
            glVertexAttribPointer(i, 3, GL_FLOAT, false, 0, data)
            glEnableVertexAttribArray(i)
        }
        glDrawArrays(mode, 0, n)
    }

    /** Fits the cloud into [-1, 1]; heights run blue to red. */
    private fun upload(cloud: PointCloud) = with(cloud) {
        // Each entry is twice the centre; the position step below halves it.
        val centre = floatArrayOf(minX + maxX, minY + maxY, minZ + maxZ)
        // The longest extent spans 2 units, and the floor keeps a single point or a flat cloud
        // from dividing by zero. With x from 0 to 10, scale is 0.2 and x 10 maps to (10 − 5) × 0.2
        // = 1.
        val scale = 2 / maxOf(maxX - minX, maxY - minY, maxZ - minZ, 1e-6f)
        val depth = maxOf(maxZ - minZ, 1e-6f)
        buffers = listOf(
            FloatArray(xyz.size) { (xyz[it] - centre[it % 3] / 2) * scale },
            FloatArray(xyz.size) { i -> rgb?.let { (it[i / 3] shr (16 - i % 3 * 8) and 255) / 255f } ?: 0.9f },
            FloatArray(xyz.size) { i ->
                val t = (xyz[i / 3 * 3 + 2] - minZ) / depth
                // Red rises with height, blue falls, and green peaks halfway: t 0.25 gives 0.25,
                // 0.5 and 0.75.
                when (i % 3) { 0 -> t; 1 -> 1 - Math.abs(2 * t - 1); else -> 1 - t }
            }
        ).map(::buffer)
    }

    /**
     * Direct storage in native order, as GL needs, rewound so reads start at the first float.
     */
    private fun buffer(data: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(data).position(0) }
}
