package gr.fenvenex.filmo

import java.io.File

/** Starts a stand-in server of stubs/ the way the README does, and stops it again. */
class StandIn(kind: String, folder: File? = null) : AutoCloseable {
    private val process = ProcessBuilder(
        listOfNotNull(File(System.getProperty("java.home"), "bin/java").path, "stubs/StandIn.java", kind, folder?.path)
    ).redirectErrorStream(true).start()

    init {
        val line = process.inputStream.bufferedReader().readLine()
        check(line?.startsWith("StandIn") == true) { "The $kind stand-in did not start: $line" }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
