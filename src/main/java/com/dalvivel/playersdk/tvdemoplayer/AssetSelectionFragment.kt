/*
 * Builds a TV browse screen of playable assets in rows and starts playback when a card is clicked.
 * On creation, and again when the profile, sign-in or stored assets change, setupRows rebuilds the
 * row adapter. It then launches one main-thread coroutine that loads remote asset rows with a
 * local cache fallback, then live channels from Firestore with the same fallback, then the fixed
 * default and custom URL rows. The Firebase app and auth instance are chosen by the stored profile
 * and must be set before rows load, because every loader reads auth. Cards drawn by
 * GridItemPresenter open PlaybackActivity with the chosen asset and the live channel list, or open
 * CustomUrlActivity, whose result comes back in onActivityResult.
 */
package com.dalvivel.playersdk.tvdemoplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BrowseFrameLayout
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.dalvivel.pppconnector.service.AssetService
import com.dalvivel.pppconnector.service.FirebaseHelper
import com.dalvivel.pppconnector.service.ProfileService
import com.dalvivel.pppconnector.utils.buildDrmInfo
import com.dalvivel.vosplayer.addon.csab.CsabConfig
import com.dalvivel.vosplayertvdemo.AssetItem
import com.dalvivel.vosplayertvdemo.Constants
import com.dalvivel.vosplayertvdemo.SettingsFragment
import com.dalvivel.vosplayertvdemo.utils.AssetStorageHelper
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import unnamed.Profile

class AssetSelectionFragment : BrowseSupportFragment(), CoroutineScope {

    companion object {
        /**
         * Card image size, passed to ImageCardView.setMainImageDimensions for every card.
         */
        const val GRID_CELL_WIDTH: Int = 300
        const val GRID_CELL_HEIGHT: Int = 200
        /**
         * A unique marker object that the presenter compares items against by identity, so it can
         * draw the custom URL card instead of an asset.
         */
        val NEW_ITEM_PLACE_HOLDER = Any()
    }

