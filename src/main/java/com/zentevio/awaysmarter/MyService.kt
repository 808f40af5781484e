/*
 * Keeps a thermostat structure from staying in an away state while the phone is at home. A
 * geofence is placed around the saved home coordinates, and its transitions set the shared home
 * status. When that status becomes home and the device is online, the service signs in with the
 * stored Nest token. The structure update that follows is forced back to HOME if it reads UNKNOWN
 * or AUTO_AWAY. The Play Services client is built in onCreate, the fence is installed only once
 * that client reports connected, and every Nest session ends in nestDisconnect, which unregisters
 * the listener and goes offline.
 */
package com.zentevio.awaysmarter

import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.zentevio.analytics.DataPair
import com.zentevio.android.Logging
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.nestapi.lib.API.Listener
import com.nestapi.lib.API.NestAPI
import com.nestapi.lib.API.Structure

/**
 * A background service that does our work.
 */
public class MyService() : IntentService("Geofence"), Logging, MyApplicationClient, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Listener.StructureListener, NestAPI.AuthenticationListener {

    companion object {
        /**
         * Each action is prefixed with the package name and is matched in onHandleIntent.
         */
        val ACTION_ENABLE_CHANGED = MyApplication.packageName + ".ENABLE_CHANGED"
        val ACTION_GEOFENCE_TRIGGERED = MyApplication.packageName + ".GEOTRIGGER"
        val ACTION_POLL_NEST = MyApplication.packageName + ".POLLNEST"

        /**
         * Builds an explicit intent aimed at this service, so the action it carries is delivered
         * to onHandleIntent.
         */
        fun createIntent(context: Context, action: String): Intent {
            val i = Intent(context, MyService::class.java)
            i.setAction(action)

            return i
        }
    }

    /**
     * Stays null when Play Services is unavailable, and handleEnableChanged checks hasPlayServices
     * before dereferencing it.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    val prefs = MyPrefs(this)
    /**
     * Held as one instance so that removeUpdateListener in nestDisconnect removes the same object
     * that fetchData registered.
     */
    private val updateListener: Listener = Listener.Builder().setStructureListener(this).build();

    /**
     * Receives the result of the forced HOME write made in onStructureUpdated; both outcomes end
     * the Nest session.
     */
    private val awayCompletionListener = object : NestAPI.CompletionListener {
        // Increments the stored count of successful overrides before disconnecting.
        override fun onComplete() = with(prefs) {
            debug("nest override success!")
            incPrefNumSaves()
            analytics.track("Got callback ok!")

            // this will kick of nest disconnect, that will unbind listeners as requested
            nestDisconnect()
        }

        override fun onError(errorCode: Int) {
            analytics.track("Error SettingAway", DataPair("code", errorCode))
            nestDisconnect()
        }
    }

    /// We use this get back control from the android OS
    val geofencePendingIntent: PendingIntent by lazy {
        // Built lazily and reused, so the PendingIntent given to addGeofences is the same one
        // given later to removeGeofences.
        val i = createIntent(this, MyService.ACTION_GEOFENCE_TRIGGERED)
        PendingIntent.getService(this, 1, i, 0)
    }

    override fun onCreate() {
        super.onCreate();

        debug("onCreate")

        // The client connects asynchronously, and the geofence is installed from onConnected
        // rather than here.
        if (hasPlayServices()) {
            mGoogleApiClient = GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build()
            mGoogleApiClient!!.connect()
        }
    }

    override fun onDestroy() {
        warn("Shutting down service");
        analytics.endSession();
        super.onDestroy()
    }

    override fun onHandleIntent(intent: Intent) {
        debug("Received " + intent);
        // Actions run one at a time on the IntentService worker thread, in the order the intents
        // arrive.
        when (intent.getAction()) {
            ACTION_ENABLE_CHANGED -> handleEnableChanged()
            ACTION_POLL_NEST -> fixNest()
            // Nothing to do at boot
            Intent.ACTION_BOOT_COMPLETED -> {
            }
            ACTION_GEOFENCE_TRIGGERED -> {
                // Location Services sends the fence transition back through geofencePendingIntent
                // with this action.
                val event = GeofencingEvent.fromIntent(intent);
                handleGeofenceTrigger(event);
            }
            else -> error("Ignoring " + intent)
        }

    }

