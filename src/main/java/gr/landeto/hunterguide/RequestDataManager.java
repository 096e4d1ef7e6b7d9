/*
 * Fetches prey, contact, announcement and KML records from a web service and stores them in the
 * local database. Each request method reads the newest stored timestamp of its type, passes it as
 * the after parameter and queues a GET request on the app's shared queue. On success the matching
 * decode method turns the userdata array into model objects and skips bad records. A non-empty
 * result is saved through SHDatabaseHelper.addItems and then announced with a local broadcast that
 * DataReceiver handles. Failures are only logged, and nothing is sent when no user is stored.
 */
package gr.landeto.hunterguide;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import gr.landeto.hunterguide.models.Announcement;
import gr.landeto.hunterguide.models.Contact;
import gr.landeto.hunterguide.models.Kml;
import gr.landeto.hunterguide.models.Prey;
import gr.landeto.hunterguide.models.User;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestDataManager {
    private static final String TAG = RequestDataManager.class.getSimpleName();
    /**
     * The placeholders are the service name, the user's login code and the after timestamp.
     * Formatting with Locale.US keeps the number in ASCII digits.
     */
    private static final String BASE_URL = "https://huntdata.example/admin/websvc/%s.php?idcode=%s&after=%d";

    private SHDatabaseHelper mDbHelper;
    /**
     * The user is read once in the constructor, so a login after construction needs a new manager
     * before any request goes out.
     */
    private User mUser;
    private Context mContext;


    public RequestDataManager(Context context) {
        mDbHelper = SHDatabaseHelper.getInstance(context);
        mUser = mDbHelper.getUser();
        mContext = context;
    }

    /**
     * Does nothing without a stored user. With an empty prey table, after is 0 and the query
     * string ends in after=0.
     */
    public synchronized void requestPreys() {
        if (mUser != null) {
            // Newest stored timestamp of this type, sent as after.
            long after = SHDatabaseHelper.getInstance(mContext).getMaxTimestamp(Prey.class);
            String preysUrl = String.format(Locale.US, BASE_URL, "getthiramata", mUser.getLoginCode(), after);

            JsonObjectRequest preysRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, preysUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    List<Prey> preys = decodePreys(response);

                    // An empty list can mean no records, a missing userdata array or only bad
                    // records. In each case nothing is written and no broadcast is sent, so
                    // listeners refresh only when there is new data.
                    if (!preys.isEmpty()) {
                        mDbHelper.addItems(preys);
                        Intent intent = new Intent();
                        intent.setAction(DataReceiver.ACTION_PREYS_RECEIVED);
                        // The broadcast goes out after the write, so DataReceiver's re-query sees
                        // the new rows.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Only logged, with no retry; the stored data stays as it was until the next
                    // call.
                    Log.e(TAG, "PreyRequest Error!");
                }
            });

            SafeHunterApp.getInstance().addToRequestQueue(preysRequest);
        }
    }

    /**
     * Same flow as requestPreys for the contacts table and the gettelephones service, ending in
     * ACTION_CONTACTS_RECEIVED.
     */
    public synchronized void requestContacts() {
        if (mUser != null) {
            long after = SHDatabaseHelper.getInstance(mContext).getMaxTimestamp(Contact.class);
            String contactsUrl = String.format(Locale.US, BASE_URL, "gettelephones", mUser.getLoginCode(), after);

            JsonObjectRequest contactsRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, contactsUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    List<Contact> contacts = decodeContacts(response);

                    if (!contacts.isEmpty()) {
                        mDbHelper.addItems(contacts);
                        Intent intent = new Intent();
                        intent.setAction(DataReceiver.ACTION_CONTACTS_RECEIVED);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Contacts Request ERROR!");
                }
            });

            SafeHunterApp.getInstance().addToRequestQueue(contactsRequest);
        }
    }

    /**
     * Same flow for announcements. Every decoded announcement is marked unread before it is
     * stored.
     */
    public void requestNews() {
        if (mUser != null) {
            long after = SHDatabaseHelper.getInstance(mContext).getMaxTimestamp(Announcement.class);
            String newsUrl = String.format(Locale.US, BASE_URL, "getenhmeroseis", mUser.getLoginCode(), after);

            JsonObjectRequest newsRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, newsUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    List<Announcement> announcements = decodeNews(response);

                    if (!announcements.isEmpty()) {
                        mDbHelper.addItems(announcements);
                        Intent intent = new Intent();
                        intent.setAction(DataReceiver.ACTION_NEWS_RECEIVED);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "News Request ERROR!");
                }
            });

            SafeHunterApp.getInstance().addToRequestQueue(newsRequest);
        }
    }

    /**
     * Same flow for KML records. Because onCreate stores a placeholder KML row with timestamp 1,
     * after is at least 1 for this type even before any download.
     */
    public void requestKmls() {
        if (mUser != null) {
            long after = SHDatabaseHelper.getInstance(mContext).getMaxTimestamp(Kml.class);
            String kmlUrl = String.format(Locale.US, BASE_URL, "getkml", mUser.getLoginCode(), after);

            JsonObjectRequest kmlRequest = new JsonObjectRequest(com.android.volley.Request.Method.GET, kmlUrl, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    List<Kml> kmls = decodeKml(response);

                    if (!kmls.isEmpty()) {
                        mDbHelper.addItems(kmls);
                        Intent intent = new Intent();
                        intent.setAction(DataReceiver.ACTION_KML_RECEIVED);
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "KML Request ERROR!");
                }
            });

            SafeHunterApp.getInstance().addToRequestQueue(kmlRequest);
        }
    }


    /**
     * Reads the userdata array of the response. A missing or non-array userdata field is caught by
     * the outer try and yields an empty list. A record that lacks a required field or holds a
     * wrongly typed one is logged and skipped by the inner try, so one bad record does not drop
     * the others.
     */
    private List<Prey> decodePreys(JSONObject response) {
        List<Prey> preys = new ArrayList<>();

        try {
            JSONArray userdata = response.getJSONArray("userdata");
            int size = userdata.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        Prey prey = new Prey();
                        JSONObject newRecord = userdata.getJSONObject(i);

                        // getLong and getInt throw JSONException for a missing or non-numeric
                        // value, which sends the record to the inner catch.
                        prey.setId(newRecord.getLong("id"));
                        prey.setName(checkStringField(newRecord.getString("th_name")));
                        prey.setPhoto(checkStringField(newRecord.getString("th_photo")));
                        prey.setDescription(checkStringField(newRecord.getString("th_perigtafi")));
                        prey.setHuntedPeriod1(checkStringField(newRecord.getString("datehunt1")));
                        prey.setHuntedPeriod2(checkStringField(newRecord.getString("datehunt2")));
                        // new Date(long) reads the server value as milliseconds since the epoch.
                        prey.setTimestamp(new Date(newRecord.getLong("htimestamp")));
                        // Inactive rows are stored as well; the database list queries hide them
                        // with inactive=0.
                        prey.setInactive(newRecord.getInt("inactive"));
                        preys.add(prey);

                    } catch (JSONException e) {
                        Log.e(TAG, "skipping prey record because: " + e);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e);
        }

        return preys;
    }

    /**
     * Same pattern as decodePreys for contact records. category supplies the catId used by the
     * category queries, and level supplies the value used by the level queries.
     */
    private List<Contact> decodeContacts(JSONObject response) {
        List<Contact> contacts = new ArrayList<>();

        try {
            JSONArray userdata = response.getJSONArray("userdata");
            int size = userdata.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        Contact contact = new Contact();
                        JSONObject newRecord = userdata.getJSONObject(i);

                        contact.setId(newRecord.getLong("id"));
                        contact.setDescription(checkStringField(newRecord.getString("perigrafi")));
                        contact.setPhone(checkStringField(newRecord.getString("telephone")));
                        contact.setAddress(checkStringField(newRecord.getString("address")));
                        contact.setWebsite(checkStringField(newRecord.getString("site")));
                        contact.setEmail(checkStringField(newRecord.getString("mail")));
                        contact.setCatId(newRecord.getLong("category"));
                        contact.setTimestamp(new Date(newRecord.getLong("ttimestamp")));
                        contact.setCatId(newRecord.getLong("category"));
                        contact.setLevel(newRecord.getInt("level"));
                        contact.setInactive(newRecord.getInt("inactive"));
                        contacts.add(contact);

                    } catch (JSONException e) {
                        Log.e(TAG, "skipping contact record because: " + e);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e);
        }

        return contacts;
    }

    /**
     * Same pattern for announcements, with one extra failure case: an enim_date that does not
     * parse also skips the record.
     */
    private List<Announcement> decodeNews(JSONObject response) {
        List<Announcement> news = new ArrayList<>();

        try {
            JSONArray userdata = response.getJSONArray("userdata");
            int size = userdata.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    try {
                        Announcement announcement = new Announcement();
                        JSONObject newRecord = userdata.getJSONObject(i);

                        announcement.setId(newRecord.getLong("id"));
                        announcement.setTitle(checkStringField(newRecord.getString("enim_name")));
                        announcement.setText(checkStringField(newRecord.getString("enim_text")));
                        // When parsing numeric fields separated by delimiters, SimpleDateFormat
                        // ignores the letter count, so one- and two-digit values both parse. The
                        // default locale and time zone are used.
                        DateFormat df = new SimpleDateFormat("yyyy-M-dd H:m:s", Locale.getDefault());
                        Date dateAnnouncement = df.parse(newRecord.getString("enim_date"));
                        announcement.setDate(dateAnnouncement);
                        announcement.setUrl(checkStringField(newRecord.getString("link")));
                        announcement.setTimestamp(new Date(newRecord.getLong("atimestamp")));
                        announcement.setSendUsers(checkStringField(newRecord.getString("sendusers")));
                        announcement.setInactive(newRecord.getInt("inactive"));
                        // Fresh downloads start unread; updateAnnouncement clears the flag later.
                        announcement.setUnread(true);
                        news.add(announcement);

                    } catch (JSONException | ParseException e) {
                        Log.e(TAG, "skipping announcement record because " + e);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e);
        }

        return news;
    }

    /**
     * Same pattern for KML records, whose id comes from kml_id rather than id.
     */
    private List<Kml> decodeKml(JSONObject response) {
        List<Kml> kmls = new ArrayList<>();
        try {
            JSONArray userdata = response.getJSONArray("userdata");
            int size = userdata.length();
            if (size > 0) {

                for (int i = 0; i < size; i++) {
                    try {
                        Kml kml = new Kml();
                        JSONObject newRecord = userdata.getJSONObject(i);

                        kml.setId(newRecord.getLong("kml_id"));
                        kml.setName(checkStringField(newRecord.getString("kml_name")));
                        kml.setUrl(checkStringField(newRecord.getString("kml_link")));
                        kml.setFileName(checkStringField(newRecord.getString("kml_kml")));
                        kml.setTimestamp(new Date(newRecord.getLong("ktimestamp")));
                        kml.setInactive(newRecord.getInt("inactive"));
                        kmls.add(kml);

                    } catch (JSONException e) {
                        Log.e(TAG, "skipping kml record because " + e);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "" + e);
        }

        return kmls;
    }

    /**
     * org.json's getString returns the text "null" for a JSON null value, so that text becomes an
     * empty string. Any other value, including an empty one, passes through unchanged.
     */
    private String checkStringField(String field) {
        if (field.equals("null")) {
            return "";
        }
        return field;
    }

}
