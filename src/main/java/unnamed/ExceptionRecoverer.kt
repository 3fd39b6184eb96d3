package unnamed

import java.lang.reflect.Constructor

/**
 * Creates a new exception through [constructor] from the given one,
 * or returns null when that fails.
 *
 * [mode] selects the constructor arguments:
 * 0 - message and cause, 1 - cause, 2 - message, 3 - none.
 * For modes 2 and 3 the cause is set afterwards.
 */
class ExceptionRecoverer(
        @JvmField val mode: Int,
        @JvmField val constructor: Any?) : Function1<Throwable, Throwable?> {

    override fun invoke(e: Throwable): Throwable? {

        // Unknown modes throw outside runCatching, so the caller gets the exception rather than
        // null.
        val args = when (mode) {
            0 -> arrayOf<Any?>(e.message, e)
            1 -> arrayOf<Any?>(e)
            2 -> arrayOf<Any?>(e.message)
            3 -> arrayOf()
            else -> throw NullPointerException()
        }

        val ctor = constructor as Constructor<*>?
        return runCatching<Throwable> {
            ctor!!.newInstance(*args) as Throwable
        }.mapCatching {
            // The cause is set only where the constructor did not take one, since initCause throws
            // once a cause exists. Any failure yields null.
            if (mode == 2 || mode == 3) {
                it.initCause(e)
            } else return@mapCatching it
        }.getOrNull()
    }

}
