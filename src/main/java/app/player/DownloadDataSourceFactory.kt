package app.player

import android.net.Uri

/**
 * Extractor factory that wraps every extractor created by [inner] so that each seek map
 * an extractor hands to its output is also passed to [tap].
 */
class DownloadDataSourceFactory(
  private val inner: s0.y_2,
  private val tap: CacheRangeIndex,
) : s0.y_2 {

  override fun a(): Array<s0.s_2> = tapped(inner.a())

  override fun b(
    uri: Uri,
    responseHeaders: Map<String, List<String>>,
  ): Array<s0.s_2> = tapped(inner.b(uri, responseHeaders))

  private fun tapped(delegate: Array<s0.s_2>): Array<s0.s_2> = Array(delegate.size) {
    TappedExtractor(delegate[it], tap)
  }

  /** Pass-through extractor that wraps the output it is initialised with. */
  private class TappedExtractor(
    private val inner: s0.s_2,
    private val tap: CacheRangeIndex,
  ) : s0.s_2 {

    override fun a(position: Long, timeUs: Long) = inner.a(position, timeUs)

    override fun b(): s0.s_2 = inner.b()

    override fun d(input: s0.t_2, seekPosition: s0.l0_2): Int =
      inner.d(input, seekPosition)

    override fun g(input: s0.t_2): Boolean = inner.g(input)

    override fun h(output: s0.u_2) {
      inner.h(TappedOutput(output, tap))
    }

    override fun release() = inner.release()
  }

  /** One extractor's [s0.u_2]. Pure pass-through except the seek map. */
  private class TappedOutput(
    private val inner: s0.u_2,
    private val tap: CacheRangeIndex,
  ) : s0.u_2 {

    override fun d() = inner.d()

    override fun k(seekMap: s0.m0_2) {
      inner.k(seekMap)
      tap.updateIndex(seekMap)
    }

    override fun m(id: Int, type: Int) = inner.m(id, type)
  }
}
