/*
 * Checks how SubtitleTextFormatter reorders right-to-left subtitle lines and how it decides that a
 * whole block is right-to-left.
 */
package app.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SubtitleTextFormatterTest {
    @Test
    fun rightToLeftLineGetsPunctuationAndDashesMoved() {
        // The leading period moves to the end and the trailing dash moves to the front.
        assertEquals("- مرحبا.", SubtitleTextFormatter.cleanSubtitle(".مرحبا -", false))
        assertEquals("سلام!", SubtitleTextFormatter.cleanSubtitle("\u200F!سلام", true))
    }

    @Test
    fun latinAndAlreadyOrderedLinesStay() {
        assertEquals(" Hello. ", SubtitleTextFormatter.cleanSubtitle(" Hello. ", true))
        // Lines that are Latin, or that already end with their punctuation, come back unchanged,
        // spaces included.
        assertEquals("سلام دنیا.", SubtitleTextFormatter.cleanSubtitle("سلام دنیا.", true))
    }

    @Test
    fun blockIsRightToLeftWhenLeadingPunctuationDominates() {
        // Two of the three lines start with punctuation, so the block counts as right-to-left.
        assertTrue(SubtitleTextFormatter.isRtlSubtitleBlock(listOf(".سلام", "!خوبی", "Hello.")))
        assertFalse(SubtitleTextFormatter.isRtlSubtitleBlock(listOf(".سلام", "خوبی.")))
    }
}
