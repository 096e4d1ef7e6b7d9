/*
 * Checks the announcements page of the main screen after a sync. Two items are listed, the decree
 * first. Each unread item shows a right-hand drawable on its title, and a link button appears only
 * for an item with a document. Tapping the link opens a viewer intent. Tapping the row shows the
 * text in a dialog and marks the item read, both on screen and in the database. A fresh adapter
 * over the stored rows then confirms the read state, and that a holder rebound to an item without
 * a link hides the button again.
 */
package gr.landeto.hunterguide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AnnouncementsFragmentTest extends AppTest {

    /**
     * The title view, whose compound drawables carry the unread badge.
     */
    private static TextView title(View row) {
        return row.findViewById(R.id.txt_announcement_title);
    }

    @Test
    public void newestFirstWithTheBadgeATapShowsAndMarksReadTheLinkOpensTheViewer() throws Exception {
        storeUser();
        sync(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Page 2 of the pager is the announcements list, and its root view is the RecyclerView
        // itself.
        RecyclerView news = (RecyclerView) page(main, 2).getView();
        assertEquals(2, news.getAdapter().getItemCount());
        View decree = row(news, 0);
        View opening = row(news, 1);
        assertEquals("Ρυθμιστική απόφαση θήρας", title(decree).getText().toString());
        assertEquals("15/8/2026 12:30:0", ((TextView) decree.findViewById(R.id.txt_announcement_date)).getText().toString());
        assertEquals("Έναρξη κυνηγετικής περιόδου", title(opening).getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the badge sits; both
        // items start unread.
        assertNotNull(title(decree).getCompoundDrawables()[2]);
        assertNotNull(title(opening).getCompoundDrawables()[2]);
        // The second announcement has no document, so its link button is gone.
        assertEquals(View.GONE, opening.findViewById(R.id.img_announcement_link).getVisibility());

        decree.findViewById(R.id.img_announcement_link).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The intent data is the document viewer's address with the document's server URL appended
        // as its url parameter.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://admin.app-backend.example/pages/uploads/docs/apofasi.txt",
                viewer.getDataString());

        decree.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ρυθμιστική απόφαση θήρας", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Δημοσιεύθηκε η νέα ρυθμιστική απόφαση· δείτε το έγγραφο.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The badge disappears on the same bound row, without any reload.
        assertNull(title(decree).getCompoundDrawables()[2]);

        // read in the database: a reload shows no badge on it
        assertFalse(SHDatabaseHelper.getInstance(main).getAnnouncements().get(0).isUnread());
        // A new adapter over freshly read rows rules out that only the on-screen view changed.
        AnnouncementsFragment.NewsRecyclerAdapter reloaded = new AnnouncementsFragment.NewsRecyclerAdapter(main,
                SHDatabaseHelper.getInstance(main).getAnnouncements());
        // One holder bound to position 0 and then to position 1 imitates recycling. Binding must
        // set both the badge and the link visibility every time, or position 1 would keep position
        // 0's state.
        AnnouncementsFragment.NewsRecyclerAdapter.ViewHolder holder = reloaded.onCreateViewHolder(news, 0);
        reloaded.onBindViewHolder(holder, 0);
        assertNull(holder.announcTitle.getCompoundDrawables()[2]);
        assertEquals(View.VISIBLE, holder.announcLink.getVisibility());
        reloaded.onBindViewHolder(holder, 1);
        assertNotNull(holder.announcTitle.getCompoundDrawables()[2]);
        // a recycled row bound to an announcement without a link shows no link button
        assertEquals(View.GONE, holder.announcLink.getVisibility());
    }
}
