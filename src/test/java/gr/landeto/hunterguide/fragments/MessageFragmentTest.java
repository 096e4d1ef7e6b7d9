/*
 * Sends a free-text message from the main screen's fifth page and checks what the service
 * received: the user's login code, the stored coordinates, a timestamp in seconds and the text
 * unchanged. The server address is then pointed at a refusing port, so the second send shows the
 * failure toast and adds no message.
 */
package gr.landeto.hunterguide.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.activities.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MessageFragmentTest extends AppTest {

    /**
     * Counting toasts first makes the wait end on the toast this send produces, whether success or
     * failure.
     */
    private static void send(View page, String text) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        ((EditText) page.findViewById(R.id.txt_message_body)).setText(text);
        page.findViewById(R.id.btn_message_send).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void theMessageReachesTheServiceWithTheUserAndTheLocation() throws Exception {
        storeUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        storeLocation();
        View page = page(main, 4).getView();
        // The &, = and % in the text check that the body is encoded as a form value and arrives
        // intact.
        send(page, "Τραυματισμένο ζώο στη θέση μου & χρειάζομαι βοήθεια = 100%");
        assertEquals(main.getString(R.string.message_toast_sent_successful), ShadowToast.getTextOfLatestToast());
        Map<String, String> message = service.messages.get(0);
        assertEquals("601", message.get("idcode"));
        assertEquals("38.17", message.get("latitude"));
        assertEquals("23.72", message.get("longitude"));
        // The timestamp is in seconds, so it is compared with the current millis divided by 1000,
        // within one day.
        assertTrue(Math.abs(Long.parseLong(message.get("timestamp")) - System.currentTimeMillis() / 1000) < 86400);
        assertEquals("Τραυματισμένο ζώο στη θέση μου & χρειάζομαι βοήθεια = 100%", message.get("msg"));

        // The test relies on the "hunterguide.server" property to redirect the request; port 1 on
        // localhost refuses the connection.
        System.setProperty("hunterguide.server", "http://127.0.0.1:1");
        send(page, "Δεύτερο μήνυμα");
        assertEquals(main.getString(R.string.message_toast_sent_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(1, service.messages.size());
    }
}
