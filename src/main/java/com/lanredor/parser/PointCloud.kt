/*
 * Holds coordinates, optional colours and their bounds, and the reading steps shared by the PCD
 * and PLY parsers. headerLine takes header text without consuming the body. cloud then reads the
 * records, with number decoding each binary value.
 */
package com.lanredor.parser

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** x, y, z per point, with an optional 0xRRGGBB colour. */
class PointCloud(val xyz: FloatArray, val rgb: IntArray? = null) {
    val pointCount = xyz.size / 3
    val minX = bound(0, ::minOf)
    val maxX = bound(0, ::maxOf)
    val minY = bound(1, ::minOf)
    val maxY = bound(1, ::maxOf)
    val minZ = bound(2, ::minOf)
    val maxZ = bound(2, ::maxOf)

    /**
     * Starts from the first value on axis i, or 0 for an empty cloud, then folds over every third
     * entry, so an empty cloud has all bounds 0.
     */
    private inline fun bound(i: Int, pick: (Float, Float) -> Float) =
        (i until xyz.size step 3).fold(xyz.getOrElse(i) { 0f }) { a, j -> pick(a, xyz[j]) }
}

internal val WHITESPACE = Regex("\\s+")

/** Reads a line byte by byte, leaving binary data after it unread. */
internal fun InputStream.headerLine(): String? {
    val line = ByteArrayOutputStream()
    // Reading single bytes leaves every body byte after the newline in the stream; trim also drops
    // a trailing carriage return. Null only when the stream ends before the line starts.
    var c = read()
    if (c < 0) return null
    while (c >= 0 && c != '\n'.code) {
        line.write(c)
        c = read()
    }
    return line.toString().trim()
}

/** Reads [n] records of typed fields, ascii or binary, into a cloud; null if unreadable. */
internal fun InputStream.cloud(
    n: Int, names: List<String>, types: List<Char>, sizes: List<Int>, format: String?, colour: ((DoubleArray) -> Int)?
): PointCloud? {
    val axes = listOf("x", "y", "z").map { names.indexOf(it) }
    val order = when (format) {
        "ascii" -> null
        "binary", "binary_little_endian" -> ByteOrder.LITTLE_ENDIAN
        "binary_big_endian" -> ByteOrder.BIG_ENDIAN
        else -> return null
    }
    val lines = if (order == null) bufferedReader().readLines().filter { it.isNotBlank() } else null
    val buf = order?.let { ByteBuffer.wrap(readBytes()).order(it) }
    // Needs x, y and z columns and at least n records. Ascii counts non-blank lines; binary
    // divides the byte count by the record size, so 34 bytes of 17-byte records hold 2.
    if (-1 in axes || (lines?.size ?: (buf!!.capacity() / sizes.sum())) < n) return null
    val xyz = FloatArray(n * 3)
    val rgb = colour?.let { IntArray(n) }
    val v = DoubleArray(names.size)
    var pos = 0
    for (p in 0 until n) {
        val words = lines?.get(p)?.trim()?.split(WHITESPACE)
        for (i in v.indices) {
            v[i] = words?.get(i)?.toDouble() ?: buf!!.number(pos, types[i], sizes[i])
            pos += sizes[i]
        }
        for (k in 0..2) xyz[p * 3 + k] = v[axes[k]].toFloat()
        rgb?.set(p, colour!!(v))
    }
    return PointCloud(xyz, rgb)
}

private fun ByteBuffer.number(pos: Int, type: Char, size: Int): Double {
    if (type == 'F') return if (size == 4) getFloat(pos).toDouble() else getDouble(pos)
    val n = when (size) { 1 -> get(pos).toLong(); 2 -> getShort(pos).toLong(); 4 -> getInt(pos).toLong(); else -> getLong(pos) }
    // Unsigned values under 8 bytes are masked after sign extension, so a uchar 0xFF read as -1
    // becomes 255.
    return (if (type == 'U' && size < 8) n and (1L shl size * 8) - 1 else n).toDouble()
}
