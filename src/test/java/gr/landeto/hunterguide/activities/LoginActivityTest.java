/*
 * Tests the login screen under Robolectric against the test server's registration codes. A stored
 * profile skips the form unless it lacks an emergency phone. Each answer state is checked: a known
 * code stores the user and opens the main screen, a new one opens the profile with its extras, and
 * unknown or used codes show their toasts. A malformed answer and an unreachable server each give
 * a toast and leave the form usable. The scan button hands its result back into the code field.
 */
package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.journeyapps.barcodescanner.CaptureActivity;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.models.User;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    /**
     * The toast count is taken before the click, so the wait ends on a new toast or on a started
     * activity.
     */
    private LoginActivity login(String code) throws InterruptedException {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        final int toasts = ShadowToast.shownToastCount();
        ((EditText) login.findViewById(R.id.txt_registration_id)).setText(code);
        login.findViewById(R.id.btn_login).performClick();
        // peekNextStartedActivity leaves the intent in place, so callers can still take it with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || ShadowToast.shownToastCount() > toasts);
        return login;
    }

    private static User storedUser() {
        return SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getUser();
    }

    @Test
    public void startShowsTheLoginFormUnlessAValidProfileIsStored() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.txt_registration_id));
        // With no stored user, the form shows and nothing is started.
        assertNull(shadowOf(login).getNextStartedActivity());

        User user = storeUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // With a valid profile the main screen starts and the form is never inflated, so the view
        // is null.
        assertNull(login.findViewById(R.id.txt_registration_id));

        // With the stored id and an empty emergency phone, the profile no longer counts as valid
        // and the form shows again.
        user.set_id(storedUser().get_id());
        user.setEmergencyPhone("");
        SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).addUser(user);
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.txt_registration_id));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aCodeWithAProfileStoresItsUserAndOpensTheMainScreen() throws Exception {
        LoginActivity login = login("HUNT-2001");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        User user = storedUser();
        String imei = login.getSharedPreferences("imei", Context.MODE_PRIVATE).getString("IMEI", null);
        // The stored user and the server's record for the code both carry the device id saved by
        // SafeHunterApp.
        assertEquals(imei, user.getMobileIdentity());
        assertEquals(imei, service.codes.get("HUNT-2001").get("imei"));
        assertEquals("601", user.getLoginCode());
        assertEquals("HUNT-2001", user.getScratchCode());
        assertEquals("Οικονόμου", user.getLastName());
        assertEquals("Γύρη", user.getAllergies());
        // The birth date from the answer reads as 5 March 1980 in the d/M/yyyy pattern.
        assertEquals("5/3/1980", new SimpleDateFormat("d/M/yyyy").format(user.getBirthDate()));

        // the bound device again (state 3), as after a reinstall with the same device id
        SHDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).deleteUser();
        // With the stored user deleted, the same code and device still lead to the main screen.
        login = login("HUNT-2001");
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("601", storedUser().getLoginCode());
    }

    @Test
    public void theOtherStatesOpenTheProfileOrToast() throws Exception {
        LoginActivity login = login("NEW-1002");
        Intent profile = shadowOf(login).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // A code that still needs a profile opens ProfileActivity with the login code, the
        // registration code and the "nosos" flag as extras.
        assertEquals("502", profile.getStringExtra("idcode"));
        assertEquals("NEW-1002", profile.getStringExtra("regcode"));
        assertEquals("1", profile.getStringExtra("nosos"));

        login = login("NO-SUCH-CODE");
        assertEquals(login.getString(R.string.login_unrecognized_regcode_toast_message), ShadowToast.getTextOfLatestToast());
        // An unknown code clears the field, ready for a new entry.
        assertEquals("", ((EditText) login.findViewById(R.id.txt_registration_id)).getText().toString());

        login("HUNT-2002");
        assertEquals(login.getString(R.string.login_used_regcode_toast_message), ShadowToast.getTextOfLatestToast());
        // A code already in use shows its toast and stores no user.
        assertNull(storedUser());
    }

    @Test
    public void aMalformedAnswerOrNoServiceGiveTheirToasts() throws Exception {
        // An answer without the expected fields gives the unrecognized-response toast.
        answer("logentry", "{\"status\": 1}");
        LoginActivity login = login("HUNT-2001");
        assertEquals(login.getString(R.string.login_unrecognized_server_response_toast_message), ShadowToast.getTextOfLatestToast());

        System.setProperty("hunterguide.server", "http://127.0.0.1:1");
        LoginActivity failed = login("HUNT-2001");
        // A failed request reuses the alert denial text as its toast.
        assertEquals(login.getString(R.string.notify_alert_denial_message), ShadowToast.getTextOfLatestToast());
        assertNull(storedUser());

        // the form is back, so the user can try again
        System.setProperty("hunterguide.server", service.url());
        ((EditText) failed.findViewById(R.id.txt_registration_id)).setText("HUNT-2001");
        // The same activity accepts a second attempt once the server is reachable again.
        failed.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(failed).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theScanButtonStartsTheScannerAndItsResultFillsTheCode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = login.findViewById(R.id.txt_registration_id);
        login.findViewById(R.id.btn_scan_qrcode).performClick();
        // The scanner is started for a result, so its answer comes back through onActivityResult.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        shadowOf(login).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HUNT-2001"));
        assertEquals("HUNT-2001", code.getText().toString());
        // A cancelled scan with no data leaves the field as it was.
        shadowOf(login).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertEquals("HUNT-2001", code.getText().toString());
    }
}
