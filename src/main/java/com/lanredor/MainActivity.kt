/*
 * Loads a point cloud from a picked document, a shared or viewed intent URI, or an HTTP(S) URL,
 * and shows it in a PointCloudView with controls for view reset, colour mode, axes, screenshot
 * sharing and export. Each load picks a parser from the file-name extension, reads and parses on
 * the IO dispatcher, then switches to Main to hand the cloud to the renderer, store it and show
 * its bounds. currentPointCloud is the state the load paths share with export. It is replaced only
 * by a successful parse. Screenshots and exports are written under externalCacheDir and shared
 * through a FileProvider URI.
 */
package com.lanredor

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.lanredor.parser.LasParser
import com.lanredor.parser.ObjParser
import com.lanredor.parser.PcdParser
import com.lanredor.parser.PlyParser
import com.lanredor.parser.PointCloud
import com.lanredor.ui.PointCloudView
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements PointCloudView.ScreenshotListener; its callback onScreenshotReady saves and shares a
 * captured bitmap.
 */
class MainActivity : AppCompatActivity(), PointCloudView.ScreenshotListener {
    
    private lateinit var pointCloudView: PointCloudView
    private lateinit var progressBar: ProgressBar
    private lateinit var infoText: TextView
    private lateinit var buildTimeText: TextView
    
    private lateinit var btnOpenFile: ImageButton
    private lateinit var btnOpenUrl: ImageButton
    private lateinit var btnReset: ImageButton
    private lateinit var btnColor: ImageButton
    private lateinit var btnAxes: ImageButton
    private lateinit var btnScreenshot: ImageButton
    private lateinit var btnExport: ImageButton
    
    /**
     * Null until a load succeeds. A failed or null parse leaves the previous cloud in place, so
     * export still writes the last good cloud.
     */
    private var currentPointCloud: PointCloud? = null
    
