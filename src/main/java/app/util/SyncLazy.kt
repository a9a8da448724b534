package app.util

import java.io.Serializable

/**
 * A value computed once under a lock on first access, then returned from the cache.
 */
internal class SyncLazy<T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
	/**
	 * Cleared only after the value is stored, so the !! below never sees null.
	 */
	private var initializer: (() -> T)? = initializer
	@Volatile private var cachedValue: Any? = Uninitialized
	private val lock = lock ?: this

	override fun isInitialized(): Boolean = cachedValue !== Uninitialized
	override val value: T
		get() {
			val cached = cachedValue
			if (cached !== Uninitialized) {
				@Suppress("UNCHECKED_CAST") return cached as T
			} else return synchronized(lock) {
				// Re-checked under the lock so the initializer runs at most once when threads
				// race.
				val current = cachedValue
				if (current !== Uninitialized) {
					@Suppress("UNCHECKED_CAST") (current as T)
				} else {
					val typedValue = initializer!!()
					cachedValue = typedValue
					initializer = null
					typedValue
				}
			}
		}

	override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}

/** Marks a [SyncLazy] whose value is not computed yet. */
internal object Uninitialized
