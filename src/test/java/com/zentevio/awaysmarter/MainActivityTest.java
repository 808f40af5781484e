/*
 * Robolectric tests that launch MainActivity from the manifest and check which cards, buttons and
 * texts it shows. Each test first sets state through MyPrefs, the shadowed location and
 * connectivity services and the NestAPI singleton. Each launch() builds a fresh activity through
 * its whole lifecycle, so prefs written just before it decide what the new views show. fix()
 * delivers a GPS location and drains the main looper so the activity's listener has run before the
 * assertions.
 */
package com.zentevio.awaysmarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.nestapi.lib.API.NestAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity as Robolectric launches it from the manifest, its views checked and clicked. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MyPrefs prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Writes state before a launch and reads back what the activity stored.
        prefs = new MyPrefs(app);
    }

    private MainActivity launch() {
        // setup() runs create, start, resume and visible, so onResume has already asked for GPS
        // updates.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signIn() {
        // Issues a token the NestAPI singleton will accept and stores it as if the user had signed
        // in.
        prefs.saveAuthToken(NestAPI.getInstance().signIn());
    }

    private void fix(MainActivity activity) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(51.5);
        l.setLongitude(-0.125);
        // The shadow hands the fix to the registered listeners; idling the main looper lets that
        // delivery and the redraw run before the caller asserts.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The start: this also launches the app, see README. */
    @Test
    public void startShowsTheCardsOfTheState() {
        MainActivity activity = launch();
        // The manifest's application class is built for the test, so the running app is a
        // MyApplication.
        assertTrue(app instanceof MyApplication);
        // Before sign-in the auth card shows with its button enabled, and the enable card is
        // hidden but keeps its space.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.auth_card).getVisibility());
        assertTrue(activity.findViewById(R.id.button_nest_auth).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.enable_card).getVisibility());

        // A null active network makes isInternetConnected false, and a fresh launch must then show
        // a disabled sign-in button.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(launch().findViewById(R.id.button_nest_auth).isEnabled());

        // With a stored token the auth card leaves the layout and the enable and set-home cards
        // show.
        signIn();
        activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.auth_card).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.enable_card).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.set_home_card).getVisibility());

        // Storing only a home longitude is enough to hide the set-home card. The lambda returns
        // null because setPrefs takes a Kotlin function returning Unit.
        prefs.setPrefs(e -> { e.putFloat(MyApplication.Companion.getHOME_LON_PREF(), 1f); return null; });
        assertEquals(View.INVISIBLE, launch().findViewById(R.id.set_home_card).getVisibility());
    }

    @Test
    public void signInStoresATokenTheNestAccepts() {
        MainActivity activity = launch();
        // The click must store a token and redraw the views without a relaunch.
        activity.findViewById(R.id.button_nest_auth).performClick();

        assertNotNull(prefs.loadAuthToken());
        assertEquals(View.GONE, activity.findViewById(R.id.auth_card).getVisibility());
        // A one-element array lets the anonymous listener set a flag; authenticate() calls its
        // listener before it returns.
        boolean[] accepted = {false};
        // authenticate() accepts an issued token only while online, so the check goes online
        // first. goOffline() afterwards clears both online and authenticated on the shared
        // singleton.
        NestAPI.getInstance().goOnline();
        NestAPI.getInstance().authenticate(prefs.loadAuthToken(), new NestAPI.AuthenticationListener() {
            public void onAuthenticationSuccess() { accepted[0] = true; }

            public void onAuthenticationFailure(int errorCode) { }
        });
        NestAPI.getInstance().goOffline();
        assertTrue(accepted[0]);
    }

    @Test
    public void locationStatusFollowsTheProviderAndTheFix() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider off, the waiting text asks for location to be enabled, and the
        // button opens the location settings screen.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launch();
        assertEquals(app.getString(R.string.you_must_enable_loc), text(activity, R.id.text_waiting_for_loc));
        activity.findViewById(R.id.button_enable_loc).performClick();
        // The shadow records started intents instead of opening them.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());

        // With the provider on but no fix yet, the progress bar shows and set-home stays disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = launch();
        assertEquals(app.getString(R.string.waiting_for_high_acc_loc), text(activity, R.id.text_waiting_for_loc));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.location_bar).getVisibility());
        assertFalse(activity.findViewById(R.id.button_set_home).isEnabled());

        // After the fix the bar is gone and set-home is visible and enabled, all in the same
        // activity.
        fix(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.location_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_set_home).getVisibility());
        assertTrue(activity.findViewById(R.id.button_set_home).isEnabled());
    }

    @Test
    public void setHomeStoresTheFix() {
        signIn();
        MainActivity activity = launch();
        fix(activity);
        // The click stores the fix's coordinates. 51.5 and -0.125 are exact as Float, so a zero
        // delta holds, and the set-home card then hides.
        activity.findViewById(R.id.button_set_home).performClick();

        assertEquals(51.5f, prefs.getPrefLatitude(), 0f);
        assertEquals(-0.125f, prefs.getPrefLongitude(), 0f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.set_home_card).getVisibility());
    }

    @Test
    public void checkBoxStoresEnabledAndTellsTheService() {
        signIn();
        MainActivity activity = launch();
        // The first click stores enabled true, starts MyService with ACTION_ENABLE_CHANGED and
        // shows the monitoring text. The second click stores false and hides that text again.
        activity.findViewById(R.id.checkBox_enabled).performClick();

        assertTrue(prefs.getPrefEnabled());
        // The shadow records the service intent, which carries MyService's component and the
        // action.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        assertEquals(MyService.Companion.getACTION_ENABLE_CHANGED(), started.getAction());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_monitoring).getVisibility());
        assertEquals("Monitoring...", text(activity, R.id.text_monitoring));

        activity.findViewById(R.id.checkBox_enabled).performClick();
        assertFalse(prefs.getPrefEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.text_monitoring).getVisibility());
    }

    @Test
    public void savesTextCountsTheSaves() {
        // With no saves the default sentence shows. After two increments a new launch puts the
        // count 2 into its sentence.
        assertEquals("Check back later to see how I've helped!", text(launch(), R.id.text_num_saves));

        prefs.incPrefNumSaves();
        prefs.incPrefNumSaves();
        assertEquals("I've made you more comfortable 2 times!", text(launch(), R.id.text_num_saves));
    }
}
