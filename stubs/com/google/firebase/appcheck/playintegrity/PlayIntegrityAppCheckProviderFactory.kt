// Stand-in for com.google.firebase:firebase-appcheck-playintegrity, which is not served here (no Play Integrity
// service on this host): the factory makes a provider bound to its FirebaseApp.
package com.google.firebase.appcheck.playintegrity

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckProvider
import com.google.firebase.appcheck.AppCheckProviderFactory

class PlayIntegrityAppCheckProviderFactory private constructor() : AppCheckProviderFactory {
    class PlayIntegrityAppCheckProvider(val firebaseApp: FirebaseApp) : AppCheckProvider

    override fun create(firebaseApp: FirebaseApp): AppCheckProvider = PlayIntegrityAppCheckProvider(firebaseApp)

    companion object {
        private val instance = PlayIntegrityAppCheckProviderFactory()

        @JvmStatic
        fun getInstance(): PlayIntegrityAppCheckProviderFactory = instance
    }
}
