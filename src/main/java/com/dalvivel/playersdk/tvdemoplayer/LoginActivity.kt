/*
 * Runs a device-code sign-in on a TV screen: it asks the backend for a device code, shows the
 * verification URL, the user code and a QR code of the verification link, then polls the backend
 * for a Firebase custom token and signs in with it. onCreate, onRestart and the refresh button
 * each launch this flow on the main scope and store it in job, and onStop cancels it. The response
 * handler and the polling loop share the fields deviceCode, pollingRate, uriQr and isGettingToken.
 * After a sign-in attempt the result is set to OK or CANCELED and the activity finishes.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.dalvivel.pppconnector.service.FirebaseHelper
import com.dalvivel.pppconnector.service.ProfileService
import com.dalvivel.vosplayertvdemo.Constants
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject
import unnamed.CommonConstants
import unnamed.Profile

class LoginActivity : Activity(), CoroutineScope by MainScope() {
    private lateinit var firebaseHelper: FirebaseHelper
    private lateinit var profileService: ProfileService
    /**
     * Receives exceptions that escape a launched flow, such as Volley errors or the empty-token
     * exception. It only logs them, so the screen keeps whatever it last showed.
     */
    private val coroutineHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(tag, "CoroutineExceptionHandler got $exception", exception)
    }

    private lateinit var firebaseApp: FirebaseApp
    private var job: Job? = null
    private var uriQr = ""
    private var deviceCode = ""
    /**
     * True from the moment a code is shown until a token arrives or a fatal error occurs. onStop,
     * the refresh button and getOktaToken clear it, and the polling loop checks it before each
     * poll.
     */
    internal var isGettingToken = false
    /**
     * Seconds between polls, taken from the response's interval field.
     */
    private var pollingRate = 0L

    //UI Variables
    private lateinit var urlView: TextView
    private lateinit var codeView: TextView
    private lateinit var btnView: Button
    private lateinit var qrCodeView: ImageView

    private val tag = "LoginActivity"

    /**
     * Read on every access, so it always follows the current profile.
     */
    private val apiPath: String
        get() = if (profileService.profile == Profile.PRODUCTION) CommonConstants.production.baseUrl else CommonConstants.development.baseUrl

    private val clientId: String
        get() = if (profileService.profile == Profile.PRODUCTION) "YOUR_PRODUCTION_OKTA_CLIENT_ID" else "YOUR_DEVELOPMENT_OKTA_CLIENT_ID"

    /**
     * Converts dp to pixels using the system display metrics; for example, 250 dp at density 2.0
     * gives 500 px.
     */
    private fun Number.toPx(): Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            this.toFloat(),
            Resources.getSystem().displayMetrics
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = layoutInflater.inflate(R.layout.login_activity, null)
        firebaseHelper = FirebaseHelper(this)
        // Must be assigned before refreshFirebaseApp runs, because that method reads
        // profileService.profile.
        profileService = ProfileService(this, Constants.PREFS_NAME)
        //initialize firebaseApp
        refreshFirebaseApp()
        setContentView(view)
        //Set up UI Views
        urlView = findViewById(R.id.url)
        codeView = findViewById(R.id.code)
        btnView = findViewById(R.id.refreshBtn)
        qrCodeView = findViewById(R.id.qrCode)

        setupBtnView()

        // This catch only sees exceptions thrown by launch itself. Failures inside initOktaCode go
        // to coroutineHandler instead.
        try {
            job = launch(coroutineHandler) {
                initOktaCode()
            }
        } catch (e: Exception) {
            Log.e(tag, e.message, e)
            urlView.text = "Error occurred"
            codeView.text = "Error occurred"
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancels the login flow; onRestart starts a new one. Clearing the flag also ends any loop
        // that is between polls.
        job?.cancel()
        isGettingToken = false
    }

    override fun onRestart() {
        super.onRestart()
        // The previous flow was cancelled in onStop, so this fetches a fresh device code.
        job = launch(coroutineHandler) {
            initOktaCode()
        }
    }

    private fun refreshFirebaseApp() {
        firebaseApp = if (profileService.profile == Profile.PRODUCTION)
            firebaseHelper.prodApp
        else
            firebaseHelper.devApp
    }

    private fun setupBtnView() {
        btnView.setOnClickListener {
            // Stops the current flow before starting another, so only one flow polls at a time.
            isGettingToken = false
            job?.cancel()
            job = launch(coroutineHandler) {
                initOktaCode()
            }
        }
    }

    private suspend fun initOktaCode() {
        // The request runs on IO, and execution resumes on the main thread for the view updates
        // below.
        val res = withContext(Dispatchers.IO) { getOktaCode() }
        urlView.text = res.optString("verificationUri", "Unable to obtain URL")
        codeView.text = res.optString("userCode", "Unable to obtain code")
        pollingRate = res.optLong("interval", 12L)
        // If deviceCode is missing it becomes empty, the loop returns "" at once, and
        // signInToFirebase then throws.
        deviceCode = res.optString("deviceCode")
        uriQr = res.optString("verificationUriQr")
        // Must be set before the loop starts; otherwise the loop returns without polling.
        isGettingToken = true
        genQrCode()
        val token = getOktaTokenLoop()
        signInToFirebase(token)
        // Reached only if signInToFirebase returns normally, whether authentication succeeded or
        // failed.
        finish()
    }

    /**
     * Bridges Volley's callbacks to a suspend call; the continuation must be resumed exactly once,
     * by either listener, and the queue made for the call is stopped then.
     */
    private suspend fun getOktaCode(): JSONObject = suspendCoroutine { continuation ->
        val queue = Volley.newRequestQueue(this)
        val url = "${apiPath}/auth/device/code"
        val body = JSONObject().put("clientId", clientId)

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, body,
                Response.Listener { response ->
                    queue.stop()
                    continuation.resume(response)
                },
                Response.ErrorListener { error ->
                    queue.stop()
                    continuation.resumeWithException(error)
                }
        )
        queue.add(jsonObjectRequest)
    }

    private fun genQrCode() {
        // The QR image is a square, size by size pixels.
        val size = 250.toPx().toInt()
        val bitMatrix = QRCodeWriter().encode(uriQr, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
        for (x in 0 until size) {
            for (y in 0 until size) {
                // Each module of the matrix becomes one pixel, black when set and white otherwise.
                bitmap.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE);
            }
        }
        qrCodeView.setImageBitmap(bitmap)
    }

    private suspend fun getOktaTokenLoop(): String {
        var token = ""
        // Waits one interval before the first poll; for example, an interval of 5 gives 5000 ms.
        delay(pollingRate*1000)
        while (isGettingToken) {
            if (deviceCode.isEmpty()) {
                break
            }
            token = getOktaToken()
            // An empty result means the token is still pending, so the loop waits and polls again.
            if (token != "") break
            delay(pollingRate*1000)
        }
        return token
    }

    /**
     * Returns the custom token on success and "" for responses below 500. Server errors, and
     * failures with no response, are thrown.
     */
    private suspend fun getOktaToken(): String = suspendCoroutine { continuation ->
        val queue = Volley.newRequestQueue(this)
        val url = "${apiPath}/auth/device/token"
        val body = JSONObject().put("clientId", clientId).put("deviceCode", deviceCode)
        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, body,
                Response.Listener { res ->
                    queue.stop()
                    isGettingToken = false
                    // If the field is missing this yields "". Because the flag is already cleared,
                    // the loop then ends and returns "".
                    continuation.resume(res.optString("fbCustomToken"))
                },
                Response.ErrorListener { e ->
                    queue.stop()
                    // A timeout or connection error has no networkResponse, so its status is null
                    // and it takes the fatal branch.
                    if (e.networkResponse?.statusCode != null && e.networkResponse.statusCode < 500) {
                        Log.d(tag, "Polling for token; Status ${e.networkResponse.statusCode}")
                        // A 4xx response here means authorization is still pending, so the loop
                        // keeps polling.
                        continuation.resume("")
                    } else {
                        Log.e(tag, e.message, e)
                        isGettingToken = false
                        continuation.resumeWithException(e)
                    }
                }
        )
        queue.add(jsonObjectRequest)
    }

    private suspend fun signInToFirebase(fbCustomToken: String) {
        // This exception propagates to coroutineHandler, so finish is never called and the code
        // stays on screen.
        if (fbCustomToken.isEmpty()) throw NullPointerException("Firebase custom token cannot be empty")
        val mAuth = FirebaseAuth.getInstance(firebaseApp)
        try {
            mAuth.signInWithCustomToken(fbCustomToken).await()
            Log.d(tag, "Sign-in successful")
            Toast.makeText(this, "Sign-in successful", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK)
        } catch (e: Exception) {
            // Rethrows cancellation so that stopping the activity is not recorded as an
            // authentication failure.
            if (e is CancellationException) throw e
            // Handle authentication failure
            Log.e(tag, "Authentication failed", e)
            Toast.makeText(this, "Authentication failed", Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_CANCELED)
        }
    }

}
