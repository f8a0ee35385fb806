package gr.fenvenex.filmo

import java.io.File
import org.junit.rules.ExternalResource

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

/** A stand-in that runs for a whole test class, as its @ClassRule. */
class StandInRule(private val kind: String) : ExternalResource() {
    private var server: StandIn? = null

    override fun before() {
        server = StandIn(kind)
    }

    override fun after() {
        server?.close()
    }
}
