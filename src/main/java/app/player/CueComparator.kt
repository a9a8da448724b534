package app.player

import java.util.Comparator

/** Orders cues by start time. */
internal class CueComparator : Comparator<SubtitleController.Cue> {
    override fun compare(a: SubtitleController.Cue, b: SubtitleController.Cue): Int = compareValues(a.start, b.start)
}
