/*
 * Stand-in for the Kotlin entry point of firebase-auth (com.google.firebase:firebase-auth), which
 * no registry here serves: `Firebase.auth` gives the FirebaseAuth stand-in.
 */
package com.google.firebase.auth

import com.google.firebase.Firebase

val Firebase.auth: FirebaseAuth
  get() = FirebaseAuth.getInstance()
