/*
 * A (Composer, Int) callback that calls a composable again with the same captured arguments. It
 * calls Arrow when classId is 0 and Doc.WelcomeScreen otherwise.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

class PagingLambda28 private constructor(
    val classId: Int,
    val flag: Boolean,
    val firstFunction: () -> Unit,
    val secondFunction: () -> Unit,
    val flags: Int,
) : (Composer, Int) -> Unit {

    /**
     * The parameter order chooses the case: function first gives classId 1, the WelcomeScreen
     * call.
     */
    constructor(
        firstFunction: () -> Unit,
        flag: Boolean,
        secondFunction: () -> Unit,
        flags: Int,
    ) : this(1, flag, firstFunction, secondFunction, flags)

    /**
     * Flag first gives classId 0, the Arrow call. Both constructors store the same four values.
     */
    constructor(
        flag: Boolean,
        firstFunction: () -> Unit,
        secondFunction: () -> Unit,
        flags: Int,
    ) : this(0, flag, firstFunction, secondFunction, flags)

    override fun invoke(composer: Composer, value: Int) {
            when (classId) {
                0 -> {
                    Arrow(
                        flag,
                        firstFunction,
                        secondFunction,
                        composer,
                        updateChangedFlags(flags or 1),
                    )
                }
                else -> {
                    Doc.WelcomeScreen(
                        firstFunction,
                        flag,
                        secondFunction,
                        composer,
                        updateChangedFlags(flags or 1),
                    )
                }
            }
    }
}
