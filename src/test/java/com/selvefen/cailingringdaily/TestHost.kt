/*
 * The host's part for tests: the ringtone server stand-in on a free local port, the device's
 * MediaStore output streams, and a wait that runs the main looper until background work has come
 * back to it.
 */
package com.selvefen.cailingringdaily

import android.content.Context
import android.net.Uri
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket

object TestHost {
    val base: String by lazy {
        System.getProperty("ringtone.api.base")?.takeIf { it.isNotBlank() } ?: startServer()
    }

    private fun startServer(): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", File("stubs/ringtone_server.py").absolutePath, "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        repeat(100) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) {
                return "http://localhost:$port".also { System.setProperty("ringtone.api.base", it) }
            }
            Thread.sleep(100)
        }
        error("stub server did not start")
    }

    fun awaitMain(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        error("timed out")
    }

    /** The device's MediaStore: whatever row is inserted next, its bytes land in the returned stream. */
    fun captureNextRow(context: Context, collection: Uri) = ByteArrayOutputStream().also { out ->
        val resolver = shadowOf(context.contentResolver)
        (1..20).forEach { resolver.registerOutputStream(Uri.withAppendedPath(collection, "$it"), out) }
    }
}
