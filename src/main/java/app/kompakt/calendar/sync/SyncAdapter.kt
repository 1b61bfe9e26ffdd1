/*
 * Runs one sync attempt for an account and records the outcome in SyncStatus. The account is first
 * marked Syncing, then a Syncer built over CalendarApp.raws does the work. On success it stores a
 * Synced status with the summary's event count and first note. Each failure kind maps to its own
 * state and SyncResult counter, and copies the previous status, so the old event count is kept.
 */
package app.kompakt.calendar.sync

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import android.util.Log
import app.kompakt.calendar.CalendarApp
import java.io.IOException
import java.net.UnknownHostException

class SyncAdapter(context: Context, autoInitialize: Boolean, allowParallelSyncs: Boolean) :
    AbstractThreadedSyncAdapter(context, autoInitialize, allowParallelSyncs) {

    override fun onPerformSync(
        account: Account,
        extras: Bundle,
        authority: String,
        provider: ContentProviderClient,
        result: SyncResult
    ) {

        // An account with no recorded status starts from the default Status, so a failure on its
        // first sync records a count of 0.
        val current = SyncStatus.all.value[account.name] ?: SyncStatus.Status()
        // SyncStatus.set keeps the Syncing state only in memory and does not persist it.
        SyncStatus.set(context, account, current.copy(state = SyncStatus.State.Syncing))

        try {
            val syncer = Syncer(context, account, CalendarApp.raws)

            val summary = syncer.run()

            SyncStatus.set(
                context, account,
                SyncStatus.Status(
                    state = SyncStatus.State.Synced,
                    at = System.currentTimeMillis(),
                    count = summary.events,
                    message = summary.notes.firstOrNull() ?: ""
                )
            )
            // Received and removed counts are added to the framework's insert and delete
            // statistics.
            result.stats.apply {
                numInserts += summary.received
                numDeletes += summary.removed
            }
        } catch (e: AuthException) {
            result.stats.numAuthExceptions++
            SyncStatus.set(
                context,
                account,
                current.copy(state = SyncStatus.State.WrongPassword, at = System.currentTimeMillis())
            )
        } catch (e: UnknownHostException) {
            // This catch must stay ahead of the IOException one, since UnknownHostException is a
            // subclass and would otherwise be recorded as Failed rather than Offline.
            result.stats.numIoExceptions++
            SyncStatus.set(
                context,
                account,
                current.copy(state = SyncStatus.State.Offline, at = System.currentTimeMillis())
            )
        } catch (e: IOException) {
            Log.w("CompactCalendarSync", "Sync of ${account.type} failed", e)
            result.stats.numIoExceptions++
            SyncStatus.set(
                context,
                account,
                current.copy(state = SyncStatus.State.Failed, at = System.currentTimeMillis(), message = e.message ?: "")
            )
        } catch (e: Exception) {
            Log.w("CompactCalendarSync", "Sync of ${account.type} failed", e)
            // Any other exception is reported as a database error, and its toString, which
            // includes the class name, becomes the message.
            result.databaseError = true
            SyncStatus.set(
                context,
                account,
                current.copy(state = SyncStatus.State.Failed, at = System.currentTimeMillis(), message = e.toString())
            )
        }
    }
}
