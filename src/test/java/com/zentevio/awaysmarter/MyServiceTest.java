/*
 * Robolectric tests that feed MyService one intent at a time by calling onHandleIntent on the test
 * thread. They check MyApplication's status fields, the shadowed AlarmManager's scheduled alarm,
 * MyPrefs and the structure held by the NestAPI singleton. Geofence intents carry their transition
 * in the Play services extra. A poll acts only when the GPS status is HOME, the network is up and
 * the stored token is one NestAPI issued.
 */
package com.zentevio.awaysmarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.android.gms.location.Geofence;
import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.API.Structure;
import com.nestapi.lib.API.Structure.AwayState;
import com.zentevio.android.Logging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** MyService as Android runs it, one intent at a time: enable changes, geofence transitions, polls. */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Every signed-in state uses this one id, so a second putStructure in the same test replaces
     * the first.
     */
    private static final String STRUCTURE_ID = "home-structure";

    private MyService service;
    private MyApplication app;
    private MyPrefs prefs;

    @Before
    public void setUp() {
        // setupService builds the service and runs onCreate, so onHandleIntent can be called on it
        // directly.
        service = Robolectric.setupService(MyService.class);
        app = (MyApplication) service.getApplication();
        prefs = new MyPrefs(app);
    }

    private void handle(String action) {
        service.onHandleIntent(MyService.Companion.createIntent(service, action));
    }

    private void geofence(int transition) {
        Intent i = MyService.Companion.createIntent(service, MyService.Companion.getACTION_GEOFENCE_TRIGGERED());
        // Play services' geofencing event reads its transition from this extra. With no
        // gms_error_code set, the event carries no error.
        i.putExtra("com.google.android.location.intent.extra.transition", transition);
        service.onHandleIntent(i);
    }

    private ShadowAlarmManager alarms() {
        // The shadow records alarms instead of firing them, so the next scheduled one shows
        // whether polling is on.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Signed in with the token, the Nest structure in the given state. */
    private void signedIn(AccessToken token, AwayState state) {
        // The token is only stored; a poll accepts it only if NestAPI issued it.
        prefs.saveAuthToken(token);
        NestAPI.getInstance().putStructure(new Structure(STRUCTURE_ID, "Home", state));
    }

    /** Home and signed in; then the alarm's poll. */
    private void pollAtHome(AccessToken token, AwayState state) {
        signedIn(token, state);
        // Sets HOME directly instead of sending a geofence enter, so no alarm is scheduled before
        // the poll.
        app.setGpsBasedStatus(HomeStatus.HOME);
        handle(MyService.Companion.getACTION_POLL_NEST());
    }

    private AwayState nestState() {
        return NestAPI.getInstance().getStructure(STRUCTURE_ID).getAwayState();
    }

    @Test
    public void enableChangedWithoutPlayServicesInstallsNoFence() {
        // showDebug is static and off by default. It is turned on to capture the debug line and
        // off again afterwards, so later tests start quiet.
        Logging.Companion.setShowDebug(true);
        prefs.setPrefs(e -> { e.putBoolean(MyApplication.Companion.getENABLED_PREF(), true); return null; });

        handle(MyService.Companion.getACTION_ENABLE_CHANGED());

        assertFalse(app.getFenceInstalled());
        // Logging tags each line with the class's simple name, so the service's lines are logged
        // under MyService.
        assertTrue(ShadowLog.getLogsForTag("MyService").stream()
                .anyMatch(l -> l.msg.equals("can't enable - no play yet")));
        Logging.Companion.setShowDebug(false);
    }

    @Test
    public void enterMarksHomeStartsPollingAndForgetsMissingToken() {
        // An enter with no stored token sets HOME, schedules the poll alarm and leaves no token
        // stored.
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER);

        assertEquals(HomeStatus.HOME, app.getGpsBasedStatus());
        assertNotNull(alarms().getNextScheduledAlarm());
        assertNull(prefs.loadAuthToken());
    }

    @Test
    public void dwellWhileHomeIsIgnored() {
        signedIn(NestAPI.getInstance().signIn(), AwayState.AUTO_AWAY);
        app.setGpsBasedStatus(HomeStatus.HOME);

        // A dwell while already HOME schedules no alarm and leaves the structure in AUTO_AWAY.
        geofence(Geofence.GEOFENCE_TRANSITION_DWELL);

        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(AwayState.AUTO_AWAY, nestState());
    }

    @Test
    public void exitCancelsPollingAndMarksAway() {
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER);
        // The exit cancels the alarm the enter scheduled and marks the status AWAY.
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT);

        assertEquals(HomeStatus.AWAY, app.getGpsBasedStatus());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void eventWithErrorOnlyWarns() {
        Intent i = MyService.Companion.createIntent(service, MyService.Companion.getACTION_GEOFENCE_TRIGGERED());
        // A nonzero error code makes the event an error, so the enter is not applied: the status
        // stays UNKNOWN and no alarm is set.
        i.putExtra("gms_error_code", 1000);
        i.putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER);
        service.onHandleIntent(i);

        assertEquals(HomeStatus.UNKNOWN, app.getGpsBasedStatus());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void pollSetsAutoAwayOrUnknownBackHomeAndCountsASave() {
        // A poll at home turns AUTO_AWAY back to HOME, counts one save and leaves wantNestUpdate
        // false. A second poll from UNKNOWN brings the count to 2.
        pollAtHome(NestAPI.getInstance().signIn(), AwayState.AUTO_AWAY);
        assertEquals(AwayState.HOME, nestState());
        assertEquals(1, prefs.getPrefNumSaves());
        assertFalse(app.getWantNestUpdate());

        pollAtHome(NestAPI.getInstance().signIn(), AwayState.UNKNOWN);
        assertEquals(AwayState.HOME, nestState());
        assertEquals(2, prefs.getPrefNumSaves());
    }

    @Test
    public void pollLeavesHomeAndAwayAlone() {
        // HOME and AWAY stay unchanged, no save is counted and the issued token is kept.
        pollAtHome(NestAPI.getInstance().signIn(), AwayState.HOME);
        assertEquals(AwayState.HOME, nestState());

        pollAtHome(NestAPI.getInstance().signIn(), AwayState.AWAY);
        assertEquals(AwayState.AWAY, nestState());

        assertEquals(0, prefs.getPrefNumSaves());
        assertNotNull(prefs.loadAuthToken());
    }

    @Test
    public void pollWithRefusedTokenForgetsIt() {
        // NestAPI never issued this token, so authenticate refuses it. The poll must then forget
        // the token and leave the structure in AUTO_AWAY.
        pollAtHome(new AccessToken("not-issued", 1000), AwayState.AUTO_AWAY);

        assertNull(prefs.loadAuthToken());
        assertEquals(AwayState.AUTO_AWAY, nestState());
    }

    @Test
    public void pollDoesNothingWhenAwayOrOffline() {
        signedIn(NestAPI.getInstance().signIn(), AwayState.AUTO_AWAY);

        // While the status is AWAY, a poll leaves wantNestUpdate false.
        app.setGpsBasedStatus(HomeStatus.AWAY);
        handle(MyService.Companion.getACTION_POLL_NEST());
        assertFalse(app.getWantNestUpdate());

        // At HOME but with no active network, the poll cannot reach NestAPI and sets
        // wantNestUpdate instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.setGpsBasedStatus(HomeStatus.HOME);
        handle(MyService.Companion.getACTION_POLL_NEST());
        assertTrue(app.getWantNestUpdate());

        // Neither poll changed the structure or dropped the token.
        assertEquals(AwayState.AUTO_AWAY, nestState());
        assertNotNull(prefs.loadAuthToken());
    }
}
