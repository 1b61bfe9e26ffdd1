/*
 * Exposes the Authenticator's binder to the system, creating it lazily on first bind.
 */
package app.kompakt.calendar.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

class AuthenticatorService : Service() {
    private val authenticator by lazy { Authenticator(this) }
    override fun onBind(intent: Intent?): IBinder = authenticator.iBinder
}
