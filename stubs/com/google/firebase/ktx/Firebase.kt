// Stand-in for the Firebase Kotlin entry point (not served by any registry here): the receiver
// of the per-product extension properties such as Firebase.messaging.
package com.google.firebase.ktx

object Firebase
