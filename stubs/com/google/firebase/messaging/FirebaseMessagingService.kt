// Stand-in for the Firebase Cloud Messaging service base class (not served by any registry here):
// a plain Service that a token refresh would reach through onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    /** Messaging talks to the service through intents only; nothing binds to it. */
    override fun onBind(intent: Intent?): IBinder? = null

    /** Called with each newly issued token; the base class has nothing to keep. */
    open fun onNewToken(token: String) {}
}
