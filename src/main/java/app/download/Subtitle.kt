package app.download

/**
 * Subtitle attached to a download item.
 */
class Subtitle(
    var id: Long,
    val itemId: Long,
    val subId: String,
    val language: String,
    val langCode: String,
    val dubbed: Boolean,
    val label: String,
    val fileName: String,
    var url: String,
    var path: String,
    var state: Int,
)
