package app.player

/** Cleans one line of a parsed cue (uses a shared [isRtl] flag). */
internal class CueTextMapper(
    private val isRtl: Boolean,
) : (String) -> CharSequence {
    override fun invoke(line: String): CharSequence {
        return SubtitleTextFormatter.cleanSubtitle(line, isRtl)
    }
}
