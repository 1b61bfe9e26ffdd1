package app.kompakt.calendar.sync

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory and persisted record of each account's sync state. Written by [SyncAdapter].
 */
object SyncStatus {

    enum class State { Waiting, Syncing, Synced, WrongPassword, Offline, Failed }

    data class Status(
        val state: State = State.Waiting,
        /** epoch millis of the last completed attempt. */
        val at: Long = 0,
        /** event count from the last successful sync. */
        val count: Int = 0,
        val message: String = ""
    )

    private val flow = MutableStateFlow<Map<String, Status>>(emptyMap())
    val all: StateFlow<Map<String, Status>> = flow.asStateFlow()

    private var loaded = false

    /** Load persisted statuses once. */
    fun load(context: Context) {
        if (loaded) return
        loaded = true
        val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
        val accounts = AccountManager.get(context)
            .getAccountsByType("app.kompakt.calendar")
        // Only accounts of this type that exist now are loaded. Prefs entries for removed accounts
        // stay but never appear in the map.
        flow.value = accounts.associate { account ->
            account.name to Status(
                state = runCatching {
                    // An unknown stored state name makes valueOf throw, and runCatching then falls
                    // back to Waiting.
                    State.valueOf(prefs.getString("${account.name}.state", State.Waiting.name)!!)
                }.getOrDefault(State.Waiting),
                at = prefs.getLong("${account.name}.at", 0),
                count = prefs.getInt("${account.name}.count", 0),
                message = prefs.getString("${account.name}.message", "") ?: ""
            )
        }
    }

    /** Record a new status and persist it, unless it is an in-progress sync. */
    fun set(context: Context, account: Account, status: Status) {
        // Loading first stops a later load from replacing this entry with persisted values.
        load(context)
        // A new map is assigned so that StateFlow sees an unequal value and emits it.
        flow.value = flow.value + (account.name to status)
        // After a restart, an interrupted sync shows its last persisted state rather than Syncing.
        if (status.state == State.Syncing) return
        context.getSharedPreferences("sync", Context.MODE_PRIVATE).edit {
            putString("${account.name}.state", status.state.name)
            putLong("${account.name}.at", status.at)
            putInt("${account.name}.count", status.count)
            putString("${account.name}.message", status.message)
        }
    }
}
