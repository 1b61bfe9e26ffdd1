/*
 * Two text-change handlers each replace one field of the edited draft with the new string; only
 * the title handler then locks Field.Title.
 */
package app.kompakt.calendar.ui

import kotlin.Unit

private class EditScreensLambda17(
    private val `$editing`: Editing,
) : Function1<String, Unit> {
  public override fun invoke(it: String) {
    `$editing`.draft = `$editing`.draft.copy(title = it)
    `$editing`.lock(Field.Title)
  }
}

private class EditScreensLambda17Notes(
    private val `$editing`: Editing,
) : Function1<String, Unit> {
  public override fun invoke(it: String) {
    `$editing`.draft = `$editing`.draft.copy(notes = it)
  }
}
