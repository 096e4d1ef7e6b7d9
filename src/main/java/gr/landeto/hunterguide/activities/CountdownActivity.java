/*
 * Runs a three-second circular countdown on a CircleProgressView and sends an alert to the server
 * when the circle fills. The progress listener caches the current value in mValue. On each IDLE
 * state, the animation listener flips isFinished: the first IDLE only sets it, and a later one
 * either calls sendAlert when the value reached 100 or resets the view and posts a cancel
 * notification. Holding the cancel button animates the circle back to 0, and releasing it restarts
 * the fill. sendAlert queues a Volley GET request built from the stored location and the user's
 * login code, and on success passes the returned alert id to AlertIntentService.
 */
package gr.landeto.hunterguide.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import at.grabner.circleprogress.AnimationState;
import at.grabner.circleprogress.AnimationStateChangedListener;
import at.grabner.circleprogress.CircleProgressView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.Utility;
import gr.landeto.hunterguide.models.User;
import gr.landeto.hunterguide.services.AlertIntentService;

import java.util.Locale;

import org.json.JSONObject;

/**
 * This activity shows a circular view that fills up over three seconds as
 * soon as it opens. When it is full an alert is sent to the server by calling
 * the proper method. Holding the cancel button while the countdown is active
 * rolls the view back and cancels the alert.
 */
public class CountdownActivity extends AppCompatActivity {
    private static final String TAG = CountdownActivity.class.getSimpleName();
    /**
     * Last progress value reported by the view, between 0 and 100, read when the animation goes
     * idle.
     */
    private float mValue;
    /**
     * Toggled by IDLE events: false means the next IDLE only arms it, true means the next IDLE
     * decides between sending and cancelling.
     */
    private boolean isFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_countdown);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Button btnCancel = findViewById(R.id.btn_cancel_alert);
        assert btnCancel != null;
        final CircleProgressView circleProgressView = findViewById(R.id.circleView);
        assert circleProgressView != null;

        circleProgressView.setOnProgressChangedListener(new CircleProgressView.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(float value) {
                mValue = value;
            }
        });
        circleProgressView.setOnAnimationStateChangedListener(new AnimationStateChangedListener() {
            @Override
            public void onAnimationStateChanged(AnimationState animationState) {
                switch (animationState) {
                    case IDLE:
                        if (!isFinished) {
                            isFinished = true;
                        } else {
                            // Only a fill that stopped exactly at 100 sends the alert. An idle
                            // state at any lower value comes from the cancel hold rolling the
                            // circle back. In that case the button is disabled and hidden, the
                            // view is reset to 0 and isFinished is cleared.
                            if (mValue == 100) {
                                btnCancel.setVisibility(View.INVISIBLE);
                                sendAlert();
                            } else {
                                btnCancel.setEnabled(false);
                                btnCancel.setVisibility(View.INVISIBLE);
                                circleProgressView.setValue(0);
                                isFinished = false;
                                Utility.createNotification(getResources().getString(R.string.notify_alert_sent_title),
                                        getResources().getString(R.string.notify_alert_cancel_message));
                            }
                        }
                        break;
                    case ANIMATING:
                        break;
                }
            }
        });
        // Starts filling from 0 to 100 over 3000 ms as soon as the activity is created.
        circleProgressView.setValueAnimated(0, 100, 3000);
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressing animates from the current value back to 0 over 3000 ms, and
                        // releasing restarts the 0 to 100 fill. Returning false leaves the event
                        // to the button's own handling.
                        circleProgressView.setValueAnimated(0, 3000);
                        break;

                    case MotionEvent.ACTION_UP:
                        circleProgressView.setValueAnimated(0, 100, 3000);
                        break;
                }
                return false;
            }
        });
    }

    private void sendAlert() {
        // Placeholders are idcode, latitude and longitude as strings, and the timestamp as a whole
        // number for %d.
        String url_sendalert = "https://backend.example/admin/websvc/sendalert.php?idcode=%s&latitude=%s&longitude=%s&timestamp=%d";

        SharedPreferences location_prefs = getSharedPreferences("location", MODE_PRIVATE);
        // Coordinates come as strings from the "location" preferences; each defaults to "0" when
        // nothing was stored.
        String latitude = location_prefs.getString("latitude", "0");
        String longitude = location_prefs.getString("longitude", "0");

        SHDatabaseHelper db = SHDatabaseHelper.getInstance(this);
        // A user record must exist here, since getLoginCode is called on it without a null check.
        final User user = db.getUser();

        // The timestamp is in whole seconds: for example 12345678 ms divided by 1000 gives 12345.
        // Locale.US keeps the %d digits in ASCII.
        String url_request = String.format(Locale.US, url_sendalert, user.getLoginCode(), latitude, longitude, System.currentTimeMillis() / 1000);

        JsonObjectRequest request = new JsonObjectRequest(JsonObjectRequest.Method.GET, url_request, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A "state" of "1" means the alert was accepted. optString returns an
                        // empty string for a missing key, so a reply without a state counts as a
                        // denial. On success the activity stays open; on denial it shows a toast
                        // and finishes.
                        if (response.optString("state").equals("1")) {
                            Utility.createNotification(getResources().getString(R.string.notify_alert_sent_title),
                                    getResources().getString(R.string.notify_alert_sent_message));
                            // Hand the sent alert over to the alert service.
                            AlertIntentService.startActionAlert(getApplicationContext(),
                                    user.getLoginCode(), response.optString("alertid"));
                        } else {
                            Toast.makeText(CountdownActivity.this, getResources().getString(R.string.notify_alert_denial_message), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "" + error);
                        Toast.makeText(CountdownActivity.this, getResources().getString(R.string.notify_alert_denial_message), Toast.LENGTH_LONG).show();
                        // Exit the activity after one second.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                CountdownActivity.this.finish();
                            }
                        }, 1000);
                    }
                }
        );
        SafeHunterApp.getInstance().addToRequestQueue(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The cached progress is cleared before leaving, so a pending IDLE check does not
                // see a full circle.
                mValue = 0;
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
