/*
 * Provides a screen where the user types a message and sends it to a fixed server endpoint. The
 * send button starts a background task for each tap. That task reads the last saved latitude and
 * longitude from the "location" shared preferences and the user's login code from the local
 * database. It posts them with the current time in seconds and the message as a form-encoded body.
 * Back on the main thread, it shows a success or failure toast based on the HTTP response code.
 */
package gr.landeto.hunterguide.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.models.User;

import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class MessageFragment extends Fragment {

    private static final String TAG = MessageFragment.class.getSimpleName();

    /**
     * The endpoint is passed through SafeHunterApp.rewriteUrl each time a request is built, so the
     * address actually contacted is whatever that method returns.
     */
    private static final String BASE_URL_POST = "https://www.fieldapp.example/admin/websvc/sendmessage.php";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_message, container, false);

        final EditText txtMessageBody = rootView.findViewById(R.id.txt_message_body);

        Button btnMessageSend = rootView.findViewById(R.id.btn_message_send);
        btnMessageSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read at the moment of the tap. Each tap starts a new task, so
                // repeated taps send the message repeatedly. The application context is passed
                // rather than the activity.
                new SendMessageAsync(getActivity().getApplicationContext()).execute(txtMessageBody.getText().toString());
            }
        });

        return rootView;
    }

    /**
     * Sends the message text together with the last known location to the server.
     */
    private static class SendMessageAsync extends AsyncTask<String, Void, Integer> {

        /**
         * Held weakly so a running task does not keep the context alive after the screen goes
         * away.
         */
        private WeakReference<Context> mReferenceContext;

        public SendMessageAsync(Context context) {
            mReferenceContext = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(String... params) {
            String urlParameters = null;
            String charset = "UTF-8";
            // Stays null if any step below throws; onPostExecute treats null as a failed send.
            Integer responseCode = null;
            HttpURLConnection httpURLConnection = null;
            try {
                URL url = new URL(SafeHunterApp.getInstance().rewriteUrl(BASE_URL_POST));
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // The timestamp slot is an integer in seconds. Only the message is URL-encoded;
                // the other three values are inserted as they are.
                final String baseParameters = "idcode=%s&latitude=%s&longitude=%s&timestamp=%d&msg=%s";

                SharedPreferences prefs = mReferenceContext.get().getSharedPreferences("location", Context.MODE_PRIVATE);
                String latitude = prefs.getString("latitude", "0");
                // Both coordinates fall back to "0" when no location has been saved yet.
                String longitude = prefs.getString("longitude", "0");

                // Get the user
                SHDatabaseHelper dbHelper = SHDatabaseHelper.getInstance(mReferenceContext.get());
                User user = dbHelper.getUser();

                // Locale.US keeps the %d digits in ASCII on any device locale. Dividing by 1000
                // turns milliseconds into whole seconds, so 12345678 ms becomes 12345.
                urlParameters = String.format(Locale.US, baseParameters, user.getLoginCode(), latitude, longitude, System.currentTimeMillis() / 1000,
                        URLEncoder.encode(params[0], charset));
                DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
                // writeBytes writes only the low byte of each char. The message stays readable
                // because percent-encoding has already reduced it to ASCII.
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                // Blocks until the server replies, which is why this runs off the main thread.
                responseCode = httpURLConnection.getResponseCode();
            } catch (Exception e) {
                // Every exception is logged and swallowed, leaving responseCode null.
                Log.e(TAG, "" + e);
            } finally {
                if (httpURLConnection != null) {
                    // Runs whether or not the request succeeded, so the connection is released on
                    // every path.
                    httpURLConnection.disconnect();
                }
            }

            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);

            // Only a 200 response counts as sent; any other code, or null from an exception, shows
            // the failure toast.
            if (code != null && code == HttpURLConnection.HTTP_OK) {
                Toast.makeText(mReferenceContext.get(), mReferenceContext.get().getResources().getString(R.string.message_toast_sent_successful), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mReferenceContext.get(), mReferenceContext.get().getResources().getString(R.string.message_toast_sent_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
