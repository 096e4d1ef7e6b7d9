/*
 * Tests the map page's region picker. Choosing a region from the spinner asks whether to download
 * its KML, then saves it into the app's files folder, restyles it to use transRedPoly, and draws
 * its placemarks as shapes on the map. The cases cover declining, which restores the earlier
 * selection; a current file that renders without asking; a newer server record that asks again;
 * unsafe, malformed or absent files that draw nothing; and leaving the screen during a download.
 * open sets the shared fields, and every test calls it first.
 */
package gr.landeto.hunterguide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.activities.MainActivity;
import gr.landeto.hunterguide.models.Kml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

public class GMapFragmentTest extends AppTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private GMapFragment fragment;
    private Spinner regions;
    private GoogleMap map;

    /**
     * storeLocation runs after setup, and the first test expects the camera centred on 38.17,
     * 23.72.
     */
    private void open() throws Exception {
        storeUser();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        storeLocation();
        fragment = (GMapFragment) page(main, 3);
        regions = fragment.getView().findViewById(R.id.spinner_regions);
        // The fragment's map is read from its mGoogleMap field by reflection, so the tests can
        // count the shapes drawn on it.
        map = ReflectionHelpers.getField(fragment, "mGoogleMap");
    }

    private int kmlDownloads(String file) {
        // Counts requests for exactly this path, so a name like "../outside.kml" counts only if it
        // was asked for unchanged.
        return (int) service.requests.stream().filter(r -> r.equals("/pages/uploads/kml/" + file)).count();
    }

    /** Picks a region; with an answer, answers the dialog that asks (true: Yes), and waits for the map to show the shapes. */
    private void pick(int position, Boolean yes, int shapes) throws InterruptedException {
        regions.setSelection(position, false); // as a touch does: one selection event, after the layout
        // 100 ms of looper time lets the selection callback run and show the question dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (yes != null) {
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            // true clicks the positive button, false the negative one.
            ask.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (yes) { // until the download ended
                // mProgressDialog shows while the download runs, so once it hides the file has
                // been written.
                waitFor(() -> !((ProgressDialog) ReflectionHelpers.getField(fragment, "mProgressDialog")).isShowing());
            }
        }
        // Three more seconds run the rendering posted after the download. waitFor then polls for
        // the expected shape count, e.g. 2 for the two parnitha placemarks, or 0 after declining
        // with nothing drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> map.getShapes().size() == shapes);
    }

    @Test
    public void aPickedRegionIsDownloadedRecolouredAndRendered() throws Exception {
        open();
        assertEquals(38.17, map.getCameraPosition().target.latitude, 0);
        assertEquals(23.72, map.getCameraPosition().target.longitude, 0);
        assertEquals(10, map.getCameraPosition().zoom, 0);
        // Before any sync the spinner holds only the prompt; sync(4) adds two regions, making
        // three entries.
        assertEquals(1, regions.getAdapter().getCount());
        assertEquals("Επιλέξτε χάρτη", regions.getAdapter().getItem(0).toString());
        sync(4);
        assertEquals(3, regions.getAdapter().getCount());

        pick(1, false, 0);
        // Declining the first download returns the spinner to the prompt and fetches nothing.
        assertEquals(0, regions.getSelectedItemPosition());
        assertEquals(0, kmlDownloads("parnitha.kml"));

        pick(1, true, 2);
        assertEquals(1, kmlDownloads("parnitha.kml"));
        String kml = new String(Files.readAllBytes(new File(main.getFilesDir(), "parnitha.kml").toPath()), StandardCharsets.UTF_8);
        assertTrue(kml.contains("<Style id=\"transRedPoly\">"));
        // Saving replaces the file's "#area" references with transRedPoly and adds that style, so
        // both placemarks point at it.
        assertFalse(kml.contains("#area"));
        assertEquals(2, kml.split("<styleUrl>#transRedPoly</styleUrl>").length - 1);
        Kml record = SHDatabaseHelper.getInstance(main).getKmls().get(1);
        // Equal timestamps mark the local copy as current with the server record, which is why the
        // last pick renders without asking.
        assertEquals(record.getTimestamp(), record.getLocalTimestamp());
        pick(2, false, 2); // declined: back to the region shown
        // Declining ymittos keeps position 1, the region already drawn, and its 2 shapes stay.
        assertEquals(1, regions.getSelectedItemPosition());

        // Picking the prompt clears the map to 0 shapes before the next region.
        pick(0, null, 0);
        pick(2, true, 1); // a file with no styleUrl gets one in each Placemark
        assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "ymittos.kml").toPath()), StandardCharsets.UTF_8)
                .contains("<styleUrl>#transRedPoly</styleUrl></Placemark>"));
        // No answer is given here because parnitha's local timestamp still equals its record.
        pick(1, null, 2); // there and up to date: rendered at once
        assertEquals(1, kmlDownloads("parnitha.kml"));
    }

    @Test
    public void aNewerRecordAsksToDownloadOrRender() throws Exception {
        open();
        sync(4);
        pick(1, true, 2);
        // Appends a row for the same region with a new timestamp, so after the next sync the
        // stored file no longer counts as current.
        Files.write(data.resolve("kml.tsv"), "1\tΠάρνηθα\tuploads/kml/parnitha.kml\tparnitha.kml\t1767225900000\t0\n"
                .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        sync(4);
        pick(0, null, 0);
        // Declining keeps the old file drawn, with its 2 shapes, and fetches nothing.
        pick(1, false, 2);
        assertEquals(1, kmlDownloads("parnitha.kml"));
        pick(0, null, 0);
        pick(1, true, 2);
        assertEquals(2, kmlDownloads("parnitha.kml"));
        // After the new download the local timestamp takes the record's value.
        assertEquals(1767225900000L, SHDatabaseHelper.getInstance(main).getKmls().get(1).getLocalTimestamp().getTime());
    }

    @Test
    public void aFileNameOutsideTheFilesFolderOrAMalformedOrMissingFileRendersNothing() throws Exception {
        // Three added records: one whose file name climbs out of the files folder, one pointing at
        // a truncated KML, and one with no file on the server.
        Files.write(data.resolve("kml.tsv"), ("3\tΈξω\tuploads/kml/x.kml\t../outside.kml\t1767225900000\t0\n"
                + "4\tΧαλασμένο\tuploads/kml/broken.kml\tbroken.kml\t1767225900000\t0\n"
                + "5\tΧωρίς αρχείο\tuploads/kml/none.kml\tnone.kml\t1767225900000\t0\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The unclosed tags make this file fail to parse.
        Files.write(data.resolve("pages/uploads/kml/broken.kml"), "<kml><Document><Placemark>".getBytes(StandardCharsets.UTF_8));
        open();
        sync(4);
        pick(3, true, 0);
        // The "../" name is refused before any request, and no file appears beside the files
        // folder.
        assertEquals(0, kmlDownloads("../outside.kml"));
        assertFalse(new File(main.getFilesDir().getParentFile(), "outside.kml").exists());

        pick(4, true, 0);
        assertEquals(1, kmlDownloads("broken.kml"));
        pick(5, true, 0); // not on the server: still to be downloaded
        assertEquals(1, kmlDownloads("none.kml"));
        // The failed download leaves the local timestamp at 1 rather than the record's value.
        assertEquals(1, SHDatabaseHelper.getInstance(main).getKmls().get(5).getLocalTimestamp().getTime());
        // After the failures, a good region still renders its 2 shapes.
        pick(1, true, 2);
    }

    @Test
    public void leavingTheMapWhileADownloadRunsEndsIt() throws Exception {
        // PausedExecutorService holds AsyncTask background work until runAll. This lets the
        // download be started, the activity torn down, and only then the work run.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        open();
        sync(4);
        regions.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity is destroyed while the download is still queued.
        controller.pause().stop().destroy();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Running the queued work after destroy must finish without error and still leave the file
        // in place.
        assertTrue(new File(main.getFilesDir(), "parnitha.kml").exists());
    }
}
