// Stand-in for Firebase Remote Config, which no registry here serves. Its one value,
// config_api_base_url, is the system property firebase.remoteconfig.config_api_base_url.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Answers the app's calls: the instance, fetch-and-activate (`a`) and the base URL (`b`). */
object FirebaseRemoteConfig {
    fun getInstance() = this

    /** Fetch and activate: the value is local. */
    fun a(): Task<Boolean> = Tasks.forResult(true)

    /** The `config_api_base_url` value, "" when unset. */
    fun b(): String = System.getProperty("firebase.remoteconfig.config_api_base_url", "")
}
