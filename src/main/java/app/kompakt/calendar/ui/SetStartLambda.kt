package app.kompakt.calendar.ui

import app.kompakt.calendar.store.Draft

/** Moves the draft's start by [length] minutes and locks the time. */
class SetStartLambda(
  private val length: Long,
  private val draft: Draft,
  private val editing: Editing,
) : () -> Unit {
  /**
   * The offset applies to the draft captured at construction, not any later edit.
   */
  override fun invoke() {
    editing.setDraft(draft.copy(start = draft.start.plusMinutes(length)))
    editing.lock(Field.When)
  }
}
