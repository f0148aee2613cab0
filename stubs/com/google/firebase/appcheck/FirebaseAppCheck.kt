// Stand-in for com.google.firebase:firebase-appcheck (FirebaseAppCheck, AppCheckProvider, AppCheckProviderFactory),
// which is not served here: one App Check per FirebaseApp, holding the provider made by the installed factory.
package com.google.firebase.appcheck

import com.google.firebase.FirebaseApp

interface AppCheckProvider

fun interface AppCheckProviderFactory {
    fun create(firebaseApp: FirebaseApp): AppCheckProvider
}

class FirebaseAppCheck private constructor(private val firebaseApp: FirebaseApp) {
    @Volatile
    var installedProvider: AppCheckProvider? = null
        private set

    fun installAppCheckProviderFactory(factory: AppCheckProviderFactory) {
        installedProvider = factory.create(firebaseApp)
    }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseAppCheck>()

        @JvmStatic
        fun getInstance(): FirebaseAppCheck = getInstance(FirebaseApp.getInstance())

        @JvmStatic
        fun getInstance(firebaseApp: FirebaseApp): FirebaseAppCheck = synchronized(instances) {
            instances.getOrPut(firebaseApp) { FirebaseAppCheck(firebaseApp) }
        }
    }
}
