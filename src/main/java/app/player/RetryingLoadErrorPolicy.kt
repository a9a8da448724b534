/*
 * Load error policy whose delays depend on whether playback has started. b allows 12 once
 * isStarted() is true and 3 before. c fails the listed HTTP codes at once, except for one link
 * retry. Other errors use the base delay, which is replaced by a backoff once playback has
 * started.
 */
package app.player

import d0.s_2
import p0.h_2
import p0.j_2

class RetryingLoadErrorPolicy(
    private val isStarted: () -> Boolean,
    private val onLinkError: (Int) -> Boolean = { false },
) : h_2(12) {

    override fun b(dataType: Int): Int =
        if (isStarted()) 12 else 3

    // Codes in NON_RETRYABLE_CODES fail at once unless onLinkError accepts a retry.
    override fun c(loadErrorInfo: j_2.a_2): Long {
        val code = getHttpStatusCode(loadErrorInfo.c)
        if (code in NON_RETRYABLE_CODES) {
            // 416 never gets a link retry. The other listed codes wait 3,000 ms only while
            // started, with d at most 12, and when onLinkError returns true.
            return if (
                code != 416 &&
                isStarted() &&
                loadErrorInfo.d <= 12 &&
                onLinkError(code)
            ) {
                3_000L
            } else {
                SubtitleController.TIME_UNSET
            }
        }
        val baseDelay = super.c(loadErrorInfo)
        if (baseDelay == SubtitleController.TIME_UNSET || !isStarted()) {
            return baseDelay
        }
        // d is clamped to 1..4, giving 1,000, 2,000, 4,000 and then 8,000 ms.
        val retry = loadErrorInfo.d.coerceIn(1, 4)
        return 1_000L shl (retry - 1)
    }

    companion object {
        private val NON_RETRYABLE_CODES = setOf(401, 403, 404, 410, 416)

        fun getHttpStatusCode(throwable: Throwable?): Int {
            var current = throwable
            // Checks at most 10 links of the cause chain and returns 0 if none is an s_2.
            for (index in 0 until 10) {
                if (current == null) {
                    return 0
                }
                if (current is s_2) {
                    return current.h
                }
                current = current.cause
            }
            return 0
        }
    }
}
