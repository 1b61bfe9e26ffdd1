/*
 * Runs two saved functions as one Function0 callback.
 */
package app.kompakt.calendar.ui

internal class PairActionLambda(
    val first: Function0<Any?>,
    val second: Function0<Any?>,
    val kind: Int,
) : Function0<Unit> {
  override fun invoke() {
    // kind 0 runs both in order. Any other kind runs second only when first returns exactly true,
    // so false or null skips it.
    when(kind) {
      0 -> {
        first()
        second()
      }
      else -> if (first() == true) second()
    }
  }
}