    /**
     * Registered as a field initializer because Activity Result launchers must be registered
     * before the activity reaches STARTED. A cancelled picker returns a null uri and nothing is
     * loaded.
     */
    private val openDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { loadFromUri(it) }
    }
    
    /**
     * Views and buttons are bound before handleIntent because a launching intent can start a load
     * right away, and that load uses progressBar, infoText and pointCloudView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // 初始化视图
        pointCloudView = findViewById(R.id.pointCloudView)
        progressBar = findViewById(R.id.progressBar)
        infoText = findViewById(R.id.infoText)
        buildTimeText = findViewById(R.id.buildTimeText)
        buildTimeText.text = "Build: 2026-04-23 05:39:31"
        
        // 初始化按钮
        btnOpenFile = findViewById(R.id.btnOpenFile)
        btnOpenUrl = findViewById(R.id.btnOpenUrl)
        btnReset = findViewById(R.id.btnReset)
        btnColor = findViewById(R.id.btnColor)
        btnAxes = findViewById(R.id.btnAxes)
        btnScreenshot = findViewById(R.id.btnScreenshot)
        btnExport = findViewById(R.id.btnExport)
        
        // 设置Toolbar
        setupToolbar()
        
        // 设置按钮监听
        setupButtons()
        
        // 处理Intent
        handleIntent(intent)
    }
    
    /**
     * Lets a share or view intent reach an instance that already exists; it goes through the same
     * handleIntent routing as the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { handleIntent(it) }
    }
    
    private fun setupToolbar() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(true)
    }
    
    private fun setupButtons() {
        btnOpenFile.setOnClickListener {
            // Accepts every MIME type because the parser is chosen later from the display name's
            // extension, not from the type.
            openDocumentLauncher.launch(arrayOf("*/*"))
        }
        
        btnOpenUrl.setOnClickListener {
            showUrlDialog()
        }
        
        btnReset.setOnClickListener {
            // Each toolbar action changes renderer state and then calls requestRender so the
            // change is drawn.
            pointCloudView.renderer.resetView()
            pointCloudView.requestRender()
        }
        
        btnColor.setOnClickListener {
            pointCloudView.renderer.toggleColorMode()
            pointCloudView.requestRender()
        }
        
        btnAxes.setOnClickListener {
            pointCloudView.renderer.showAxes = !pointCloudView.renderer.showAxes
            pointCloudView.requestRender()
        }
        
        btnScreenshot.setOnClickListener {
            takeScreenshotAndShare()
        }
        
        btnExport.setOnClickListener {
            exportPointCloud()
        }
    }
    
    /**
     * Only the first URI of a multiple share is loaded. Any other action, such as a plain launcher
     * start, loads nothing.
     */
    private fun handleIntent(intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SEND -> {
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { uri ->
                    loadFromUri(uri)
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()?.let { uri ->
                    loadFromUri(uri)
                }
            }
            Intent.ACTION_VIEW -> {
                intent.data?.let { uri ->
                    if (uri.scheme == "http" || uri.scheme == "https") {
                        loadFromUrl(uri.toString())
                    } else {
                        loadFromUri(uri)
                    }
                }
            }
        }
    }
    
    private fun loadFromUri(uri: Uri) {
        val filename = getFileName(uri)
        
        // 根据文件扩展名选择解析器
        val parser: (java.io.InputStream) -> PointCloud? = when {
            filename.endsWith(".ply", ignoreCase = true) -> PlyParser::parse
            filename.endsWith(".obj", ignoreCase = true) -> ObjParser::parse
            filename.endsWith(".las", ignoreCase = true) -> LasParser::parse
            else -> PcdParser::parse  // 默认使用PCD解析器
        }
        
        // Turned on from the calling thread before the coroutine starts. The success, null-result
        // and exception paths below each turn it off on Main.
        showLoading(true)
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // use closes the stream after parsing, including when the parser throws.
                contentResolver.openInputStream(uri)?.use { inputStream ->
                    val pointCloud = parser(inputStream)
                    
                    // Parsing stays on IO, but the renderer, views and currentPointCloud are only
                    // touched on Main.
                    withContext(kotlinx.coroutines.Dispatchers.Main) {
                        showLoading(false)
                        if (pointCloud != null) {
                            currentPointCloud = pointCloud
                            pointCloudView.renderer.setPointCloud(pointCloud)
                            pointCloudView.requestRender()
                            updateInfo(filename, pointCloud)
                        } else {
                            Toast.makeText(this@MainActivity, R.string.error_loading, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            } catch (e: Exception) {
                // Catches failures from opening the stream or parsing and shows the exception
                // message.
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    showLoading(false)
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    private fun loadFromUrl(urlString: String) {
        // The name is the text after the last slash, cut at any query. A URL ending in
        // "/scan.las?v=2" gives "scan.las", which selects LasParser.
        val filename = urlString.substringAfterLast('/').substringBefore('?')
        
        // 根据文件扩展名选择解析器
        val parser: (java.io.InputStream) -> PointCloud? = when {
            filename.endsWith(".ply", ignoreCase = true) -> PlyParser::parse
            filename.endsWith(".obj", ignoreCase = true) -> ObjParser::parse
            filename.endsWith(".las", ignoreCase = true) -> LasParser::parse
            else -> PcdParser::parse  // 默认使用PCD解析器
        }
        
        showLoading(true)
        
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                // A URL whose connection is not HTTP makes this cast throw; the catch below then
                // reports it.
                val connection = URL(urlString).openConnection() as HttpURLConnection
                // Both timeouts are in milliseconds: 30 s to connect and 30 s for each blocking
                // read.
                connection.connectTimeout = 30000
                connection.readTimeout = 30000
                connection.requestMethod = "GET"
                connection.connect()
                
                // Only status 200 is parsed. Any other code is reported as a toast such as "HTTP
                // 404".
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.use { inputStream ->
                        val pointCloud = parser(inputStream)
                        
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            showLoading(false)
                            if (pointCloud != null) {
                                currentPointCloud = pointCloud
                                pointCloudView.renderer.setPointCloud(pointCloud)
                                pointCloudView.requestRender()
                                updateInfo(filename, pointCloud)
                            } else {
                                Toast.makeText(this@MainActivity, R.string.error_loading, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    withContext(kotlinx.coroutines.Dispatchers.Main) {
                        showLoading(false)
                        Toast.makeText(this@MainActivity, "HTTP ${connection.responseCode}", Toast.LENGTH_LONG).show()
                    }
                }
                
                // Releases the connection after either branch has finished on Main.
                connection.disconnect()
            } catch (e: Exception) {
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    showLoading(false)
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
    
    private fun showUrlDialog() {
        val editText = EditText(this).apply {
            hint = getString(R.string.enter_url)
            setText("http://")
        }
        
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.open_url)
            .setView(editText)
            .setPositiveButton(R.string.ok) { _, _ ->
                val url = editText.text.toString()
                // Only an empty or whitespace-only entry is ignored; anything else is passed to
                // loadFromUrl.
                if (url.isNotBlank()) {
                    loadFromUrl(url)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    private fun takeScreenshotAndShare() {
        // No bitmap is returned here. A captured bitmap is handled in onScreenshotReady.
        pointCloudView.takeScreenshot()
    }
    
    /**
     * PNG compression and the file write run on IO. The share chooser is started on Main.
     */
    override fun onScreenshotReady(bitmap: Bitmap) {
        lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val file = saveBitmapToCache(bitmap)
                
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    shareImage(file)
                }
            } catch (e: Exception) {
                withContext(kotlinx.coroutines.Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, "Screenshot failed: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    private fun saveBitmapToCache(bitmap: Bitmap): File {
        // Millisecond resolution gives screenshots taken within the same second different names.
        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault())
        val filename = "PCD_Screenshot_${sdf.format(Date())}.png"
        
        // The file must sit under a path exposed by the "${packageName}.fileprovider" authority,
        // otherwise getUriForFile in shareImage throws.
        val dir = File(externalCacheDir, "screenshots")
        dir.mkdirs()
        
        val file = File(dir, filename)
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        
        return file
    }
    
    private fun exportPointCloud() {
        // Taken into a local val so the export coroutine keeps a fixed, non-null cloud even if a
        // new load replaces currentPointCloud in the meantime.
        val pointCloud = currentPointCloud
        if (pointCloud == null) {
            Toast.makeText(this, R.string.no_points, Toast.LENGTH_SHORT).show()
            return
        }
        
        // The chosen label is lowercased and used both as the file suffix and as the writer
        // selector. For example, "LAS" becomes "las", which gives "export_<time>.las" and
        // writeLas.
        val formats = arrayOf("PCD", "PLY", "OBJ", "LAS")
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(R.string.export_format)
            .setItems(formats) { _, which ->
                val format = formats[which].lowercase()
                lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    try {
                        // Second resolution: two exports in the same format within one second get
                        // the same name, and the second overwrites the first.
                        val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                        val filename = "export_${sdf.format(Date())}.$format"
                        val dir = File(externalCacheDir, "exports")
                        dir.mkdirs()
                        val file = File(dir, filename)
                        
                        when (format) {
                            "pcd" -> com.lanredor.parser.PointCloudWriter.writePcd(pointCloud, file)
                            "ply" -> com.lanredor.parser.PointCloudWriter.writePly(pointCloud, file)
                            "obj" -> com.lanredor.parser.PointCloudWriter.writeObj(pointCloud, file)
                            "las" -> com.lanredor.parser.PointCloudWriter.writeLas(pointCloud, file)
                        }
                        
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, R.string.export_success, Toast.LENGTH_SHORT).show()
                            // Only OBJ is shared as text/plain; the other formats use
                            // application/octet-stream. The else branch cannot be reached with the
                            // fixed format list.
                            val mime = when (format) { "ply" -> "application/octet-stream"; "obj" -> "text/plain"; "pcd" -> "application/octet-stream"; "las" -> "application/octet-stream"; else -> "*/*" }
                            shareFile(file, mime)
                        }
                    } catch (e: Exception) {
                        withContext(kotlinx.coroutines.Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    private fun shareFile(file: File, mimeType: String) {
        // The authority must match the FileProvider declared for this package. The read-grant flag
        // lets the receiving app open the cached file.
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, getString(R.string.export)))
    }
    
    private fun shareImage(file: File) {
        val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", file)
        
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        
        startActivity(Intent.createChooser(intent, getString(R.string.share_screenshot)))
    }
    
    /**
     * For content URIs the provider's DISPLAY_NAME column is used. Other schemes use the last path
     * segment. When neither gives a name, the result stays "Unknown".
     */
    private fun getFileName(uri: Uri): String {
        var result = "Unknown"
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (index >= 0) {
                        // A missing column or a null value keeps the "Unknown" default.
                        result = cursor.getString(index) ?: result
                    }
                }
            }
        } else {
            result = uri.lastPathSegment ?: result
        }
        return result
    }
    
    /**
     * Each bound is shown with two decimals in the default locale; a minX of 0.126 shows as
     * "0.13".
     */
    private fun updateInfo(filename: String, pointCloud: PointCloud) {
        val info = buildString {
            append("File: $filename\n")
            append("Points: ${pointCloud.pointCount}\n")
            append("Range: [${String.format("%.2f", pointCloud.minX)}, ${String.format("%.2f", pointCloud.maxX)}] x ")
            append("[${String.format("%.2f", pointCloud.minY)}, ${String.format("%.2f", pointCloud.maxY)}] x ")
            append("[${String.format("%.2f", pointCloud.minZ)}, ${String.format("%.2f", pointCloud.maxZ)}]")
        }
        infoText.text = info
    }
    
    private fun showLoading(show: Boolean) {
        // GONE rather than INVISIBLE, so the hidden bar takes no space in the layout.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }
}
