// Stand-in for Firebase Auth (com.google.firebase:firebase-auth, not served here): a plain local
// sign-in with one FirebaseAuth per FirebaseApp, the user kept in memory. A custom token is the
// local server's "header.payload.signature" string whose base64url JSON payload carries uid and
// name; ID tokens are made in the same form.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class FirebaseAuth private constructor() {
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> = signIn(FirebaseUser(UUID.randomUUID().toString(), null, true))

    fun signInWithCustomToken(token: String): Task<AuthResult> = try {
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1])))
        signIn(FirebaseUser(claims.getString("uid"), claims.optString("name").ifEmpty { null }, false))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    fun signOut() {
        currentUser = null
    }

    private fun signIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(instances) { instances.getOrPut(app.name) { FirebaseAuth() } }
    }
}

class FirebaseUser(val uid: String, val displayName: String?, val isAnonymous: Boolean) {
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val claims = JSONObject().put("uid", uid).put("name", displayName ?: "").put("anonymous", isAnonymous)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val token = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "local")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        return Tasks.forResult(GetTokenResult(token))
    }
}

class AuthResult(val user: FirebaseUser?)

class GetTokenResult(val token: String?)
