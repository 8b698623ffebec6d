// Stand-in for Firebase Cloud Messaging (not served by any registry here): topic subscriptions
// are kept in this process; no message is ever delivered.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.CopyOnWriteArraySet

class FirebaseMessaging private constructor() {
    private val subscribed = CopyOnWriteArraySet<String>()

    /** Read back, for inspection and tests: the topics subscribed so far. */
    val topics: Set<String>
        get() = subscribed.toSet()

    fun subscribeToTopic(topic: String): Task<Void?> {
        // Unlike Firebase, topic names are not checked here.
        subscribed += topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
