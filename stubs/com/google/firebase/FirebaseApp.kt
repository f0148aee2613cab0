// Stand-in for FirebaseApp of com.google.firebase:firebase-common, which is not served here: it keeps the
// process's default app for the application context, with only the members the app calls.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        @Volatile
        private var defaultApp: FirebaseApp? = null

        /** Creates the default app once; later calls return the same one. */
        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp? = synchronized(this) {
            defaultApp ?: FirebaseApp(context.applicationContext ?: context).also { defaultApp = it }
        }

        @JvmStatic
        fun getInstance(): FirebaseApp = defaultApp
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp(Context) first.")
    }
}
