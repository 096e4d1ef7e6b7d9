/*
 * Exercises the background sync. After sync(4), preys, contacts, announcements and KML records
 * from the service are in the database, and lists already open on the main screen update without
 * being reopened. A second sync must ask each endpoint only for records newer than the newest
 * stored timestamp of that type, and add only the new prey. A record with JSON nulls is stored
 * with those fields empty, and with no stored user no request is made at all.
 */
package gr.landeto.hunterguide.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.activities.MainActivity;
import gr.landeto.hunterguide.fragments.AnnouncementsFragment;
import gr.landeto.hunterguide.fragments.CategoriesFragment;
import gr.landeto.hunterguide.fragments.PreyListFragment;
import gr.landeto.hunterguide.models.Announcement;
import gr.landeto.hunterguide.models.Contact;
import gr.landeto.hunterguide.models.Kml;
import gr.landeto.hunterguide.models.Prey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SafeHunterDataServiceTest extends AppTest {

    /** The rows of an open list, which are not read again when the page is shown. */
    private static int rows(MainActivity main, Class<?> list) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (list.isInstance(fragment)) {
                return ((RecyclerView) fragment.getView()).getAdapter().getItemCount();
            }
        }
        throw new AssertionError(list + " is not open");
    }

    @Test
    public void aSyncStoresTheServiceDataAndRefreshesTheOpenLists() throws Exception {
        storeUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The return value is unused; the call is made only for the neighbouring fragments it
        // brings into being.
        page(main, 1); // the first three lists are open
        // The list is empty before the sync, so the later 3 must come from this same adapter being
        // refreshed.
        assertEquals(0, rows(main, PreyListFragment.class));

        sync(4);
        SHDatabaseHelper db = SHDatabaseHelper.getInstance(main);
        assertEquals(3, db.getPreys().size());
        assertEquals(1767225780000L, db.getMaxTimestamp(Prey.class)); // the inactive prey is stored too
        assertEquals(3, rows(main, PreyListFragment.class));
        assertEquals(2, rows(main, AnnouncementsFragment.class));
        assertEquals(2, rows(main, CategoriesFragment.class));
        assertEquals(3, db.getKmls().size());

        // a second sync asks for what is newer than the newest stored, and adds only that
        Files.write(data.resolve("preys.tsv"), "5\tΦάσα\tuploads/photos/bekatsa.png\tΠουλί των αγρών.\t15/9 - 31/1\t\t1767225900000\t0\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // Clearing the recorded requests leaves only the second sync's queries for the checks
        // below.
        service.requests.clear();
        sync(4);
        // The prey query passes the stored maximum from the first sync as after=, so only the
        // appended prey comes back.
        assertTrue(service.requests.contains("/admin/websvc/getthiramata.php?idcode=601&after=1767225780000"));
        assertTrue(service.requests.contains("/admin/websvc/gettelephones.php?idcode=601&after=" + db.getMaxTimestamp(Contact.class)));
        assertTrue(service.requests.contains("/admin/websvc/getenhmeroseis.php?idcode=601&after=" + db.getMaxTimestamp(Announcement.class)));
        assertTrue(service.requests.contains("/admin/websvc/getkml.php?idcode=601&after=" + db.getMaxTimestamp(Kml.class)));
        assertEquals(4, db.getPreys().size());
        // The open prey list now shows 4 rows, and the contacts stay at 2 since nothing new came
        // for them.
        assertEquals(4, rows(main, PreyListFragment.class));
        assertEquals(2, rows(main, CategoriesFragment.class));
    }

    @Test
    public void aRecordWithANullFieldIsStoredWithTheFieldEmpty() throws Exception {
        storeUser();
        // answer replaces the gettelephones reply with one record whose address, site and mail are
        // JSON null.
        answer("gettelephones", "{\"userdata\": [{\"id\": \"7\", \"perigrafi\": \"Δασαρχείο Πάρνηθας\", "
                + "\"telephone\": \"2102469000\", \"address\": null, \"site\": null, \"mail\": null, \"category\": \"2\", "
                + "\"ttimestamp\": \"1767225620000\", \"level\": \"1\", \"inactive\": \"0\"}]}");
        sync(4);
        Contact contact = SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getContact(7L);
        assertEquals("2102469000", contact.getPhone());
        // The site, null in the reply, reads back as an empty string rather than null.
        assertEquals("", contact.getWebsite());
    }

    @Test
    public void withNoStoredUserNothingIsAsked() throws Exception {
        // Only opens the database; no user is stored before the sync.
        SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        sync(0);
        // With no user, the sync must not call any endpoint.
        assertTrue(service.requests.isEmpty());
    }
}
