/*
 * Shows a Leanback guided step that lets the user switch the player environment between production
 * and development. When the actions are built, it reads the stored profile and shows it as the
 * description of one "Environment" action. That action has two checkable sub-actions. Clicking the
 * other choice updates the local profile and the description, then hands the new profile to the
 * asset selection fragment.
 */
package com.dalvivel.vosplayertvdemo

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import com.dalvivel.playersdk.tvdemoplayer.AssetSelectionFragment
import com.dalvivel.playersdk.tvdemoplayer.R
import com.dalvivel.pppconnector.service.ProfileService
import unnamed.Profile

class SettingsFragment : GuidedStepSupportFragment() {
    /**
     * Looked up when used, so a fragment that the system recreates finds the new browse fragment.
     */
    private val assetSelectionFragment: AssetSelectionFragment
        get() = parentFragmentManager.findFragmentById(R.id.assetSelectionFragment) as AssetSelectionFragment
    /**
     * Read once when the actions are created, from the stored setting that
     * assetSelectionFragment.profile holds too (a recreated browse fragment is created after this
     * one); later changes are pushed back through assetSelectionFragment.profile.
     */
    private lateinit var profile: Profile
    /**
     * Kept so its description can be changed after a click; its id 0 is also used to find its row
     * when redrawing.
     */
    private lateinit var environmentTitle: GuidedAction

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance =
        GuidanceStylist.Guidance(
            "Player Settings",
            null,
            null,
            null
        )

    /**
     * Gives a dim overlay: 0xBF000000 is ARGB black with alpha 0xBF, about 75% opacity.
     */
    override fun onCreateBackgroundView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return View(context).also {
            it.background = ColorDrawable(
                0xBF000000.toInt()
            )
            // A clickable view consumes clicks, so they do not reach the views under the overlay.
            it.isClickable = true
        }
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Must run before the sub-actions are built, because their checked state compares against
        // this profile.
        profile = ProfileService(requireActivity(), Constants.PREFS_NAME).profile
        // Both sub-actions share check set 1, so only one of them is checked; sub-action id 0
        // means production and id 1 means development.
        environmentTitle = GuidedAction.Builder(context)
            .id(0)
            .title("Environment")
            .description(profile.name)
            .focusable(true)
            .subActions(
                listOf(
                    GuidedAction.Builder(context)
                        .checkSetId(1)
                        .id(0)
                        .title("Production")
                        .checked(profile == Profile.PRODUCTION)
                        .build(),
                    GuidedAction.Builder(context)
                        .checkSetId(1)
                        .id(1)
                        .title("Development")
                        .checked(profile == Profile.DEVELOPMENT)
                        .build()
                )
            )
            .build()

        actions.add(environmentTitle)
    }

    override fun onSubGuidedActionClicked(action: GuidedAction?): Boolean {
        // Only clicks in the environment check set are handled; id 0 gives PRODUCTION and any
        // other id gives DEVELOPMENT.
        if (action?.checkSetId == 1) {
            val prevProfile = profile
            val targetProfile = if (action.id == 0L) Profile.PRODUCTION else Profile.DEVELOPMENT
            // Choosing the profile that is already active changes nothing and pushes nothing.
            if (targetProfile != prevProfile) {
                profile = targetProfile
                environmentTitle.description = profile.name
                // Redraws the environment row so the new description appears.
                notifyActionChanged(findActionPositionById(0))
                assetSelectionFragment.profile = profile
            }
        }
        return super.onSubGuidedActionClicked(action)
    }
}
