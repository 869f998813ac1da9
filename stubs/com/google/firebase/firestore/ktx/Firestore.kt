// Stand-in for firebase-firestore-ktx's Firebase.firestore(app) (not served here); see
// ../FirebaseFirestore.kt.
package com.google.firebase.firestore.ktx

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.ktx.Firebase

fun Firebase.firestore(app: FirebaseApp): FirebaseFirestore = FirebaseFirestore(app)