    private lateinit var loginBtn: Button
    private lateinit var loginInfo: TextView
    private lateinit var loadingView: ProgressBar
    private lateinit var devModeFrame: FrameLayout
    private lateinit var settingsBtn: ImageButton
    /**
     * Receives exceptions that escape the row-loading coroutine and logs them instead of passing
     * them to the thread's default handler.
     */
    private val coroutineHandler = object: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Log.e("AssetSelectionFragment", "CoroutineExceptionHandler got $exception", exception)
        }
    }

    private var rowAdapter: ArrayObjectAdapter? = null
    private lateinit var job: Job;
    /**
     * Coroutines launched here run on the main thread and belong to job, so onDestroy cancels all
     * of them and setupRows can cancel earlier loads with cancelChildren.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
    private lateinit var profileService: ProfileService
    private lateinit var assetStorageHelper: AssetStorageHelper
    private var  currentProfile: Profile? = null

    /**
     * These three adapters live as long as the fragment and are reused by every rebuilt row
     * adapter, so each must be cleared before it is refilled.
     */
    private val defaultMediaItemPresentationAdapter: ArrayObjectAdapter = ArrayObjectAdapter(GridItemPresenter())
    private val customMediaItemPresentationAdapter: ArrayObjectAdapter = ArrayObjectAdapter(GridItemPresenter())
    private val liveChannelItemPresentationAdapter: ArrayObjectAdapter = ArrayObjectAdapter(GridItemPresenter())

    /**
     * Holds the live channels shown in their row, and is sent whole to the player with every
     * clicked asset.
     */
    val liveChannelAssets = AssetItemList()

    private lateinit var firebaseHelper: FirebaseHelper
    private lateinit var assetService: AssetService

    /**
     * Chosen by the profile in refreshFirebaseApp; auth is taken from this app, so the two always
     * change together.
     */
    private lateinit var firebaseApp: FirebaseApp
    private lateinit var auth: FirebaseAuth

    /**
     * Reading requires currentProfile to be non-null. Setting stores the new profile, then signs
     * out, picks the Firebase app for that profile, updates the dev-mode banner and reloads rows,
     * in that order; refreshDevModeFrame reads the getter, which depends on currentProfile as
     * updated by refreshFirebaseApp.
     */
    var profile: Profile
        get() {
            return currentProfile!!
        }
        set(value) {
            profileService.profile = value
            // Runs before refreshFirebaseApp replaces auth, so the sign-out applies to the old
            // profile's Firebase app.
            signOut()
            refreshFirebaseApp()
            refreshDevModeFrame()
            setupRows()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The job and the Firebase app must exist before setupFragment, whose setupRows launches a
        // load into job that reads auth.
        job = Job();
        firebaseHelper = FirebaseHelper(requireContext())
        assetService = AssetService(requireActivity(), Constants.PREFS_NAME)
        profileService = ProfileService(requireActivity(), Constants.PREFS_NAME)
        currentProfile = profileService.profile
        refreshFirebaseApp()
        setupFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // These views are looked up in the activity layout rather than the fragment's own view,
        // and the helper calls below depend on them.
        loginBtn = requireActivity().findViewById(R.id.loginButton) as Button
        settingsBtn = requireActivity().findViewById(R.id.settings) as ImageButton
        loginInfo = requireActivity().findViewById(R.id.loginInfo) as TextView
        loadingView = requireActivity().findViewById(R.id.loading) as ProgressBar
        devModeFrame = requireActivity().findViewById(R.id.devMode) as FrameLayout
        assetStorageHelper = AssetStorageHelper(requireActivity())
        refreshDevModeFrame()
        setupLogin()
        setupSettingsBtn()
        workaroundFocus()
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the login button every time the fragment starts, for example on return from
        // LoginActivity.
        updateLogin()
    }

    /**
     * A row load still running is cancelled, so it no longer touches this fragment or its views.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 0 comes from the custom URL card and request 10 from the login button; any
        // result other than RESULT_OK is ignored.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val url = data.getStringExtra("url")
                if (url != null) {
                    // The asset is built from the returned URL alone and played directly, without
                    // being added to any row.
                    val item = AssetItem("Custom URL", listOf(url))
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    intent.putExtra(Constants.INTENT_EXTRA_ASSET_ITEM, Gson().toJson(item))
                    startActivity(intent)
                }
            }
        } else if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            // After a login, stored copies are dropped and the rows reload using the new user's
            // token.
            assetStorageHelper.clearAllAssetsFromStorage()
            setupRows()
        }
    }

    private fun setupSettingsBtn() {
        settingsBtn.setOnClickListener {
            // Places SettingsFragment over the activity's content view.
            GuidedStepSupportFragment.add(fragmentManager, SettingsFragment(), android.R.id.content)
        }
    }

    private fun refreshFirebaseApp() {
        currentProfile = profileService.profile
        // Any profile other than PRODUCTION uses the dev app.
        firebaseApp = if (currentProfile == Profile.PRODUCTION) firebaseHelper.prodApp else firebaseHelper.devApp;
        auth = FirebaseAuth.getInstance(firebaseApp)
    }

    private fun refreshDevModeFrame() {
        // Shown for every non-production profile.
        devModeFrame.visibility = if (profile == Profile.PRODUCTION) View.GONE else View.VISIBLE
    }

    private fun setupLogin() {
        loginBtn.setOnClickListener {
            // An anonymous user counts as signed out, so the button offers a login rather than a
            // logout.
            if (auth.currentUser != null && !auth.currentUser!!.isAnonymous) {
                // log out
                signOut()
                setupRows() // refresh rows after log in / out
            } else {
                // login
                val intent = Intent(activity, LoginActivity::class.java)
                startActivityForResult(intent, 10)
            }
        }
    }

    private fun signOut() {
        // With no user left, the next row load signs in anonymously before it reads live channels.
        auth.signOut()
        updateLogin()
        assetStorageHelper.clearAllAssetsFromStorage()
    }

    private fun updateLogin() {
        if (auth.currentUser != null && !auth.currentUser!!.isAnonymous) {
            loginBtn.text = "Logout"
            loginInfo.visibility = View.VISIBLE
            loginInfo.text = "Logged in as\n${auth.currentUser!!.displayName}"
        } else {
            loginInfo.visibility = View.INVISIBLE
            loginBtn.text = "Login"
            loginInfo.text = ""
        }
    }

    private fun setupFragment() {
        setupTitle()
        setupRows()
    }

    private fun setupTitle() {
        title = "VOS Demo Player"
    }

    /**
     * A fresh rowAdapter is built on every call, and a previous load still running is cancelled.
     * The shared item adapters are cleared in their setup functions, so repeated calls do not
     * duplicate items.
     */
    private fun setupRows() {
        val presenter = ListRowPresenter()
        val hPresenter = ListRowPresenter()
        val selector = object : PresenterSelector() {
            override fun getPresenter(item: Any?): Presenter {
                return when (item) {
                    null -> presenter
                    else -> presenter
                }
            }

            override fun getPresenters(): Array<Presenter> {
                return arrayOf(presenter, hPresenter)
            }
        }

        // Stops a load still running from an earlier call, while the job itself stays active for
        // the new launch.
        job.cancelChildren()
        rowAdapter = ArrayObjectAdapter(selector)

        // The new empty adapter is shown at once, and rows are appended to it as the load
        // proceeds.
        adapter = rowAdapter
        headersState = BrowseSupportFragment.HEADERS_DISABLED

        // Rows appear in the order they are added: remote asset rows, Live Channels, Default
        // media, then Custom URL. The header ids have no effect on this order.
        launch(coroutineHandler) {
            loadingView.visibility = View.VISIBLE

            setupPPPItems()
            // setupPPPItems catches every failure, so a load cancelled meanwhile stops here.
            ensureActive()
            setupLiveChannelItems()

            rowAdapter!!.add(ListRow(HeaderItem(1, "Default media"), defaultMediaItemPresentationAdapter))
            rowAdapter!!.add(ListRow(HeaderItem(3, "Custom URL"), customMediaItemPresentationAdapter))

            setupDefaultMediaItems()
            setupCustomMediaItems()

            loadingView.visibility = View.GONE
        }
    }


    private fun setupDefaultMediaItems() {
        defaultMediaItemPresentationAdapter.clear()
        Constants.DEFAULT_ASSETS.forEach {
            defaultMediaItemPresentationAdapter.add(it)
        }
    }

    private fun setupCustomMediaItems() {
        customMediaItemPresentationAdapter.clear()
        customMediaItemPresentationAdapter.add(NEW_ITEM_PLACE_HOLDER)
    }

    private suspend fun setupPPPItems() {
        // Every failure below, including a cache read that also fails, is logged here and leaves
        // no further remote rows; rows already added by buildPPPItems before a parse error remain.
        runCatching {
            var token = ""
            val currentUser = auth.currentUser
            // An absent or anonymous user fetches with an empty token.
            if (currentUser != null && !currentUser.isAnonymous) token = currentUser.getIdToken(false).await().token!!
            // Network and cache reads run on the IO dispatcher, and only the resulting JSON
            // returns to the main thread, where buildPPPItems changes the adapters.
            val json = withContext(Dispatchers.IO) {
                try {
                    val pppJson = assetService.getPPPAssets(token)
                    // save a local copy to storage, unless this load was cancelled meanwhile
                    if (isActive) assetStorageHelper.saveAssetsToStorage(AssetStorageHelper.AssetType.PPP, pppJson)
                    pppJson
                } catch(ex: Exception) {
                    Log.w("setupPPPItems", "Error when getting PPP assets. Using local cache.", ex)
                    makeToast("Error when getting PPP assets. Using local cache.")
                    try {
                        // The cached copy is used instead; if this also fails, the exception is
                        // rethrown up to runCatching.
                        assetStorageHelper.loadPPPAssetsFromStorage()
                    } catch(ex2: Exception) {
                        Log.e("setupPPPItems", "Error when getting cached PPP assets", ex2)
                        makeToast("Error when getting cached PPP assets")
                        throw ex2
                    }
                }
            }
            buildPPPItems(json)
        }.onFailure { ex ->
            Log.e("setupPPPItems", "Failed to setup PPP items", ex)
        }
    }

    private suspend fun buildPPPItems(json: JSONObject) {
        // Each top-level key is a row caption mapped to an array of assets. For example, {"Live":
        // [a, b], "Trial": []} yields a single row, "Live", with two cards, because empty rows are
        // skipped.
        val assets = json.keys()
        while (assets.hasNext()) {
            val caption = assets.next()
            val assetsList = json.getJSONArray(caption)
            val presentationAdapter = ArrayObjectAdapter(GridItemPresenter())
            for (i in 0 until assetsList.length()) {
                // name, urls, isLowLatency and drmInfo are required; if any is missing, the
                // exception stops this and all remaining rows.
                val asset = assetsList.getJSONObject(i)
                val name = asset.getString("name")
                val urls: List<String> = jsonArrayToStringList(asset.getJSONArray("urls"))
                val isLowLatency = asset.getBoolean("isLowLatency")
                val drmInfo = asset.getJSONObject("drmInfo")
                val parsedDrmInfo = buildDrmInfo(drmInfo)

                // parse the csab configuration if there's csabConfig in asset json
                val parsedCsabConfig = if (asset.has("csabConfig")) CsabConfig(
                    asset.getJSONObject("csabConfig")
                ) else null;

                // add the asset to presentation adapter
                presentationAdapter.add(AssetItem(name, urls, isLowLatency, parsedDrmInfo, parsedCsabConfig))
            }
            if (presentationAdapter.size() > 0) {
                rowAdapter!!.add(
                    ListRow(
                        HeaderItem(0, caption), presentationAdapter
                    )
                )
            }
        }
    }

    private suspend fun jsonArrayToStringList(arr: JSONArray): List<String> {
        val list = ArrayList<String>()

        // The token is fetched once for each asset's URL array. Anonymous users count here, unlike
        // in setupPPPItems, where they send an empty token.
        var token: String? = null
        val currentUser = auth.currentUser
        if (currentUser != null) {
            val tokenResult = currentUser.getIdToken(false).await()
            token = tokenResult?.token
        }

        for (i in 0 until arr.length()) {
            var str = arr.getString(i)
            // replace {user} with the access token (if available)
            if (token != null) {
                str = str.replace("{user}", token)
            }
            list.add(str)
        }
        return list
    }

    private suspend fun setupLiveChannelItems() {
        // drop the items of a previous load
        liveChannelItemPresentationAdapter.clear()
        liveChannelAssets.assets.clear()

        // if there's no current user, sign in anonymously
        if (auth.currentUser == null) {
            try {
                auth.signInAnonymously().await()
                Log.d("FirebaseAuth", "sign in anonymously success")
            } catch (ex: Exception) {
                Log.w("FirebaseAuth", "sign in anonymously failure", ex)

            }
        }

        try {
            // Besides returning a JSON copy, this call fills liveChannelAssets.assets, which the
            // loop below copies into the row.
            var assetList = getLiveChannelsFromFirestore()

            // An empty list is raised as a failure so that it takes the cache path, just like a
            // failed read.
            if (assetList.length() == 0) {
                throw NullPointerException()
            }

            assetStorageHelper.saveAssetsToStorage(AssetStorageHelper.AssetType.LIVE_CHANNEL, assetList)
            liveChannelAssets.assets.forEach {
                liveChannelItemPresentationAdapter.add(it)
            }
        } catch(ex: Exception) {
            // Cancellation must pass through; otherwise a cancelled load would fall back to the
            // cache.
            if (ex is CancellationException) throw ex
            Log.e("SetupLiveChannelItems", "Error when getting live channel assets. Using local cache.", ex)
            // drop the items of a read that failed part way; the cached items take their place
            liveChannelAssets.assets.clear()
            try {
                val assetList = assetStorageHelper.loadLiveChannelAssetsFromStorage()

                if (assetList.length() == 0) {
                    throw NullPointerException()
                }

                for (i in 0 until assetList.length()) {
                    // Each cached entry is an AssetItem serialized to a JSON string, in the form
                    // the getLiveChannelsFromFirestore path saves.
                    val element = JsonParser.parseString(assetList.optString(i))
                    val assetItem = Gson().fromJson(element, AssetItem::class.java)
                    liveChannelItemPresentationAdapter.add(assetItem)
                    liveChannelAssets.assets.add(assetItem)
                }
            } catch(ex2: Exception) {
                Log.e("SetupLiveChannelItems", "Error when getting cached live channel assets.", ex2)
                // When neither Firestore nor the cache yields channels, no Live Channels row is
                // added.
                return
            }
        }

        // Reached with either a fresh or a cached list. The shared adapter holds only this load's
        // items, because it was cleared at the start.
        rowAdapter!!.add(ListRow(HeaderItem(2, "Live Channels"), liveChannelItemPresentationAdapter))
    }

    private suspend fun getLiveChannelsFromFirestore(): JSONArray {
        val db = Firebase.firestore(firebaseApp)
        val assets = JSONArray()
        // The whole collection is read once. The "asset-list" document's "assets" field gives the
        // channel ids in display order, and each id is looked up among the same documents. Ids
        // that are not strings or name no document are skipped.
        val docs = db.collection("fast-channel-switching-demo").get().await()
        val assetListDoc = docs.documents.firstOrNull { it.id == "asset-list" }
        val assetIds = assetListDoc?.get("assets")
        if (assetIds is List<*>) {
            for (assetId in assetIds.filterIsInstance<String>()) {
                // Order follows the id list: ids ["b", "a", "z"] with documents a and b give b,
                // then a.
                val doc = docs.documents.firstOrNull { it.id == assetId } ?: continue
                // A missing lowlatency becomes false, while a missing name or url fails its String
                // cast. That exception propagates to setupLiveChannelItems, which then uses the
                // cache.
                val isLowLatency = doc.get("lowlatency") as Boolean?
                val item = AssetItem(
                    doc.get("name") as String,
                    arrayListOf(doc.get("url") as String),
                    isLowLatency ?: false)
                liveChannelAssets.assets.add(item)
                assets.put(Gson().toJson(item))
            }
        }
        return assets;
    }

    private fun workaroundFocus() {
        // Without a view, no focus listener is set.
        if (view != null) {
            val loginButton = requireActivity().findViewById<View>(R.id.loginButton)

            val browseFrameLayout = requireView().findViewById<View>(R.id.browse_frame) as BrowseFrameLayout
            browseFrameLayout.onFocusSearchListener =
                BrowseFrameLayout.OnFocusSearchListener { focused, direction ->
                    return@OnFocusSearchListener when(direction) {
                        // Moving focus up from anywhere in the browse frame lands on the login
                        // button. Returning null for other directions leaves the normal focus
                        // search in place.
                        View.FOCUS_UP -> {
                            // focus on loginButton
                            loginButton
                        }
                        else -> {
                            null
                        }
                    }
                }
        }
    }

    private fun makeToast(message: String) {
        // Posted to the main looper because callers may run on an IO thread; a fragment detached
        // by then has no activity to show it.
        Handler(Looper.getMainLooper()).post {
            activity?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() }
        }
    }

    private inner class GridItemPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val view = ImageCardView(parent.context)
            view.setMainImageDimensions(GRID_CELL_WIDTH, GRID_CELL_HEIGHT)
            // Focusable so that D-pad navigation can select each card.
            view.isFocusable = true
            view.isFocusableInTouchMode = true
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, item: Any) {
            val view = holder.view as ImageCardView
            // Equality on a plain Any() is identity, so only the placeholder object matches.
            if (item == NEW_ITEM_PLACE_HOLDER) {
                view.titleText = "Custom URL"
                view.mainImage = ResourcesCompat.getDrawable(resources, R.drawable.ic_more_horiz_black_24dp, null)
                view.setOnClickListener {
                    startActivityForResult(
                        Intent(
                            activity,
                            CustomUrlActivity::class.java
                        ), 0
                    )
                }
            } else {
                item as AssetItem
                // A name like "Clip (HD)" gives the title "Clip " and the content "HD". The
                // content regex is greedy, so "A (b) (c)" gives content "c", while the title drops
                // everything from the first parenthesis on. A name without a trailing
                // parenthesised part keeps the whole name in both fields.
                view.titleText = item.name.replace(Regex("\\(.*\\)$"), "")
                view.contentText = item.name.replace(Regex(".*\\((.*)\\)$"), "$1")
                view.mainImage = ResourcesCompat.getDrawable(resources, R.drawable.icon_asset, null)
                view.setOnClickListener {
                    val intent = Intent(activity, PlaybackActivity::class.java)
                    intent.putExtra(Constants.INTENT_EXTRA_ASSET_ITEM, Gson().toJson(item))
                    // The live channel list is sent with every asset, including default and remote
                    // ones.
                    intent.putExtra(Constants.INTENT_EXTRA_ASSET_ITEM_LIST, Gson().toJson(liveChannelAssets))
                    startActivity(intent)
                }
            }
        }

        override fun onUnbindViewHolder(holder: ViewHolder) {
        }
    }
}