    /// true if google play services is available
    fun hasPlayServices(): Boolean {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    override fun onConnected(connectionHint: Bundle?) {
        debug("connected to play");

        // Any fence change requested before the connection was skipped, so the current enabled
        // setting is applied now.
        handleEnableChanged()
    }

    override fun onConnectionSuspended(cause: Int) {
        error("onConnectionSuspended")
    }

    override fun onConnectionFailed(result: ConnectionResult?) {
        // If for some reason our enable fence fails, disable our globals so we can try again later
        error("onConnectionFailed");
        // Clearing the flag lets the next handleEnableChanged call try the install again.
        myApplication().fenceInstalled = false
    }

    /// Called when we notice that location or enabled settings have been changed
    fun handleEnableChanged() {
        // Resets both shared flags, so status is unknown until a new fence reports and a later
        // enable reinstalls it.
        fun fenceDeleted() {
            myApplication().gpsBasedStatus = HomeStatus.UNKNOWN
            myApplication().fenceInstalled = false
        }

        // The || short-circuits, so isConnected is only read when Play Services is present and the
        // client exists.
        if (!hasPlayServices() || !mGoogleApiClient!!.isConnected()) // Maybe we haven't been initialized yet
            debug("can't enable - no play yet")
        else if (prefs.prefEnabled) {
            if (!myApplication().fenceInstalled) {
                // Set before the asynchronous add returns, so calls made while it is pending are
                // ignored; failed results reset it through fenceDeleted.
                myApplication().fenceInstalled = true;

                /**
                 * Used to set an expiration on a geofence. After a geofence expires, Location
                 * Services no longer monitors its position and the PendingIntent is no longer
                 * sent.
                 */
                val GEOFENCE_EXPIRATION_IN_MILLISECONDS = Geofence.NEVER_EXPIRE

                val GEOFENCE_ID = "home"

                // FIXME - is Float right for raius?
                val GEOFENCE_RADIUS = 150.0f


                // A circle of 150 metres around the saved home point, reporting both entry and
                // exit, with no expiry.
                val geofence: Geofence =
                    Geofence.Builder()
                        .setCircularRegion(
                            prefs.prefLatitude.toDouble(),
                            prefs.prefLongitude.toDouble(),
                            GEOFENCE_RADIUS
                        )
                        .setRequestId(GEOFENCE_ID)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
                        .build();

                // The initial trigger flags make Location Services report whether the device is
                // already inside or outside as soon as the fence is added.
                val geofencereq: GeofencingRequest =
                    GeofencingRequest.Builder().addGeofence(geofence)
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER or GeofencingRequest.INITIAL_TRIGGER_EXIT)
                        .build()

                analytics.track("Geofence installed")
                // The result comes back later in onResult; only SUCCESS keeps fenceInstalled true.
                LocationServices.GeofencingApi.addGeofences(
                    mGoogleApiClient!!,
                    geofencereq,
                    geofencePendingIntent
                ).setResultCallback(object : ResultCallback<Status> {
                    override fun onResult(status: Status) = with(status) {
                        when (statusCode) {
                            CommonStatusCodes.SUCCESS ->
                                debug("fence installed");

                            // Location access is off on the device, so the fence is treated as not
                            // installed.
                            GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> {
                                // FIXME - present user a dialog that leads them to location settings
                                error("FIXME - tell user they need to enable location access")
                                fenceDeleted()
                            }

                            else -> {
                                error("add fence failed: " + statusMessage);
                                fenceDeleted()
                            }


                        }
                    }
                });
            } else
                debug("ignoring duplicate fence install");
        } else {
            analytics.track("Geofence removed")
            // Removes by PendingIntent, so every fence registered with it is dropped; the local
            // flags are reset without waiting for the result.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient!!, geofencePendingIntent)
            fenceDeleted();
        }
    }

