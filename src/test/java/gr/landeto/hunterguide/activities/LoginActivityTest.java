package gr.landeto.hunterguide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import gr.landeto.hunterguide.AppTest;
import gr.landeto.hunterguide.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTest {

    @Test
    public void startShowsTheLoginFormToANewUserAndTheMainScreenToAStoredOne() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.txt_registration_id));
        assertNull(shadowOf(login).getNextStartedActivity());

        storeUser();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNull(login.findViewById(R.id.txt_registration_id));
    }
}
