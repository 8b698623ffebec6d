// Stand-in for Firebase Auth (not served by any registry here): anonymous sign-in only, done
// locally; the user gets a random uid.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in a new anonymous user; a user already signed in is kept, as the service does. */
    fun signInAnonymously(): Task<AuthResult> {
        val user = synchronized(this) {
            currentUser ?: FirebaseUser(UUID.randomUUID().toString()).also { currentUser = it }
        }
        return Tasks.forResult(AuthResult(user))
    }

    /** The app never signs out; tests use this to start again without a user. */
    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
