/*
 * Lists contact categories read from the local database and opens ContactsActivity for the tapped
 * category. The adapter uses stable ids equal to each Contact's id. Because the ViewHolder is
 * static and cannot reach the list, it learns which category was clicked by reading that id back.
 * A DataReceiver built around the adapter is registered for contacts broadcasts only while the
 * fragment is resumed.
 */
package gr.landeto.hunterguide.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gr.landeto.hunterguide.DataReceiver;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.activities.ContactsActivity;
import gr.landeto.hunterguide.models.Contact;

import java.util.List;

/**
 * {@link CategoriesFragment} Fragment that contains a list of the contact categories; each one opens
 * {@link ContactsActivity}
 */
public class CategoriesFragment extends Fragment {

    private static final String TAG = CategoriesFragment.class.getSimpleName();

    RecyclerView    mRecyclerView;
    List<Contact>   mCategories;
    CategoriesAdapter mCategoriesAdapter;

    DataReceiver mDataReceiver;

    public CategoriesFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_preys, container, false);

        mRecyclerView = rootView.findViewById(R.id.recycler_view_info);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //getContacts(0) query the DB for the categories
        mCategories = SHDatabaseHelper.getInstance(getActivity()).getContacts(0);
        // mCategories and the adapter start with the same list object; a later swapItems replaces
        // only the adapter's reference, not this field.
        mCategoriesAdapter = new CategoriesAdapter(mCategories);
        mRecyclerView.setAdapter(mCategoriesAdapter);

        // The receiver gets the application context and the adapter; it has no effect until
        // onResume registers it.
        mDataReceiver = new DataReceiver(getActivity().getApplicationContext(), mCategoriesAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDataReceiver, new IntentFilter(DataReceiver.ACTION_CONTACTS_RECEIVED));
        }
    }

    @Override
    public void onPause() {
        if (mDataReceiver != null) {
            // Unregistering here pairs with the registration in onResume, so broadcasts reach the
            // adapter only while the fragment is resumed.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataReceiver);
        }
        super.onPause();
    }

    /**
     * Adapter class for contact categories
     */
    public static class CategoriesAdapter extends RecyclerView.Adapter<CategoriesAdapter.ViewHolder>{

        private List<Contact> mItems;

        public CategoriesAdapter(List<Contact> items) {
            mItems = items;
            // Stable ids are required because the ViewHolder's click handler reads the category id
            // through getItemId.
            setHasStableIds(true);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewInfo = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_category, parent, false);

            return new ViewHolder(viewInfo);
        }

        @Override

        public void onBindViewHolder(ViewHolder holder, int position) {
            // A row shows only the category description, so a recycled holder is fully reset by
            // this one call.
            holder.categoryTitle.setText(mItems.get(position).getDescription());
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            // The returned Contact id is what the ViewHolder reads back through getItemId when a
            // row is clicked.
            return mItems.get(position).getId();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView categoryTitle;

            public ViewHolder(View itemView) {
                super(itemView);
                // The holder listens to its own item view, so each view keeps a single listener
                // however many times it is rebound.
                itemView.setOnClickListener(this);

                categoryTitle = itemView.findViewById(R.id.txt_category_title);

            }

            @Override
            public void onClick(View view) {
                // start the contacts activity for each category using the parent category's ID
                Intent intent = new Intent(view.getContext(), ContactsActivity.class);
                // getItemId returns the bound Contact id only because stable ids are on; the extra
                // is stored as a long under "CONTACT_ID".
                intent.putExtra("CONTACT_ID", getItemId());

                view.getContext().startActivity(intent);
            }
        }

        /**
         * Use to update the adapter
         * @param newItems updated Contacts list
         */
        public void swapItems(List<Contact> newItems) {

            // If the current list is null the new list is ignored; otherwise the reference is
            // replaced and every row is redrawn.
            if (mItems != null) {

                mItems = newItems;
                notifyDataSetChanged();

            }

        }
    }

}
