// Stand-in for Firebase Remote Config, which no registry here serves. A key's value is the
// system property firebase.remoteconfig.<key>.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Answers the app's calls: the instance, fetch-and-activate and a key's value. */
object FirebaseRemoteConfig {
    fun getInstance() = this

    /** Fetch and activate: the values are local. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(true)

    /** The key's value, "" when unset. */
    fun getString(key: String): String = System.getProperty("firebase.remoteconfig.$key", "")
}
