/*
 * Checks which channels the app registers at start and how the permissions channel answers.
 * Prompts are answered through the console's permission call, which grants or denies on the shadow
 * application and hands the result back to the activity.
 */
package org.calrofen.androidtv

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartAndPermissionsTest : AppHarness() {
    private val permissions = "org.calrofen.androidtv/permissions"

    @Test
    fun startRegistersTheThreeChannels() {
        assertEquals(
            setOf("org.calrofen.androidtv/player", "org.calrofen.androidtv/downloads", permissions),
            dart.messenger.methodChannels().toSet(),
        )
    }

    @Test
    fun checkAnswersEachPermission() {
        // Only CAMERA is granted, so check answers true for it and false for RECORD_AUDIO.
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.CAMERA)
        val names = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        assertEquals(mapOf(names[0] to true, names[1] to false), call(permissions, "check", mapOf("names" to names))["ok"])
        assertEquals("bad_args", call(permissions, "request", mapOf("names" to emptyList<String>()))["error"])
    }

    @Test
    fun requestAnswersWhenTheResultArrives() {
        val names = listOf(Manifest.permission.RECORD_AUDIO)
        val from = lines.size
        dart.call(permissions, "request", mapOf("names" to names))
        dart.waitFor(200)
        // No reply comes for the request on its own, even after 200 ms, until the user's answer
        // arrives.
        assertEquals(0, lines.drop(from).count { it["call"] == "request" })
        dart.permission(true)
        assertEquals(mapOf(names[0] to true), await(from) { it["call"] == "request" }["ok"])
        // A second request after the first has finished gets its own reply, because permission
        // answers only a request it has not answered before.
        val again = lines.size
        dart.call(permissions, "request", mapOf("names" to names))
        dart.permission(true)
        assertEquals(mapOf(names[0] to true), await(again) { it["call"] == "request" }["ok"])
    }
}
