/*
 * Creates a new observable Compose state holding a fixed string, where writing an equal string
 * counts as no change.
 */
package app.kompakt.calendar.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy

private class EditScreensLambda1(
    private val `$new`: String,
) : Function0<MutableState<String?>> {
  public override fun invoke(): MutableState<String?> = mutableStateOf<String?>(`$new`,
      structuralEqualityPolicy<String?>())
}
