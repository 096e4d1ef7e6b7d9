/*
 * Exercises the main screen under Robolectric. In the first case a stored user is present, and
 * building MainActivity must start the data service, lay out five titled pages in a fixed order,
 * and send the alert button and the profile menu item to their activities. The second case cuts
 * the network and grants fine location. It then checks that no service starts, and that a
 * simulated GPS fix lands in the "location" preferences while the activity is resumed but not
 * after it pauses. Both cases call storeUser first, and the profile check at the end expects the
 * first name that call stored.
 */
package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.fragments.AnnouncementsFragment;
import gr.landeto.hunterguide.fragments.CategoriesFragment;
import gr.landeto.hunterguide.fragments.GMapFragment;
import gr.landeto.hunterguide.fragments.MessageFragment;
import gr.landeto.hunterguide.fragments.PreyListFragment;
import gr.landeto.hunterguide.services.SafeHunterDataService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

public class MainActivityTest extends AppTest {

    @Test
    public void theMainScreenShowsItsPagesAndOpensTheAlertAndTheProfile() {
        storeUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs create, start and resume, so the service start is already queued here.
        // getNextStartedService removes it from the queue, so a second call would see the next
        // start instead.
        assertEquals(SafeHunterDataService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

        ViewPager pager = main.findViewById(R.id.pager);
        // The two arrays run parallel to pager positions 0 to 4. Reordering the pages means
        // reordering both arrays, and the count of 5 below must match their length.
        Class<?>[] pages = {PreyListFragment.class, CategoriesFragment.class, AnnouncementsFragment.class,
                GMapFragment.class, MessageFragment.class};
        int[] titles = {R.string.main_page_preys, R.string.main_page_contacts, R.string.main_page_announcements,
                R.string.main_page_map, R.string.main_page_message};
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(main.getString(titles[i]), pager.getAdapter().getPageTitle(i));
            // The check is by type through isInstance, so a subclass of the expected fragment
            // would also pass.
            assertTrue(pages[i].isInstance(page(main, i)));
        }

        main.findViewById(R.id.btn_alert).performClick();
        assertEquals(CountdownActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // RoboMenu lets the options menu be filled without a real action bar. onCreateOptionsMenu
        // must run before findItem, or the profile item is not there to select.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.action_profile));
        // The intent the menu item started is fed into a real ProfileActivity, so the assertion
        // reads the form as that screen fills it from the stored user.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Νίκος", ((EditText) profile.findViewById(R.id.txt_first_name)).getText().toString());
    }

    @Test
    public void offlineNoSyncStartsAndALocationUpdateIsStored() {
        storeUser();
        Context app = RuntimeEnvironment.getApplication();
        // A null active network is what the activity sees as offline. Contrast the first test,
        // where the default network lets the service start.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Granted before setup, so the permission already holds when the activity starts asking
        // for location updates.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedService());

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(38.17);
        location.setLongitude(23.72);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the simulated fix to the registered listeners.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = app.getSharedPreferences("location", Context.MODE_PRIVATE);
        // Coordinates are stored as strings, so 38.17 is compared in its text form.
        assertEquals("38.17", prefs.getString("latitude", null));
        assertEquals("23.72", prefs.getString("longitude", null));

        // After pause, the second fix at latitude 40.0 must leave the stored 38.17 in place. The
        // test thus requires that fixes are recorded only while the activity is resumed.
        controller.pause();
        location.setLatitude(40.0);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("38.17", prefs.getString("latitude", null));
    }
}
