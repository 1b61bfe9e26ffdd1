/*
 * Account authenticator for the app's sync accounts that supports only adding and removing
 * accounts. Adding returns an intent that opens MainActivity with the add_account extra instead of
 * creating the account here. Token, credential and property calls return null, and hasFeatures
 * always reports false. Removal is always allowed, after the account's rows are deleted from the
 * local raws table.
 */
package app.kompakt.calendar.sync

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import app.kompakt.calendar.CalendarApp
import app.kompakt.calendar.MainActivity

class Authenticator(val context: Context) : AbstractAccountAuthenticator(context) {
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?) = null
    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        options: Bundle?
    ) = null

    override fun addAccount(
        response: AccountAuthenticatorResponse?,
        accountType: String?,
        authTokenType: String?,
        requiredFeatures: Array<String>?,
        options: Bundle?
    ): Bundle {
        // The Bundle carries only KEY_INTENT, which tells AccountManager to start this activity
        // rather than return an account.
        val intent = Intent(context, MainActivity::class.java).putExtra("add_account", true)
        return Bundle().apply { putParcelable(AccountManager.KEY_INTENT, intent) }
    }

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ) = null

    override fun getAuthTokenLabel(authTokenType: String?) = null
    override fun updateCredentials(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        authTokenType: String?,
        options: Bundle?
    ) = null

    override fun hasFeatures(
        response: AccountAuthenticatorResponse?,
        account: Account?,
        features: Array<String>?
    ) = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }

    // removing an account deletes its local data
    override fun getAccountRemovalAllowed(response: AccountAuthenticatorResponse?, account: Account) =
        Bundle().apply {
            // Rows match on account name, and the delete runs on the calling thread before
            // permission is returned.
            CalendarApp.raws.writableDatabase.delete("raws", "account=?", arrayOf(account.name))
            putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true)
        }
}