    /// Called when the user crosses within 150m of their home address
    fun handleGeofenceTrigger(event: GeofencingEvent) {

        // Shared by ENTER and DWELL. Repeated entries while already HOME cause no new Nest check.
        fun perhapsFixNest() {
            // Don't reset analytics or start checks if we are already home, just go with it
            if (myApplication().gpsBasedStatus != HomeStatus.HOME) {
                analytics.trackLowValue("Geofence enter");
                myApplication().gpsBasedStatus = HomeStatus.HOME
                // Status is set to HOME first because fixNest only proceeds when the status is
                // HOME.
                myApplication().startBackgroundChecks();
                fixNest();
            } else
                debug("Ignoring trigger - we are already home...");

        }


        // An error event carries no transition, so the status is left unchanged.
        if (event.hasError()) {
            warn("User turned off geolocation - we are no longer monitoring")

        } else {
            when (event.getGeofenceTransition()) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    debug("Recieved Geo ENTER")
                    perhapsFixNest()
                }
                // Treated the same as ENTER.
                Geofence.GEOFENCE_TRANSITION_DWELL -> {
                    debug("Recieved Geo DWELL");
                    perhapsFixNest();
                }
                // Leaving home stops background checks; no Nest call is made on exit.
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    debug("Recieved Geo Exit");
                    analytics.trackLowValue("Geofence exit");
                    myApplication().stopBackgroundChecks();
                    myApplication().gpsBasedStatus = HomeStatus.AWAY
                }
                else -> {
                    error("Unexpected transition");
                    myApplication().stopBackgroundChecks();
                    myApplication().gpsBasedStatus = HomeStatus.UNKNOWN
                }
            }
        }
    }

    fun fixNest() {
        // Start a nest background check only if we think we're home
        if (myApplication().gpsBasedStatus == HomeStatus.HOME) {

            // This flag is cleared in onStructureUpdated once a structure has been examined.
            myApplication().wantNestUpdate = true

            // With no connection, the request is dropped and the flag stays set.
            if (myApplication().isInternetConnected)
                authenticate()
            else
                error("FIXME request notification of when we have internet again")

        }
    }

    private fun authenticate() {
        // With a saved token the sign-in runs asynchronously and ends in onAuthenticationSuccess
        // or onAuthenticationFailure; without one the user is treated as not signed in.
        val token = prefs.loadAuthToken()
        if (token != null) {
            debug("Begining Nest reauth " + token.getExpiresIn());
            // The API is brought online before authenticating; nestDisconnect takes it offline
            // again.
            NestAPI.getInstance().goOnline()
            NestAPI.getInstance().authenticate(token, this)
        } else {
            analytics.track("Error NoAuth");
            notifyNotAuthorized()
        }

    }

    /**
     * Authentication failed
     */
    override fun onAuthenticationFailure(errorCode: Int) {
        error("FIXME Authentication failed with error: " + errorCode)
        analytics.track("Nest Auth Fail", DataPair("errorCode", errorCode));
        notifyNotAuthorized()
    }

    /**
     * Reached both when no token is saved and when sign-in fails; saving null means the next
     * fixNest also ends here until a new token is stored.
     */
    fun notifyNotAuthorized() {
        // FIXME - raise a notification
        error("FIXME - raise a notification about not signed into nest")
        analytics.track("Nest Not Authed");

        // Forget the stored auth token
        prefs.saveAuthToken(null)

    }

    /**
     * Autentication successful
     */
    override fun onAuthenticationSuccess() {
        fetchData()
    }

    private fun fetchData() {
        debug("Fetching data...")

        // Registering the listener is what leads to onStructureUpdated calls.
        NestAPI.getInstance().addUpdateListener(updateListener);


    }

    /**
     * Runs inside with(s), so awayState, name and structureID are the updated Structure's
     * properties. For example, AUTO_AWAY leads to a write of HOME, and HOME or AWAY leads to a
     * disconnect.
     */
    override fun onStructureUpdated(s: Structure) = with(s) {
        val curAway = awayState

        val testing = false

        analytics.setUserInfo(DataPair("structure", name))

        // if we are unknown or auto away, force the structure back to home
        fun fixAutoAway() {

            analytics.track("Nest Overridden, old state was " + curAway);
            NestAPI.getInstance().setStructureAway(structureID, Structure.AwayState.HOME, awayCompletionListener);
        }

        // A null state falls through to the no-override path below.
        if (curAway != null)
            when (curAway) {
                Structure.AwayState.UNKNOWN -> {
                    fixAutoAway()
                    myApplication().wantNestUpdate = false
                    // Leaves early without disconnecting, because awayCompletionListener
                    // disconnects once the HOME write finishes.
                    return@with
                }

                Structure.AwayState.AUTO_AWAY -> {
                    fixAutoAway();
                    myApplication().wantNestUpdate = false
                    return@with
                }

                else -> {
                }
            }

        if (testing)
            fixAutoAway()
        else {
            // The state is not one that is overridden, so the session ends at once.
            analytics.trackLowValue("Not Overriding", DataPair("curAway", curAway))
            nestDisconnect();
        }

        // Reached only on the no-override path; the early returns clear the flag themselves.
        myApplication().wantNestUpdate = false
    }

    private fun nestDisconnect() {
        debug("Disconnecting from nest")

        // Unregisters before going offline, so no further structure updates arrive.
        NestAPI.getInstance().removeUpdateListener(updateListener);
        NestAPI.getInstance().goOffline();
    }

}
