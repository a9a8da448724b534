// The console that stands for the Flutter (Dart) side: a line REPL around DartSide, run under Robolectric.
package console

import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reads commands from standard input and prints one JSON line per reply and event on standard output. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class Console {
    @Test
    fun run() {
        val out = PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8")
        val dart = DartSide { out.println(it) }
        val input = System.`in`.bufferedReader()
        while (true) {
            val line = input.readLine() ?: break
            if (!dart.command(line)) break
        }
        dart.quit()
        out.flush()
    }

    companion object {
        /** Runs the REPL through JUnit; everything else that writes to stdout goes to stderr. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setOut(System.err)
            val result = JUnitCore().run(Console::class.java)
            for (failure in result.failures) System.err.println(failure.trace)
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
