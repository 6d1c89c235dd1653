/*
 * Writes a PointCloud as PCD, PLY, OBJ or LAS. The three text formats share text, which writes a
 * header and then one line per point, adding whatever colour text each format asks for. LAS is
 * laid out in one little-endian buffer and written at once.
 */
package com.lanredor.parser

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes a cloud, with its colours, as PCD, PLY, OBJ or LAS. */
object PointCloudWriter {
    fun writePcd(cloud: PointCloud, file: File) {
        val (fields, size, type, count) = if (cloud.rgb != null) listOf("x y z rgb", "4 4 4 4", "F F F U", "1 1 1 1")
            else listOf("x y z", "4 4 4", "F F F", "1 1 1")
        // The packed colour goes out as one decimal integer, which PcdParser reads back through
        // TYPE U.
        text(cloud, file, "VERSION 0.7\nFIELDS $fields\nSIZE $size\nTYPE $type\nCOUNT $count\nWIDTH ${cloud.pointCount}\n" +
            "HEIGHT 1\nVIEWPOINT 0 0 0 1 0 0 0\nPOINTS ${cloud.pointCount}\nDATA ascii\n") { "$it" }
    }

    fun writePly(cloud: PointCloud, file: File) {
        val colours = if (cloud.rgb != null) "property uchar red\nproperty uchar green\nproperty uchar blue\n" else ""
        text(cloud, file, "ply\nformat ascii 1.0\nelement vertex ${cloud.pointCount}\n" +
            "property float x\nproperty float y\nproperty float z\n${colours}end_header\n") { channels(it).joinToString(" ") }
    }

    fun writeObj(cloud: PointCloud, file: File) =
        text(cloud, file, "", "v ") { rgb -> channels(rgb).joinToString(" ") { "${it / 255f}" } }

    /** LAS 1.2, point format 2 or 0; millimetre scale. */
    fun writeLas(cloud: PointCloud, file: File) {
        val rgb = cloud.rgb
        val length = if (rgb != null) 26 else 20
        val n = cloud.pointCount
        val buf = ByteBuffer.allocate(227 + n * length).order(ByteOrder.LITTLE_ENDIAN)
        // Only the first put is relative, writing the signature at bytes 0 to 3; every later put
        // is absolute. Byte 96 holds the point data offset that LasParser reads.
        buf.put("LASF".toByteArray()).put(24, 1).put(25, 2).putShort(94, 227).putInt(96, 227)
        buf.put(104, if (rgb != null) 2 else 0).putShort(105, length.toShort()).putInt(107, n).putInt(111, n)
        val min = listOf(cloud.minX, cloud.minY, cloud.minZ)
        val max = listOf(cloud.maxX, cloud.maxY, cloud.maxZ)
        for (k in 0..2) {
            buf.putDouble(131 + k * 8, 0.001).putDouble(155 + k * 8, min[k].toDouble())
            buf.putDouble(179 + k * 16, max[k].toDouble()).putDouble(187 + k * 16, min[k].toDouble())
        }
        for (p in 0 until n) {
            val at = 227 + p * length
            // Coordinates are stored as whole millimetres above the minimum, which is also the
            // offset: x 100.125 with minimum 1.5 becomes 98625.
            for (k in 0..2) buf.putInt(at + k * 4, Math.round((cloud.xyz[p * 3 + k] - min[k].toDouble()) / 0.001).toInt())
            buf.put(at + 14, 9)
            // Multiplying by 257 spreads 0–255 over 16 bits, so 255 gives 65535, and LasParser's
            // high byte recovers the channel.
            rgb?.let { channels(it[p]).forEachIndexed { k, v -> buf.putShort(at + 20 + k * 2, (v * 257).toShort()) } }
        }
        file.writeBytes(buf.array())
    }

    private fun channels(rgb: Int) = listOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)

    private fun text(cloud: PointCloud, file: File, header: String, prefix: String = "", colour: (Int) -> String) =
        file.bufferedWriter().use { out ->
            out.write(header)
            for (p in 0 until cloud.pointCount) {
                out.write("$prefix${cloud.xyz[p * 3]} ${cloud.xyz[p * 3 + 1]} ${cloud.xyz[p * 3 + 2]}")
                cloud.rgb?.let { out.write(" " + colour(it[p])) }
                out.write("\n")
            }
        }
}
