/*
 * Checks DownloadSettings on the Robolectric application. applyOverrides clamps the values it is
 * given. getThreadCount shares connections among the files allowed to run. updateSettings reports
 * whether the account changed and sets the origin that rewriteUrl substitutes.
 */
package app.download

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadSettingsTest {
    private val settings = DownloadSettings(RuntimeEnvironment.getApplication())

    @Test
    fun overridesAreClamped() {
        // maxFiles 9 reads back 4 and connections 5 reads back 4; below, maxFiles 0 becomes 1 and
        // connections 12 becomes 8.
        settings.applyOverrides(mapOf("maxFiles" to 9, "connections" to 5, "autoStart" to false))
        assertEquals(4, settings.maxFiles)
        assertEquals(4, settings.connections)
        assertFalse(settings.autoStart)
        settings.applyOverrides(mapOf("maxFiles" to 0, "connections" to 12))
        assertEquals(1, settings.maxFiles)
        assertEquals(8, settings.connections)
    }

    @Test
    fun threadCountSharesEightStreamsAcrossFiles() {
        settings.updateSettings(mapOf("account" to "a", "serverMaxFiles" to 4, "serverMaxConn" to 8))
        settings.applyOverrides(mapOf("maxFiles" to 3, "connections" to 8))
        // With 3 files and 8 connections, each file gets 8 / 3 = 2 threads; passing true gives 1.
        assertEquals(2, settings.getThreadCount(false))
        assertEquals(1, settings.getThreadCount(true))
        settings.applyOverrides(mapOf("maxFiles" to 1))
        // With a single file, that file gets all 8.
        assertEquals(8, settings.getThreadCount(false))
    }

    @Test
    fun updateSettingsReportsAccountChangeAndRewritesUrls() {
        // The first call sets account a and returns true; the identical second call returns false.
        assertTrue(settings.updateSettings(mapOf("account" to "a", "devOrigin" to "http://127.0.0.1:9")))
        assertFalse(settings.updateSettings(mapOf("account" to "a", "devOrigin" to "http://127.0.0.1:9")))
        // Scheme and host are replaced by devOrigin, and the path and query are kept.
        assertEquals("http://127.0.0.1:9/v/1.mp4?x=1", settings.rewriteUrl("https://cdn.example/v/1.mp4?x=1"))
        // No user agent was given, so DEFAULT_UA applies.
        assertEquals(DownloadSettings.DEFAULT_UA, settings.userAgent)
    }
}
