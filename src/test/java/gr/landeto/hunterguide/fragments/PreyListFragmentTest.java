/*
 * Checks the prey list on the main screen's first page after a sync. Three preys are listed in
 * order, each with a title and its hunting periods, and each row gets a photo loaded in the
 * background. Tapping a row starts the details screen with the prey's id. That screen fills in the
 * title, description, both period labels and the same photo after it opens, so each check waits
 * until its view is filled.
 */
package gr.landeto.hunterguide.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.activities.MainActivity;
import gr.landeto.hunterguide.activities.PreyDetailsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PreyListFragmentTest extends AppTest {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the image view shows the 32 px photo of the stand-in's data, not the logo. */
    private static void waitForPhoto(ImageView image) throws InterruptedException {
        // Polls because the photo arrives after the row is bound, and the 32 px width is what
        // tells it from the logo.
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 32);
    }

    @Test
    public void theListShowsTheActivePreysAndATapOpensTheirDetails() throws Exception {
        storeUser();
        sync(4);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = (RecyclerView) page(main, 0).getView();
        assertEquals(3, list.getAdapter().getItemCount());
        View boar = row(list, 0);
        assertEquals("Αγριόχοιρος", text(boar, R.id.txt_row_prey_title));
        // Two periods are joined with ", ", while the hare has only one.
        assertEquals("15/9 - 20/1, 1/2 - 20/2", text(boar, R.id.txt_row_prey_periods));
        View hare = row(list, 1);
        assertEquals("Λαγός", text(hare, R.id.txt_row_prey_title));
        assertEquals("20/8 - 28/2", text(hare, R.id.txt_row_prey_periods));
        waitForPhoto(hare.findViewById(R.id.img_row_prey_image));

        hare.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The hare's stored id is 1; the default of 0 would mean the extra was missing.
        assertEquals(1L, intent.getLongExtra("PREY_ITEM_ID", 0));
        PreyDetailsActivity details = Robolectric.buildActivity(PreyDetailsActivity.class, intent).setup().get();
        View screen = details.getWindow().getDecorView();
        // The details fill in after setup, so the title starts empty and the test waits for it.
        waitFor(() -> !text(screen, R.id.txt_prey_title).isEmpty());
        assertEquals("Λαγός", text(screen, R.id.txt_prey_title));
        assertEquals("Θηλαστικό των αγρών και των θαμνώνων.", text(screen, R.id.txt_prey_description));
        assertEquals(details.getString(R.string.prey_first_hunting_period_label, "20/8 - 28/2"), text(screen, R.id.txt_first_hunting_period));
        // The hare has no second period, so that label is formatted with an empty string.
        assertEquals(details.getString(R.string.prey_second_hunting_period_label, ""), text(screen, R.id.txt_second_hunting_period));
        waitForPhoto(details.findViewById(R.id.img_prey_image));
    }
}
