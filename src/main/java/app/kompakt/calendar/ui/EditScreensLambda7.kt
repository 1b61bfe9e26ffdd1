/*
 * Two handlers launch a permission request: one with the PERMISSIONS array, the other with only
 * the read and write calendar permissions.
 */
package app.kompakt.calendar.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import kotlin.Unit

private class EditScreensLambda7(
    private val `$permissions`: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function0<Unit> {
  public override fun invoke() {
    `$permissions`.launch(PERMISSIONS)
  }
}

private class EditScreensLambda7Calendar(
    private val `$permissions`: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function0<Unit> {
  public override fun invoke() {
    `$permissions`.launch(arrayOf("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"))
  }
}
