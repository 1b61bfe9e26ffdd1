/*
 * A JUnit rule that runs a Radicale server process for one test. The server listens on a local
 * port, uses a plain-text htpasswd file for ann, and keeps its store in a temporary folder. before
 * writes the users file, starts the process and waits until the port accepts connections. after
 * stops the process and deletes the folder.
 */
package app.kompakt.calendar.sync

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.rules.ExternalResource

/** Debian's Radicale on a free local port, with user ann (password secret) and an empty store, for one test. */
class Radicale : ExternalResource() {
    private val folder = Files.createTempDirectory("radicale").toFile()
    /**
     * The port is found by binding port 0 and closing the socket at once, then handed to Radicale.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var process: Process
    val url = "http://127.0.0.1:$port/"

    override fun before() {
        File(folder, "users").writeText("ann:secret\n")
        process = ProcessBuilder(
            "radicale", "--config", "", "--server-hosts", "127.0.0.1:$port",
            "--storage-filesystem-folder", "$folder/collections", "--auth-type", "htpasswd",
            "--auth-htpasswd-filename", "$folder/users", "--auth-htpasswd-encryption", "plain",
        ).redirectErrorStream(true).redirectOutput(File(folder, "log")).start()
        // Up to 100 connection attempts 100 ms apart give the server about ten seconds to start
        // listening.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("Radicale did not start: " + File(folder, "log").readText())
    }

    override fun after() {
        process.destroy()
        // Waiting for the process to end before deleting the folder keeps it from writing there
        // during the delete.
        process.waitFor()
        folder.deleteRecursively()
    }
}
