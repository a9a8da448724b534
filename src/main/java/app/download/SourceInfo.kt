/*
 * Immutable holder for status, outcome, two URLs, size, resumability and subs.
 */
package app.download

internal class SourceInfo(
    val status: String, val outcome: String, val url: String, val urlAlt: String,
    val size: Long, val isResumable: Boolean, val subs: Map<String, String>,
)
