/*
 * Tests the alert countdown screen under Robolectric by moving the main looper's clock forward.
 * After three seconds, a request goes out with the stored login code and location, and the
 * follow-up service is started. The test runs that service until it stops and checks its
 * notifications and request counts. Holding the cancel button counts back down to zero and cancels
 * the alert, while letting go early starts the full wait again. A refusal or an unreachable server
 * shows the denial toast; in the refusal case the screen then closes at once, while an unreachable
 * server closes it about a second later.
 */
package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.services.AlertIntentService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class CountdownActivityTest extends AppTest {

    /**
     * User and location are stored first because the alert request carries both.
     */
    private static CountdownActivity open() {
        storeUser();
        storeLocation();
        return Robolectric.buildActivity(CountdownActivity.class).setup().get();
    }

    /**
     * Moves the looper's fake clock forward, so timers fire at once instead of after real time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View button, int action) {
        // Creates a touch event with down time, event time, x, y and meta state all zero; only the
        // action matters to the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** The text of the one notification the app shows, or null. */
    private static String notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up notification id 0 only, so a notification posted under another id would read as
        // null here.
        Notification shown = shadowOf(manager).getNotification(0);
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    private int calls(String call) {
        // The trailing "?" keeps, for example, "sendalert" from also counting a longer call name
        // that starts the same way.
        return (int) service.requests.stream().filter(r -> r.startsWith("/admin/websvc/" + call + ".php?")).count();
    }

    @Test
    public void afterThreeSecondsTheAlertIsSentAndTheServiceFollowsItToTheEnd() throws Exception {
        CountdownActivity countdown = open();
        // At 2900 ms nothing is sent; the next 200 ms cross the three-second mark.
        idle(2900);
        assertEquals(0, calls("sendalert"));
        idle(200);
        waitFor(() -> countdown.getString(R.string.notify_alert_sent_message).equals(notification()));
        // The query carries idcode 601 and the coordinates 38.17 and 23.72 stored by open, in that
        // order.
        assertTrue(service.requests.get(0).startsWith("/admin/websvc/sendalert.php?idcode=601&latitude=38.17&longitude=23.72&timestamp="));

        Intent follow = shadowOf(countdown.getApplication()).getNextStartedService();
        assertEquals(AlertIntentService.class.getName(), follow.getComponent().getClassName());
        assertEquals("601", follow.getStringExtra("gr.landeto.safehunter.alert.LOGIN_ID"));
        // The alert id "1" comes from the server's answer to the alert request.
        assertEquals("1", follow.getStringExtra("gr.landeto.safehunter.alert.ID"));

        // Robolectric does not run started services by itself, so the recorded intent is used to
        // build and start it.
        AlertIntentService alert = Robolectric.buildService(AlertIntentService.class, follow).create().startCommand(0, 1).get();
        waitFor(() -> countdown.getString(R.string.notify_alert_received_message).equals(notification()));
        waitFor(() -> countdown.getString(R.string.notify_alert_completed_message).equals(notification()));
        waitFor(() -> shadowOf(alert).isStoppedBySelf());
        // Two sendaccept calls match the received and completed notifications, and the server
        // counted 3 requests for alert "1".
        assertEquals(2, calls("sendaccept"));
        assertEquals(3, (int) service.alerts.get("1"));
    }

    @Test
    public void holdingCancelRollsBackAndCancelsAtZeroLettingGoRestarts() throws Exception {
        CountdownActivity countdown = open();
        View cancel = countdown.findViewById(R.id.btn_cancel_alert);
        idle(1000);
        touch(cancel, MotionEvent.ACTION_DOWN);
        // One second into the countdown, holding for 3.1 s brings it back to zero, which cancels
        // the alert and hides and disables the button.
        idle(3100);
        assertEquals(countdown.getString(R.string.notify_alert_cancel_message), notification());
        assertEquals(View.INVISIBLE, cancel.getVisibility());
        assertFalse(cancel.isEnabled());
        touch(cancel, MotionEvent.ACTION_UP);
        // Four more seconds pass with no request, so a cancelled countdown does not resume.
        idle(4000);
        assertEquals(0, calls("sendalert"));

        countdown = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        cancel = countdown.findViewById(R.id.btn_cancel_alert);
        idle(1000);
        touch(cancel, MotionEvent.ACTION_DOWN);
        idle(1000);
        // Released after a one-second hold; from here the full three seconds must pass again, as
        // the 2900 and 200 ms steps show.
        touch(cancel, MotionEvent.ACTION_UP);
        idle(2900);
        assertEquals(0, calls("sendalert"));
        idle(200);
        waitFor(() -> calls("sendalert") == 1);
    }

    @Test
    public void withNoServiceOrARefusalTheDenialShowsAndTheScreenClosesUpClosesToo() throws Exception {
        // A fixed answer with state "0" counts as a refusal: the denial toast appears and the
        // screen finishes at once.
        answer("sendalert", "{\"state\": \"0\"}");
        CountdownActivity refused = open();
        idle(3100);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(refused.getString(R.string.notify_alert_denial_message), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());

        // Nothing listens on port 1, so the request fails; the toast appears but the screen only
        // finishes about a second later.
        System.setProperty("hunterguide.server", "http://127.0.0.1:1");
        CountdownActivity countdown = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        idle(3100);
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals(countdown.getString(R.string.notify_alert_denial_message), ShadowToast.getTextOfLatestToast());
        assertFalse(countdown.isFinishing());
        idle(1000);
        assertTrue(countdown.isFinishing());

        countdown = Robolectric.buildActivity(CountdownActivity.class).setup().get();
        // Up finishes the screen before the countdown has sent anything.
        countdown.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(countdown.isFinishing());
    }
}
