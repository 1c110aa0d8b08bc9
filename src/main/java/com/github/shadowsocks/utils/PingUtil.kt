/*
 * Measures a host's round trip by running the system ping command and reading the average from its
 * summary line.
 */
package com.github.shadowsocks.utils

import kotlin.math.roundToInt

object PingUtil {
    // e.g. "rtt min/avg/max/mdev = 0.035/0.041/0.052/0.007 ms" (busybox prints "round-trip min/avg/max")
    private val summary = Regex("""min/avg/max\S*\s*=\s*([\d.]+)/([\d.]+)/""")

    /**
     * Runs the system ping and returns the average round trip in whole ms, or -1 when ping fails
     * or its output can't be read. Blocks for up to a few seconds, so call it off the main thread.
     */
    fun getRTT(host: String, count: Int): Int = try {
        // -c sets the number of echo requests and -W 2 bounds the wait for a reply. Stderr is
        // merged into stdout, so reading one stream drains both.
        val process = ProcessBuilder("ping", "-c", count.toString(), "-W", "2", host)
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        // A non-zero exit status gives -1 without reading the summary. Example: "=
        // 23.4/23.6/24.1/" gives group 2 = 23.6, which rounds to 24.
        if (process.waitFor() != 0) -1
        else summary.find(output)?.groupValues?.get(2)?.toDoubleOrNull()?.roundToInt() ?: -1
    } catch (e: Exception) {
        -1
    }
}
