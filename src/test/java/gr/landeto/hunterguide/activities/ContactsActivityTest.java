/*
 * Tests the contacts directory end to end under Robolectric. A user is stored, the data sync runs,
 * the main screen's second page lists the categories, and tapping one opens ContactsActivity. The
 * test then checks the details rows and the dial, web and mail intents their fields start, then
 * drills into a group and checks which empty fields are hidden. Last, Up steps back one level
 * before it finishes the screen.
 */
package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class ContactsActivityTest extends AppTest {

    /**
     * Short lookup for a TextView inside a row.
     */
    private static TextView field(View row, int id) {
        return row.findViewById(id);
    }

    /** Taps a field of a details row and gives the intent it started. */
    private static Intent tap(ContactsActivity contacts, View row, int id) {
        field(row, id).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap's intent is read once
        // and a later tap sees only its own.
        return shadowOf(contacts).getNextStartedActivity();
    }

    @Test
    public void aCategoryOpensItsDetailsAndContactsAndAGroupDrillsDown() throws Exception {
        storeUser();
        // Waits for four data answers, so all directory data is stored before the main screen
        // reads it.
        sync(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 1 is the categories page in MainActivity's adapter; its root view is the list.
        RecyclerView categories = (RecyclerView) page(main, 1).getView();
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Δασαρχεία", field(row(categories, 1), R.id.txt_category_title).getText().toString());
        row(categories, 0).performClick();

        // The category click started ContactsActivity; building it from that intent gives it the
        // same extras.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = contacts.findViewById(R.id.recycler_view_contacts);
        // Two rows: the category's own details first, then its one group.
        assertEquals(2, list.getAdapter().getItemCount());
        View category = row(list, 0);
        assertEquals("Κυνηγετική Ομοσπονδία Αττικής", field(category, R.id.txt_contact_title).getText().toString());
        assertEquals("Πατησίων 10, Αθήνα", field(category, R.id.txt_contact_address).getText().toString());
        Intent dial = tap(contacts, category, R.id.txt_contact_phone);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:2101234567", dial.getDataString());
        Intent web = tap(contacts, category, R.id.txt_contact_website);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.ko-attikis.example", web.getDataString());
        Intent mail = tap(contacts, category, R.id.txt_contact_email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@ko-attikis.example", mail.getDataString());

        View group = row(list, 1);
        assertEquals("Θηροφύλακες Πάρνηθας", field(group, R.id.txt_contact_inrow_title).getText().toString());
        // A group tap refills the same list in place: the group's details row plus two keepers
        // make 3 rows.
        group.performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Θηροφύλακες Πάρνηθας", field(row(list, 0), R.id.txt_contact_title).getText().toString());
        View keeper = row(list, 1);
        assertEquals(contacts.getString(R.string.contact_keeper_title, "Γιάννης Παπαδόπουλος"), field(keeper, R.id.txt_contact_title).getText().toString());
        // Fields without a value are hidden with GONE, not left empty.
        assertEquals(View.GONE, field(keeper, R.id.txt_contact_website).getVisibility());
        assertEquals(View.VISIBLE, field(keeper, R.id.txt_contact_email).getVisibility());
        View second = row(list, 2);
        assertEquals(View.GONE, field(second, R.id.txt_contact_email).getVisibility());
        assertEquals(View.GONE, field(second, R.id.txt_contact_address).getVisibility());
        assertEquals("http://www.ko-attikis.example/nikolaou", tap(contacts, second, R.id.txt_contact_website).getDataString());

        // The first Up returns to the category level, back to 2 rows, while the screen stays open;
        // only the second Up finishes it.
        contacts.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(2, list.getAdapter().getItemCount());
        assertFalse(contacts.isFinishing());
        contacts.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(contacts.isFinishing());
    }
}
