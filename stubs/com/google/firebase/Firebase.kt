// Stand-in for Firebase's entry object (com.google.firebase:firebase-common), which the build does not have:
// only what the app calls on it (the `ai` extension in com.google.firebase.ai).
package com.google.firebase

object Firebase
