/*
 * Robolectric tests drive MainActivity through buttons, intents, dialogs and synthetic touches,
 * polling with await where results arrive later. They also check that every writer's output reads
 * back through its parser and that binary PCD and PLY bodies decode. PLY, a two-point ascii cloud,
 * is the default file content.
 */
package com.lanredor

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.*
import android.view.MotionEvent.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import com.lanredor.parser.*
import com.lanredor.ui.PointCloudView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val info get() = activity.findViewById<TextView>(R.id.infoText).text.toString()
    private val renderer get() = activity.findViewById<PointCloudView>(R.id.pointCloudView).renderer

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        // FileProvider keeps the first test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup brings the activity to a resumed, visible state before a test touches it.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Idles the main looper and checks up to 200 times, 25 ms apart, so about 5 seconds pass
     * before the test fails.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out")
    }

    /**
     * Writes text into the app's cache folder and returns a file Uri to it.
     */
    private fun file(name: String, text: String = PLY) =
        Uri.fromFile(File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText(text) })

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Waits for the chooser the activity starts and returns the intent it wraps.
     */
    private fun shared(): Intent {
        await { shadowOf(activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        return shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun startShowsToolbarButtonsAndHidesProgress() {
        launch()
        assertEquals("Point Cloud Viewer", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertTrue(activity.findViewById<TextView>(R.id.buildTimeText).text.startsWith("Build: "))
        val buttons = listOf(R.id.btnOpenFile, R.id.btnOpenUrl, R.id.btnReset, R.id.btnColor, R.id.btnAxes, R.id.btnScreenshot, R.id.btnExport)
        assertTrue(buttons.all { activity.findViewById<View>(it).isShown })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun pickedFileIsShown() {
        launch()
        click(R.id.btnOpenFile)
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(file("pick.ply")))
        // The two PLY points give ranges 0–1, 0–2 and 0–3, shown to two decimals.
        await { info == "File: pick.ply\nPoints: 2\nRange: [0.00, 1.00] x [0.00, 2.00] x [0.00, 3.00]" }
    }

    @Test
    fun sharedFilesAreShownAndUnreadableOnesRefused() {
        launch(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("a.obj", "v 1 2 3\nv 4 5 6\n")))
        await { info.startsWith("File: a.obj\nPoints: 2\n") }
        // A two-byte .las file fails LasParser's 227-byte minimum, so the error toast appears
        // while the earlier cloud stays.
        val unreadable = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file("c.las", "no")))
        controller.newIntent(unreadable)
        await { toast() == activity.getString(R.string.error_loading) }
        assertTrue(info.startsWith("File: a.obj"))
    }

    @Test
    fun urlsAreLoadedThroughTheDialogAndViewIntents() {
        // Port 0 takes any free port. The server answers /scan.ply with 200 and anything else with
        // 404, sending the same body either way.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") {
            it.sendResponseHeaders(if (it.requestURI.path == "/scan.ply") 200 else 404, 0)
            it.responseBody.use { body -> body.write(PLY.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}/"
        try {
            launch()
            click(R.id.btnOpenUrl)
            val field = dialog().findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText
            assertEquals("http://", field.text.toString())
            // The wait below expects the query string to be left out of the shown file name.
            field.setText(base + "scan.ply?v=2")
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            await { info.startsWith("File: scan.ply\nPoints: 2\n") }
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(base + "gone.pcd")))
            await { toast() == "HTTP 404" }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun buttonsAndTouchChangeTheRenderer() {
        launch()
        // Each click flips one flag. Starting with height colours off and axes on, the two passes
        // expect true/false and then false/true.
        for (on in listOf(true, false)) {
            click(R.id.btnColor)
            click(R.id.btnAxes)
            assertEquals(listOf(on, !on), listOf(renderer.colorByHeight, renderer.showAxes))
        }
        // Builds a MotionEvent with one pointer per x value, every pointer at y 100.
        fun touch(action: Int, vararg x: Float) = activity.findViewById<View>(R.id.pointCloudView).dispatchTouchEvent(
            obtain(0, 0, action, x.size, Array(x.size) { PointerProperties().apply { id = it } },
                Array(x.size) { PointerCoords().apply { this.x = x[it]; y = 100f } }, 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(ACTION_DOWN, 100f)
        touch(ACTION_MOVE, 180f)
        // The 80-pixel drag at one degree per 4 pixels gives 20 degrees.
        assertEquals(20f, renderer.rotationY, 0f)
        // A second pointer at 300 starts a pinch with a 200-pixel span.
        touch(ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 100f, 300f)
        touch(ACTION_MOVE, 50f, 350f)
        touch(ACTION_MOVE, 0f, 400f)
        // The span widens to 300 and then 400. The expected zoom is 400/300, the ratio of the last
        // step, with the first move only starting the pinch.
        assertEquals(4 / 3f, renderer.zoom, 0.01f)
        click(R.id.btnReset)
        assertEquals(listOf(0f, 0f, 1f), listOf(renderer.rotationX, renderer.rotationY, renderer.zoom))
    }

    @Test
    fun screenshotIsSharedAsPng() {
        launch()
        click(R.id.btnScreenshot)
        // In the GL thread's place:
        renderer.onSurfaceCreated(null, null)
        // Drawing this 8 by 4 pixel frame runs the capture that the click set up.
        renderer.onSurfaceChanged(null, 8, 4)
        renderer.onDrawFrame(null)
        val intent = shared()
        assertEquals("image/png", intent.type)
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.lanredor.fileprovider", uri.authority)
        assertTrue(File(activity.externalCacheDir, "screenshots/" + uri.lastPathSegment).isFile)
    }

    @Test
    fun exportNeedsACloudAndSharesTheWrittenFile() {
        launch()
        click(R.id.btnExport)
        // With no cloud loaded, export only shows the no_points toast.
        assertEquals(activity.getString(R.string.no_points), toast())
        controller.newIntent(Intent(Intent.ACTION_VIEW, file("e.ply")))
        await { info.startsWith("File: e.ply") }
        click(R.id.btnExport)
        // Item 2 is the format whose output is shared as text/plain and read back with ObjParser
        // below.
        dialog().listView.performItemClick(null, 2, 2)
        assertEquals("text/plain", shared().type)
        assertEquals(activity.getString(R.string.export_success), toast())
        // The test expects exactly one file in the exports folder.
        val written = File(activity.externalCacheDir, "exports").listFiles()!!.single()
        assertArrayEquals(floatArrayOf(0f, 0f, 0f, 1f, 2f, 3f), ObjParser.parse(written.inputStream())!!.xyz, 0f)
    }

    private fun assertCloud(xyz: FloatArray, rgb: IntArray, cloud: PointCloud?) {
        // 0.0005 is half of LAS's 0.001 scale, covering its millimetre rounding.
        assertArrayEquals(xyz, cloud!!.xyz, 0.0005f)
        assertArrayEquals(rgb, cloud.rgb)
    }

    @Test
    fun writtenFilesReadBackThroughTheirParsers() {
        // Negative, fractional and large coordinates, and colours with 0x00, 0x80 and 0xFF
        // channels, go through all four formats using one temporary file.
        val cloud = PointCloud(floatArrayOf(1.5f, -2.25f, 3f, 100.125f, 0.001f, -7.5f), intArrayOf(0xFF8000, 0x0080FF))
        val file = File.createTempFile("cloud", null)
        with(PointCloudWriter) {
            for ((write, parse) in listOf(::writePcd to PcdParser::parse, ::writePly to PlyParser::parse, ::writeObj to ObjParser::parse, ::writeLas to LasParser::parse)) {
                write(cloud, file)
                assertCloud(cloud.xyz, cloud.rgb!!, file.inputStream().use(parse))
            }
        }
    }

    @Test
    fun binaryPcdAndPlyAreRead() {
        // In binary, a TYPE F rgb column is read as unsigned bits, so the int 0x123456 survives.
        // Columns are found by name, so the floats 3, 1, 2 after rgb give x 1, y 2, z 3.
        val pcd = "FIELDS rgb z x y\nSIZE 4 4 4 4\nTYPE F F F F\nPOINTS 1\nDATA binary\n".toByteArray() +
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(0x123456).putFloat(3f).putFloat(1f).putFloat(2f).array()
        assertCloud(floatArrayOf(1f, 2f, 3f), intArrayOf(0x123456), PcdParser.parse(pcd.inputStream()))
        // Big-endian, which is the ByteBuffer default: three uchar colours, a double, a float and
        // a signed short make a 17-byte record. The face element's list property is ignored.
        val ply = ("ply\nformat binary_big_endian 1.0\nelement vertex 1\nproperty uchar red\nproperty uchar green\n" +
            "property uchar blue\nproperty double x\nproperty float y\nproperty short z\nelement face 0\n" +
            "property list uchar int vertex_indices\nend_header\n").toByteArray() +
            ByteBuffer.allocate(17).put(0x12).put(0x34).put(0x56).putDouble(1.0).putFloat(2f).putShort(-3).array()
        assertCloud(floatArrayOf(1f, 2f, -3f), intArrayOf(0x123456), PlyParser.parse(ply.inputStream()))
    }

    private companion object {
        /**
         * Two uncoloured points, (0, 0, 0) and (1, 2, 3).
         */
        const val PLY = "ply\nformat ascii 1.0\nelement vertex 2\nproperty float x\nproperty float y\nproperty float z\nend_header\n0 0 0\n1 2 3\n"
    }
}
