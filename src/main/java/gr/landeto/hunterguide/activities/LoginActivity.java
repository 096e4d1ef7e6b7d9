/*
 * Decides at start whether the stored user can go straight to MainActivity, and otherwise shows a
 * form where a registration code is typed in or scanned as a QR code with ZXing. attemptLogin
 * sends the code and the stored IMEI to the server through Volley and branches on the numeric
 * "state" of the JSON reply. An unrecognized or already used code shows a toast, and a new login
 * opens ProfileActivity with the server's idcode and nosos. A known account is rebuilt by
 * readUserFromJson, saved by updateUser and opens MainActivity, and falls back to ProfileActivity
 * when the user data cannot be read. A scan result only fills the text field; the login still
 * needs a button press.
 */
package gr.landeto.hunterguide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 1 of SafeHunter, provide the registration code to proceed further. You
 * can either fill the login code or scan it using the phone camera. After
 * inserting the code, the access for that specific device is validated from
 * the remote server.
 * <p/>
 * Returning users are automatically logged in if their account is considered
 * valid.
 */
public class LoginActivity extends AppCompatActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Values compared with the integer "state" field of the login reply.
     */
    private static final int UNRECOGNIZED_CODE = 0;
    private static final int NEW_LOGIN = 1;
    private static final int NEW_IMEI = 2;
    private static final int SUCCESFUL_LOGIN = 3;
    private static final int REGCODE_IN_USE = 4;

    private EditText txtRegistrationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if profile exists and go to main activity or ask for login.
        SHDatabaseHelper db = SHDatabaseHelper.getInstance(this);
        User currentUser = db.getUser();

        // A valid stored profile skips the layout entirely: MainActivity starts as a new task with
        // the old task cleared, so this activity never calls setContentView.
        if (currentUser != null && currentUser.isValidProfile()) {
            Intent beginIntent = new Intent(this, MainActivity.class);
            beginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(beginIntent);
        } else {
            setupActivity();
        }
    }

    /**
     * Function that draws activity UI and installs necessary listeners.
     */
    private void setupActivity() {
        // Called again after an unrecognized code or a network error: it inflates the layout anew,
        // reattaches the listeners and points txtRegistrationId at the new field, so any typed
        // text is lost.
        setContentView(R.layout.activity_login);
        Button btnLogin = findViewById(R.id.btn_login);
        txtRegistrationId = findViewById(R.id.txt_registration_id);
        assert btnLogin != null;
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin(null);
            }
        });

        AppCompatImageButton btnScan = findViewById(R.id.btn_scan_qrcode);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initiateScan starts the scanner app, and its result comes back through
                // onActivityResult.
                IntentIntegrator intentIntegrator = new IntentIntegrator(LoginActivity.this);
                intentIntegrator.setOrientationLocked(true);
                intentIntegrator.initiateScan();
            }
        });
    }

    /**
     * Sends the given code, or the one typed in when none is given, to the
     * server together with the device IMEI. Prepares a JSONObjectRequest that
     * will process the response from the server.
     */
    private void attemptLogin(String code) {
        String url_regcodelogin = "https://backend.example/admin/websvc/logentry.php?regcode=%s&imei=%s";
        // A null code means the text field is read; the login button is the only caller here and
        // always passes null.
        String scratch_code = (code == null ? txtRegistrationId.getText().toString() : code);
        // The code is URI-encoded so that characters such as spaces, & or = cannot break the query
        // string; the IMEI is inserted as stored, without encoding.
        String url = String.format(Locale.getDefault(), url_regcodelogin, Uri.encode(scratch_code), getIMEI());

        JsonObjectRequest loginRequest = new JsonObjectRequest(JsonObjectRequest.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getInt throws JSONException when "state" is missing or not numeric,
                            // which the catch below turns into a toast. A state outside 0 to 4
                            // matches no case, and nothing happens.
                            int state = response.getInt("state");
                            Intent intentProfile;
                            switch (state) {
                                case UNRECOGNIZED_CODE:
                                    Toast.makeText(LoginActivity.this,
                                            getResources().getString(R.string.login_unrecognized_regcode_toast_message),
                                            Toast.LENGTH_SHORT).show();
                                    setupActivity();
                                    break;
                                case NEW_LOGIN:
                                    intentProfile = new Intent(LoginActivity.this, ProfileActivity.class);
                                    // getString throws if idcode or nosos is absent, which also
                                    // ends in the catch branch.
                                    intentProfile.putExtra("idcode", response.getString("idcode"));
                                    intentProfile.putExtra("regcode", scratch_code);
                                    intentProfile.putExtra("nosos", response.getString("nosos"));
                                    startActivity(intentProfile);
                                    break;
                                case NEW_IMEI:
                                // A new IMEI for a known code is handled exactly like a normal
                                // successful login.
                                case SUCCESFUL_LOGIN:
                                    // readUserFromJson returns null when userdata or any of its
                                    // keys is missing; updateUser then returns false, and the flow
                                    // continues to ProfileActivity.
                                    if (updateUser(readUserFromJson(response, scratch_code))) {
                                        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(mainIntent);
                                    } else {
                                        // Fallback to creating a new user.
                                        intentProfile = new Intent(LoginActivity.this, ProfileActivity.class);
                                        intentProfile.putExtra("idcode", response.getString("idcode"));
                                        intentProfile.putExtra("regcode", scratch_code);
                                        intentProfile.putExtra("nosos", response.getString("nosos"));
                                        startActivity(intentProfile);
                                    }
                                    break;
                                case REGCODE_IN_USE:
                                    Toast.makeText(LoginActivity.this,
                                            getResources().getString(R.string.login_used_regcode_toast_message),
                                            Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (JSONException jsonEx) {
                            Log.e(TAG, "" + jsonEx);
                            Toast.makeText(LoginActivity.this,
                                    getResources().getString(R.string.login_unrecognized_server_response_toast_message),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error);
                        Toast.makeText(LoginActivity.this,
                                getResources().getString(R.string.notify_alert_denial_message),
                                Toast.LENGTH_LONG)
                                .show();
                        setupActivity();
                    }
                }
        );
        // The request goes into the app-wide Volley queue under the tag "LOGIN".
        SafeHunterApp.getInstance().addToRequestQueue(loginRequest, "LOGIN");
    }

    /**
     * Returns the IMEI stored in the shared preferences.
     */
    private String getIMEI() {
        // Returns "UNKNOWN" when nothing is stored under "IMEI"; that exact text is then sent to
        // the server and saved in the user.
        return getSharedPreferences("imei", MODE_PRIVATE).getString("IMEI", "UNKNOWN");
    }

    /**
     * Updates the persistence User object with the contents extracted from the
     * JSONResponse. Set the ID to the same as the previous user in case one
     * exists.
     */
    private boolean updateUser(User user) {
        if (user != null) {
            SHDatabaseHelper db = SHDatabaseHelper.getInstance(this);
            User current = db.getUser();
            if (current != null) {
                // Copying the current _id means addUser receives the existing user's id rather
                // than a fresh one.
                user.set_id(current.get_id());
            }
            db.addUser(user);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads JSON response and tries to construct a User object.
     *
     * @return null in case the user data or one of its keys is missing; the
     * user otherwise. A birthdate that could not be parsed is logged and
     * skipped.
     */
    private User readUserFromJson(JSONObject response, String regcode) {
        User toReturn = null;
        try {
            JSONObject userData = response.getJSONObject("userdata");
            if (userData == null) return toReturn;

            toReturn = new User();
            toReturn.setFirstName(userData.getString("name"));
            toReturn.setFatherName(userData.getString("middlename"));
            toReturn.setLastName(userData.getString("surname"));
            toReturn.setLicenseId(userData.getString("licensenum"));
            toReturn.setOwnPhone(userData.getString("mobilephone"));
            toReturn.setEmergencyPhone(userData.getString("alertphone"));
            toReturn.setSocialSecurityNum(userData.getString("amka"));
            toReturn.setBloodType(userData.getString("bloodtype"));
            toReturn.setChronicDiseases(userData.getString("diseases"));
            toReturn.setAllergies(userData.getString("allergies"));
            toReturn.setMedication(userData.getString("medication"));
            toReturn.setMobileIdentity(getIMEI());

            // Day, month and four-digit year separated by slashes. If the birthday cannot be
            // parsed, the birth date is left unset, but the user is still returned.
            String dateFormat = "dd/M/yyyy";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.getDefault());
            try {
                Date parsedDate = sdf.parse(userData.getString("birthday"));
                toReturn.setBirthDate(parsedDate);
            } catch (ParseException pex) {
                Log.e(TAG, "" + pex);
            }
            // idcode and nosos are read from the top-level reply, not from userdata, and nosos
            // must be an integer.
            toReturn.setLoginCode(response.getString("idcode"));
            toReturn.setScratchCode(regcode);
            toReturn.setDisabled(response.getInt("nosos"));
        } catch (JSONException jex) {
            // Any missing or mistyped key throws away the partly built user, so the caller
            // receives null.
            Log.e(TAG, "" + jex);
            toReturn = null;
        }
        return toReturn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results not coming from the scanner, and those go
        // to super. A cancelled scan gives null contents and is only logged.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() == null) {
                Log.e(TAG, "No QR_CODE");
            } else {
                txtRegistrationId.setText(scanningResult.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
