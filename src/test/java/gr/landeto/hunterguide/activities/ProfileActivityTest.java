/*
 * Drives the profile form end to end. open builds the activity from an intent carrying the
 * "idcode", "regcode" and "nosos" extras. fillIn types the six required fields and the blood type,
 * then picks a birth date through the dialog. saveAndWait clicks save and waits for the toast that
 * ends the request. The tests check four things: a good save posts the fields keyed by the
 * registration code, stores one user and opens the main screen; a reopened profile comes prefilled
 * and saves over the same row; an empty required field is refused before any request; and an error
 * answer stores nothing.
 */
package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.models.User;

import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTest {

    /**
     * The six fields that save refuses to send when any is empty; the second test empties each in
     * turn. Blood type, birth date and allergies are not among them.
     */
    private static final int[] REQUIRED = {R.id.txt_first_name, R.id.txt_last_name, R.id.txt_father_name,
            R.id.txt_license_id, R.id.txt_phone_mobile, R.id.txt_phone_emergency};

    private static ProfileActivity open(String idcode) {
        // The idcode picks the case: "501" is expected to save, while the second test relies on
        // "999" bringing the error answer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
                .putExtra("idcode", idcode).putExtra("regcode", "NEW-1001").putExtra("nosos", "0");
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static String text(ProfileActivity profile, int id) {
        return ((EditText) profile.findViewById(id)).getText().toString();
    }

    private static void fillIn(ProfileActivity profile) {
        // Each field gets "Τιμή " followed by its own resource id, so every value is distinct. For
        // example, the posted surname is compared with the text built from R.id.txt_last_name.
        for (int id : REQUIRED) {
            ((EditText) profile.findViewById(id)).setText("Τιμή " + id);
        }
        ((EditText) profile.findViewById(R.id.txt_blood_type)).setText("B+");
        EditText birthDate = profile.findViewById(R.id.txt_birth_date);
        // A null key listener means the birth date cannot be typed, so it only comes from the
        // picker.
        assertNull(birthDate.getKeyListener());
        birthDate.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March. That gives "5/3/1990" in
        // day/month/year form with no zero padding.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set callback that writes the text into the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5/3/1990", birthDate.getText().toString());
    }

    private static void saveAndWait(ProfileActivity profile) throws InterruptedException {
        // The toast count taken before the click lets the wait tell this save's toast from earlier
        // ones. The request answers off the main thread, so the test polls.
        int toasts = ShadowToast.shownToastCount();
        profile.findViewById(R.id.btn_save).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        // Half a second of looper time runs work posted after the answer, before the tests inspect
        // the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aNewProfileIsPostedStoredAndOpensTheMainScreen() throws Exception {
        ProfileActivity profile = open("501");
        fillIn(profile);
        saveAndWait(profile);
        assertEquals(profile.getString(R.string.profile_saved_toast_message), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // service.codes is keyed by the "regcode" extra, not by the login code.
        assertEquals("Τιμή " + R.id.txt_last_name, service.codes.get("NEW-1001").get("surname"));
        assertEquals("5/3/1990", service.codes.get("NEW-1001").get("birthday"));

        User user = SHDatabaseHelper.getInstance(profile).getUser();
        assertEquals("501", user.getLoginCode());
        assertEquals("NEW-1001", user.getScratchCode());
        assertEquals("B+", user.getBloodType());
        // The birth date is stored as a date, so it is formatted back with the same d/M/yyyy
        // pattern before comparing.
        assertEquals("5/3/1990", new SimpleDateFormat("d/M/yyyy").format(user.getBirthDate()));

        // the stored profile opens filled in and saves again
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Built with no extras, the screen fills itself from the user stored by the first save.
        assertEquals("Τιμή " + R.id.txt_first_name, text(profile, R.id.txt_first_name));
        assertEquals("5/3/1990", text(profile, R.id.txt_birth_date));
        ((EditText) profile.findViewById(R.id.txt_allergies)).setText("Γύρη");
        saveAndWait(profile);
        assertEquals("Γύρη", service.codes.get("NEW-1001").get("allergies"));
        // The unchanged _id shows that the second save updated the stored user instead of adding
        // another.
        assertEquals(user.get_id(), SHDatabaseHelper.getInstance(profile).getUser().get_id());
        assertEquals("Γύρη", SHDatabaseHelper.getInstance(profile).getUser().getAllergies());
    }

    @Test
    public void saveChecksTheRequiredFieldsAndStoresNothingOnAServiceError() throws Exception {
        ProfileActivity profile = open("501");
        fillIn(profile);
        for (int id : REQUIRED) {
            EditText field = profile.findViewById(id);
            // Each field is emptied alone and then restored, so the refusal toast can only come
            // from that one field.
            String value = field.getText().toString();
            field.setText("");
            profile.findViewById(R.id.btn_save).performClick();
            assertEquals(profile.getString(R.string.profile_fill_required_toast_message), ShadowToast.getTextOfLatestToast());
            field.setText(value);
        }
        // No request at all shows that the required-field check runs before anything is posted.
        assertTrue(service.requests.isEmpty());

        profile = open("999");
        fillIn(profile);
        saveAndWait(profile);
        assertEquals(profile.getString(R.string.profile_on_error_response_toast_message), ShadowToast.getTextOfLatestToast());
        // An error answer leaves no user stored and starts no activity.
        assertNull(SHDatabaseHelper.getInstance(profile).getUser());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void cancelCloses() {
        ProfileActivity profile = open("501");
        profile.findViewById(R.id.btn_cancel).performClick();
        // Cancel only has to finish the activity; no save is checked.
        assertTrue(profile.isFinishing());
    }
}
