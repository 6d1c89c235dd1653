/*
 * Parses a PCD header line by line until DATA, expands FIELDS by COUNT into one name, TYPE letter
 * and SIZE per column, and hands those columns to cloud to read the ascii or binary body. An rgb
 * or rgba column supplies 0xRRGGBB colours. Any DATA format other than ascii or binary makes cloud
 * return null.
 */
package com.lanredor.parser

import java.io.InputStream

/** Reads PCD, DATA ascii or binary; a packed rgb field gives colours. */
object PcdParser {
    fun parse(input: InputStream): PointCloud? {
        val header = HashMap<String, List<String>>()
        while ("DATA" !in header) {
            val words = (input.headerLine() ?: return null).split(WHITESPACE)
            if (!words[0].startsWith("#")) header[words[0].uppercase()] = words.drop(1)
        }
        val fields = header["FIELDS"] ?: return null
        // Repeats each field's value COUNT times, 1 by default: FIELDS x n with COUNT 1 3 gives x
        // n n n.
        fun <T> columns(f: (Int) -> T) = fields.indices.flatMap { i -> List(header["COUNT"]?.get(i)?.toInt() ?: 1) { f(i) } }
        val names = columns { fields[it] }
        val types = columns { header["TYPE"]?.get(it)?.get(0) ?: 'F' }
        val c = names.indexOfFirst { it == "rgb" || it == "rgba" }
        val data = header["DATA"]!![0]
        val n = header["POINTS"]?.get(0)?.toInt()
            ?: ((header["WIDTH"]?.get(0)?.toInt() ?: 0) * (header["HEIGHT"]?.get(0)?.toInt() ?: 1))
        // A float rgb holds the colour in its bits.
        val read = types.mapIndexed { i, t -> if (i == c && data != "ascii") 'U' else t }
        return input.cloud(n, names, read, columns { header["SIZE"]?.get(it)?.toInt() ?: 4 }, data,
            if (c < 0) null else { v -> (if (read[c] == 'F') v[c].toFloat().toRawBits() else v[c].toLong().toInt()) and 0xFFFFFF })
    }
}
