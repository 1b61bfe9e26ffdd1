/*
 * Wraps a no-argument action and shapes its result by classId: ids 0, 1 and any unlisted id run it
 * and return true or Unit, while 2 and 3 return one field of a BarPlace result.
 */
package app.kompakt.calendar.ui

class ActionWrapper(
    private val action: () -> Any?,
    private val classId: Int,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                action.invoke()
                true
            }

            1 -> {
                action.invoke()
                Unit
            }

            // A null result gives null here instead of an error, because of the safe cast and safe
            // call.
            2 -> {
                (action.invoke() as BarPlace?)?.canBack
            }

            3 -> {
                (action.invoke() as BarPlace?)?.more
            }

            else -> {
                action.invoke()
                true
            }
        }
    }
}
