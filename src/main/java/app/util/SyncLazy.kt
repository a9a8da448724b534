package app.util

import java.io.Serializable

/**
 * İlk erişimde kilit altında bir kez hesaplanan, sonra önbellekten dönen değer.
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
			val _v1 = cachedValue
			if (_v1 !== Uninitialized) {
				@Suppress("UNCHECKED_CAST") return _v1 as T
			} else return synchronized(lock) {
				// Re-checked under the lock so the initializer runs at most once when threads
				// race.
				val _v2 = cachedValue
				if (_v2 !== Uninitialized) {
					@Suppress("UNCHECKED_CAST") (_v2 as T)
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
