/*
 * Shows the onboarding and monitoring cards and passes button and checkbox events to the host
 * activity through ActivityCallbacks. Each time the fragment resumes, it redraws every card from
 * MyPrefs and from the activity's location state. onAttach swaps the placeholder callbacks for the
 * real activity, and onDetach swaps them back, so listener calls after detach go to
 * PlaceholderCallbacks. The lazy view lookups use view!!, so they throw if first touched before
 * onCreateView has returned a view.
 */
package com.zentevio.awaysmarter

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

/**
A monolithic fragment for the majority of the user onboarding / long term use.
Auth
Set home geoloc
Enable loc prompt
Setting home geoloc
Location prompt disabled
Monitoring-yes/no
num saves
 */
class MainFragment : Fragment(), MyApplicationClient {

    /**
     * The activity is only read when prefs is first touched, which happens in updateViews after
     * attach.
     */
    val prefs by lazy { MyPrefs(activity) }

    val authCard by lazy { view!!.findViewById<View>(R.id.auth_card) }
    val setHomeCard by lazy { view!!.findViewById<View>(R.id.set_home_card) }
    val enableCard by lazy { view!!.findViewById<View>(R.id.enable_card) }

    val nestAuthButton by lazy { view!!.findViewById<Button>(R.id.button_nest_auth) }
    val waitingForLocText by lazy { view!!.findViewById<TextView>(R.id.text_waiting_for_loc) }
    val setHomeButton by lazy { view!!.findViewById<Button>(R.id.button_set_home) }
    val enableLocButton by lazy { view!!.findViewById<Button>(R.id.button_enable_loc) }

    val enabledCheckBox by lazy { view!!.findViewById<CheckBox>(R.id.checkBox_enabled) }
    val numSavesText by lazy { view!!.findViewById<TextView>(R.id.text_num_saves) }
    val locationBar by lazy { view!!.findViewById<View>(R.id.location_bar) }
    val monitoringText by lazy { view!!.findViewById<TextView>(R.id.text_monitoring) }

    /**
     * Never null: PlaceholderCallbacks stands for "not attached", and only onAttach and onDetach
     * change it.
     */
    var myActivity: ActivityCallbacks = PlaceholderCallbacks
        private set

    override fun getApplication(): Application {
        return activity.application
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * A host that does not implement ActivityCallbacks throws here, so it fails at attach rather
     * than at the first click.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)

        if (activity == null)
            throw Exception("Error, activity is null")
        if (activity !is ActivityCallbacks)
            throw Exception("$activity is not a MainActivity")
        else
            myActivity = activity
    }

    override fun onDetach() {
        super.onDetach()
        myActivity = PlaceholderCallbacks
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Each listener looks up myActivity when it fires, not when it is registered, so it
        // follows attach and detach.
        nestAuthButton.setOnClickListener {
            myActivity.obtainAccessToken()
        }

        setHomeButton.setOnClickListener {
            myActivity.setHome()
        }

        enableLocButton.setOnClickListener {
            myActivity.startLocationSettingsActivity()
        }

        // Setting isChecked in updateViews also fires this listener when the stored value differs
        // from the box's current state.
        enabledCheckBox.setOnCheckedChangeListener { _, isChecked ->
            myActivity.setEnabled(isChecked)
        }
    }

    override fun onResume() {
        super.onResume()

        updateViews()
    }

    /// Normally lots of views on, when those go away we switch to different cards
    fun updateViews() {
        // Nothing to update until attached to a real activity
        if (myActivity != PlaceholderCallbacks) {
            // Authorization here means only that a token is stored; the token is not checked.
            val isAuthorized = prefs.loadAuthToken() != null

            // If not autorized show a sign in button
            authCard.visibility = if (isAuthorized) View.GONE else View.VISIBLE
            // Connectivity is read once per update, so the button's state does not change until
            // updateViews runs again.
            nestAuthButton.isEnabled = myApplication().isInternetConnected

            // If authorized and home not set - show set home card
            setHomeCard.visibility = if (isAuthorized && !prefs.isPrefLocationValid) View.VISIBLE else View.INVISIBLE

            // Update the current location widget
            val hasLocation = myActivity.hasLocation()
            // The bar appears only while there is no location fix.
            locationBar.visibility = if (!hasLocation) View.VISIBLE else View.GONE

            setHomeButton.isEnabled = hasLocation
            // Exactly one of the set-home and enable-location buttons is visible at any time.
            if (hasLocation) {
                setHomeButton.visibility = View.VISIBLE
                enableLocButton.visibility = View.GONE
            } else {
                setHomeButton.visibility = View.GONE
                enableLocButton.visibility = View.VISIBLE
            }
            // Accessible location means the user is waiting for a high-accuracy fix; otherwise the
            // user is told to enable location.
            if (myActivity.isLocationAccessible())
                waitingForLocText.setText(R.string.waiting_for_high_acc_loc)
            else
                waitingForLocText.setText(R.string.you_must_enable_loc)
            waitingForLocText.visibility = View.VISIBLE

            // Show the enable checkbox
            enableCard.visibility = if (isAuthorized) View.VISIBLE else View.INVISIBLE

            // Find out our current geofence status
            val enabled = prefs.prefEnabled
            enabledCheckBox.isChecked = enabled
            monitoringText.setText("Monitoring...")
            monitoringText.visibility = if (!enabled) View.INVISIBLE else View.VISIBLE

            // How often we've helped
            val n = prefs.prefNumSaves
            numSavesText.setText(
                if (n == 0)
                    "Check back later to see how I've helped!"
                else
                    "I've made you more comfortable $n times!"
            )
        }
    }
}
