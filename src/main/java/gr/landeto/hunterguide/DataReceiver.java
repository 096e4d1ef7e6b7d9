/*
 * Refreshes a list adapter from the local database when a data-received broadcast arrives. The
 * action decides which table is re-read and which adapter type is updated, so each instance must
 * be built with the adapter that matches the actions it is registered for.
 */
package gr.landeto.hunterguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.widget.ArrayAdapter;

import gr.landeto.hunterguide.fragments.AnnouncementsFragment;
import gr.landeto.hunterguide.fragments.CategoriesFragment;
import gr.landeto.hunterguide.fragments.PreyListFragment;
import gr.landeto.hunterguide.models.Kml;

import java.util.List;

public class DataReceiver extends BroadcastReceiver {
    public static final String ACTION_PREYS_RECEIVED = "gr.landeto.safehunter.PREYS_DATA_RECEIVED";
    public static final String ACTION_NEWS_RECEIVED = "gr.landeto.safehunter.NEWS_DATA_RECEIVED";
    public static final String ACTION_CONTACTS_RECEIVED = "gr.landeto.safehunter.CONTACTS_DATA_RECEIVED";
    public static final String ACTION_KML_RECEIVED = "gr.landeto.safehunter.KML_DATA_RECEIVED";

    private Cursor mCursor;
    private CursorAdapter mCursorAdapter;
    private RecyclerView.Adapter<?> mAdapter;
    private Context mContext;

    private ArrayAdapter<Kml> mKmlArrayAdapter;

    /**
     * Used for the prey, contact and news actions. The adapter's concrete type must match the
     * action, because onReceive casts it to the type that action expects.
     */
    public DataReceiver(Context context, RecyclerView.Adapter<?> adapter) {
        mAdapter = adapter;
        mContext = context;

    }

    /**
     * Used only for the KML action; mAdapter stays null here, so this instance can handle no other
     * action.
     */
    public DataReceiver(Context context, ArrayAdapter<Kml> adapter) {
        mContext = context;
        mKmlArrayAdapter = adapter;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent carries only the action, so each case re-queries the database rather than
        // reading data from the intent.
        switch (intent.getAction()) {
            case ACTION_PREYS_RECEIVED:
                ((PreyListFragment.PreysAdapter) mAdapter).swapItems(SHDatabaseHelper.getInstance(mContext).getPreys());
                break;

            // The literal 0 is an int, so this calls getContacts(int level) and loads level-0
            // contacts, not the Long category overload.
            case ACTION_CONTACTS_RECEIVED:
                ((CategoriesFragment.CategoriesAdapter) mAdapter).swapItems(SHDatabaseHelper.getInstance(mContext).getContacts(0));
                break;

            case ACTION_NEWS_RECEIVED:
                ((AnnouncementsFragment.NewsRecyclerAdapter) mAdapter).swapItems(SHDatabaseHelper.getInstance(mContext).getAnnouncements());
                break;

            case ACTION_KML_RECEIVED:
                // Clearing first keeps the list equal to the current query result instead of
                // appending the same rows again.
                mKmlArrayAdapter.clear();
                List<Kml> items = SHDatabaseHelper.getInstance(mContext).getKmls();
                mKmlArrayAdapter.addAll(items);

                mKmlArrayAdapter.notifyDataSetChanged();
                break;
        }

    }

}
