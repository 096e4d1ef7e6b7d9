/*
 * Edits and submits the hunter's profile. onCreate fills the form from the stored User when it
 * holds a valid profile; otherwise it starts a new User seeded with the codes from the launching
 * intent. The birth-date field can't be typed into and is set only through a date picker. Save
 * copies every field into that one User and checks it. It then posts the User to the remote
 * service, and only after a successful response is the User written to the local database and the
 * app sent on to MainActivity.
 */
package gr.landeto.hunterguide.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.models.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {

    private static final String TAG = ProfileActivity.class.getSimpleName();

    EditText txtFirstName;
    EditText txtLastName;
    EditText txtFatherName;
    EditText txtLicenseId;
    EditText txtMobilePhone;
    EditText txtEmergencyPhone;
    EditText txtSocialSecurityNum;
    EditText txtBloodType;
    EditText txtChronicDiseases;
    EditText txtMedication;
    EditText txtAllergies;
    EditText txtBirthDate;
    Button btnCancel;
    Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        txtFirstName = findViewById(R.id.txt_first_name);
        txtLastName = findViewById(R.id.txt_last_name);
        txtFatherName = findViewById(R.id.txt_father_name);
        txtLicenseId = findViewById(R.id.txt_license_id);
        txtMobilePhone = findViewById(R.id.txt_phone_mobile);
        txtEmergencyPhone = findViewById(R.id.txt_phone_emergency);
        txtSocialSecurityNum = findViewById(R.id.txt_social_security_num);
        txtBloodType = findViewById(R.id.txt_blood_type);
        txtChronicDiseases = findViewById(R.id.txt_chronic_diseases);
        txtMedication = findViewById(R.id.txt_medication);
        txtAllergies = findViewById(R.id.txt_allergies);
        txtBirthDate = findViewById(R.id.txt_birth_date);

        final SHDatabaseHelper dbHelper = SHDatabaseHelper.getInstance(getApplicationContext());
        User user = dbHelper.getUser();
        // A missing user and a stored but incomplete profile are treated alike: the form stays
        // empty and a fresh User is built from the intent extras.
        if (user != null && user.isValidProfile()) {
            txtFirstName.setText(user.getFirstName());
            txtLastName.setText(user.getLastName());
            txtFatherName.setText(user.getFatherName());
            txtLicenseId.setText(user.getLicenseId());
            txtMobilePhone.setText(user.getOwnPhone());
            txtEmergencyPhone.setText(user.getEmergencyPhone());
            txtSocialSecurityNum.setText(user.getSocialSecurityNum());
            txtBloodType.setText(user.getBloodType());
            txtChronicDiseases.setText(user.getChronicDiseases());
            txtMedication.setText(user.getMedication());
            txtAllergies.setText(user.getAllergies());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(user.getBirthDate());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence the +1; a birth date of 5 March 1990 is shown as
            // "5/3/1990", the same day/month/year shape the picker writes and Save parses.
            txtBirthDate.setText(String.format(Locale.getDefault(), "%d/%d/%d", day, month + 1, year));
        } else {
            user = new User();
            user.setLoginCode(getIntent().getStringExtra("idcode"));
            user.setScratchCode(getIntent().getStringExtra("regcode"));
            // The intent must carry "nosos" as an integer string; Integer.parseInt throws on a
            // missing or non-numeric value.
            user.setDisabled(Integer.parseInt(getIntent().getStringExtra("nosos")));
        }

        // The picker reports a zero-based month, so it is shifted by one to match the text format
        // used everywhere else in this screen.
        DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                txtBirthDate.setText(String.format(Locale.getDefault(), "%d/%d/%d", day, month + 1, year));
            }
        };
        // Removing the key listener stops keyboard entry, so the text can only come from the
        // picker or from the stored profile.
        txtBirthDate.setKeyListener(null);
        txtBirthDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker always opens at 1 January 1980, not at the date already in the field.
                DatePickerDialog datePicker = new DatePickerDialog(ProfileActivity.this, dateListener, 1980, Calendar.JANUARY, 1);
                datePicker.show();
            }
        });
        // In Android a tap that only moves focus into an EditText does not fire onClick, so the
        // picker is also opened on gaining focus, with the soft keyboard hidden first.
        txtBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) ProfileActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    DatePickerDialog datePicker = new DatePickerDialog(ProfileActivity.this, dateListener, 1980, Calendar.JANUARY, 1);
                    datePicker.show();
                }

            }
        });


        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnSave = findViewById(R.id.btn_save);
        // The user variable is reassigned above, so it is not effectively final; this copy is what
        // the anonymous listener captures.
        final User finalUser = user;
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finalUser.setFirstName(txtFirstName.getText().toString());
                finalUser.setLastName(txtLastName.getText().toString());
                finalUser.setFatherName(txtFatherName.getText().toString());
                finalUser.setLicenseId(txtLicenseId.getText().toString());
                finalUser.setOwnPhone(txtMobilePhone.getText().toString());
                finalUser.setEmergencyPhone(txtEmergencyPhone.getText().toString());
                finalUser.setSocialSecurityNum(txtSocialSecurityNum.getText().toString());
                finalUser.setBloodType(txtBloodType.getText().toString());
                finalUser.setChronicDiseases(txtChronicDiseases.getText().toString());
                finalUser.setMedication(txtMedication.getText().toString());
                finalUser.setAllergies(txtAllergies.getText().toString());
                // The pattern "dd/M/yyyy" reads the day/month/year text written above;
                // SimpleDateFormat also accepts one-digit days here, so "5/3/1990" parses.
                DateFormat df = new SimpleDateFormat("dd/M/yyyy", Locale.getDefault());
                try {
                    Date date = df.parse(txtBirthDate.getText().toString());
                    finalUser.setBirthDate(date);
                } catch (ParseException e) {
                    // On a parse failure (for example an empty field) the birth date is left as it
                    // was, and isValidProfile below decides whether saving can go on.
                    Log.e(TAG, "" + e);
                }
                // Nothing is sent or stored when the profile is invalid; the user only gets a
                // toast and can keep editing.
                if (finalUser.isValidProfile()) {
                    callUpdateUserApi(finalUser, dbHelper);
                } else {
                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_fill_required_toast_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the User's API JSON to the service. The local save happens only in the success
     * callback, so a network or server error leaves the database unchanged and shows an error
     * toast.
     */
    private void callUpdateUserApi(final User user, final SHDatabaseHelper db) {

        String url = "https://service.example/admin/websvc/recentry.php";
        JsonObjectRequest updateUserRequest = new JsonObjectRequest(Request.Method.POST, url, user.jsonForApi(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONObject userData = response.getJSONObject("userdata");
                            // The server's "nosos" value replaces the one taken from the intent;
                            // if "userdata" or "nosos" is missing, the exception is logged and the
                            // user is still saved with its earlier value.
                            user.setDisabled(userData.getInt("nosos"));
                        } catch (JSONException e) {
                            Log.e(TAG, "" + e);
                        }
                        db.addUser(user);
                        Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_saved_toast_message), Toast.LENGTH_SHORT).show();
                        // The 500 ms delay leaves the saved toast visible before MainActivity
                        // starts; this activity is not finished, so it stays on the back stack.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                Intent i = new Intent(ProfileActivity.this, MainActivity.class);
                                startActivity(i);
                            }
                        }, 500);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ProfileActivity.this, getResources().getString(R.string.profile_on_error_response_toast_message), Toast.LENGTH_SHORT).show();
            }
        });

        // The request is queued under the "UPDATE_USER" tag on the app-wide queue.
        SafeHunterApp.getInstance().addToRequestQueue(updateUserRequest, "UPDATE_USER");
    }

}
