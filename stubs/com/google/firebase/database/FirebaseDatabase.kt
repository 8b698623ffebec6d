// Stand-in for the Firebase Realtime Database (not served by any registry here): an in-memory
// tree of this process, written through DatabaseReference.setValue.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseDatabase private constructor() {
    /** The whole tree: null, a leaf value, or a Node of children. Guarded by the instance lock. */
    internal var data: Any? = null

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    fun getReference(path: String): DatabaseReference = reference.child(path)

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

/** A branch made by the database; a Map a caller stores is copied into one before writing under it. */
private class Node : LinkedHashMap<String, Any?>()

class DatabaseReference internal constructor(
    private val database: FirebaseDatabase,
    private val path: List<String>
) {
    /**
     * Keys with '.', '#', '$', '[' or ']' are accepted here. The real database rejects them.
     */
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** A child under a new unique key. */
    fun push(): DatabaseReference = DatabaseReference(database, path + UUID.randomUUID().toString())

    /** Stores the value at this path (a Map as given); null removes it. */
    fun setValue(value: Any?): Task<Void?> {
        synchronized(database) { database.data = put(database.data, path, value) }
        return Tasks.forResult(null)
    }

    /** Read back, for inspection and tests: what is stored at this path, or null. */
    fun getValue(): Any? = synchronized(database) {
        path.fold(database.data) { node, segment -> (node as? Map<*, *>)?.get(segment) }
    }

    private fun put(current: Any?, segments: List<String>, value: Any?): Any? {
        if (segments.isEmpty()) return value
        val node = when (current) {
            is Node -> current
            is Map<*, *> -> Node().apply { current.forEach { (k, v) -> this[k.toString()] = v } }
            else -> Node()
        }
        val child = put(node[segments[0]], segments.drop(1), value)
        if (child == null) node.remove(segments[0]) else node[segments[0]] = child
        // Like the service, a branch left without children disappears.
        return if (node.isEmpty()) null else node
    }
}
