/*
 * Checks that ErrorReporter posts reports to /api/errors, keeps a report on disk in error_reports
 * while the server refuses it, and sends and deletes it on flush(). A MockWebServer answers the
 * first request with 503 and the second with success. The server property is set before reporting
 * and cleared in tearDown.
 */
package com.fennotro.app.util

import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    private val app = ApplicationProvider.getApplicationContext<MainApp>()
    private val dir = File(app.filesDir, "error_reports")
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("fennotro.server")
    }

    /**
     * Polls every 50 ms for up to 5 s and returns quietly on timeout, leaving the assertion that
     * follows to report the failure.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test
    fun repeatsAreDroppedAndTheQueueWaitsUntilTheServerTakesIt() {
        // Responses are served in queue order: the first upload is refused with 503, and the retry
        // gets {"ok":true}.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        server.start()
        System.setProperty("fennotro.server", server.url("/").toString())

        ErrorReporter.report("http", "HTTP 500 em GET /api/me")
        // Exactly one file on disk after these two reports is how the test checks that this second
        // report was dropped as a repeat.
        ErrorReporter.report("http", "HTTP 502 em GET /api/me")
        val first = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/errors", first.path)
        assertTrue(first.body.readUtf8().contains("HTTP 500 em GET /api/me"))
        waitFor { dir.listFiles()?.size == 1 }
        assertEquals("kept on disk while the server refuses", 1, dir.listFiles()?.size)

        ErrorReporter.flush()
        // The request is only awaited, not inspected; the empty directory afterwards shows the
        // server accepted it.
        server.takeRequest(5, TimeUnit.SECONDS)
        waitFor { dir.listFiles().isNullOrEmpty() }
        assertTrue(dir.listFiles().isNullOrEmpty())
    }
}
