/*
 * Shows a tree of contacts read from SHDatabaseHelper as one RecyclerView list: the first row is
 * the parent contact and the remaining rows are its children. onCreate builds the initial list
 * from the "CONTACT_ID" extra and keeps it in mInitialItems. Tapping a plain row makes
 * ViewHolderNormal load that contact's children, put the tapped contact in front and pass the new
 * list to ContactsAdapter.swapItems. The adapter's isInitial flag records whether the initial list
 * is showing, so the Up button restores mInitialItems first and finishes the activity only on a
 * second press. Detail rows turn their phone, website and email text into dial, browser and mail
 * intents.
 */
package gr.landeto.hunterguide.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.models.Contact;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * This activity shows a list of contacts using the RecyclerView widget.
 * Contacts are either groups of contacts or contacts describing a service or
 * site. For every contact, their details are shown as a row inside the list,
 * after clicking the structure is changed to show the contacts of the group
 * selected. If the contact is a normal contact the details of the contact are
 * shown inside a row as a header.
 */
public class ContactsActivity extends AppCompatActivity {
    /**
     * Log tag, also used by the nested ViewHolderDetails when an intent finds no handler.
     */
    private static final String TAG = ContactsActivity.class.getSimpleName();
    private ContactsAdapter mContactsAdapter;
    /**
     * List shown at start, kept so the Up button can return to it; index 0 holds the parent
     * contact.
     */
    private List<Contact> mInitialItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        RecyclerView recyclerViewContacts = findViewById(R.id.recycler_view_contacts);
        recyclerViewContacts.setLayoutManager(new LinearLayoutManager(this));

        // A missing extra yields 0, which is passed unchanged to both database lookups below.
        Long initialId = getIntent().getLongExtra("CONTACT_ID", 0);
        Contact parent = SHDatabaseHelper.getInstance(this).getContact(initialId);
        mInitialItems = SHDatabaseHelper.getInstance(this).getContacts(initialId);
        // The parent goes to position 0 so that getItemViewType draws it as the details header;
        // the list returned by getContacts must be mutable for this add to work.
        mInitialItems.add(0, parent);

        // The application context is used by the adapter only to format strings while binding.
        mContactsAdapter = new ContactsAdapter(getApplicationContext(), mInitialItems);
        recyclerViewContacts.setAdapter(mContactsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up acts as a single step back: from any drilled-down list it jumps straight to
                // the initial list, not to the previous level, and from the initial list it closes
                // the activity. isInitial is set back to true here because swapItems always sets
                // it to false.
                if (!mContactsAdapter.isInitial) {
                    mContactsAdapter.swapItems(mInitialItems);
                    mContactsAdapter.isInitial = true;
                } else {
                    finish();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter class that is operating during the lifetime of the containing
     * activity.
     */
    public static class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * TYPE_DETAILS rows inflate row_contact_details and show every non-empty field;
         * TYPE_NORMAL rows show only the description and open the contact's children when tapped.
         */
        private static final int TYPE_DETAILS = 0;
        private static final int TYPE_NORMAL = 1;
        /**
         * True until swapItems runs, and set true again by the activity after it restores the
         * initial list.
         */
        public Boolean isInitial;
        private List<Contact> mItems;
        private Context mContext;

        public ContactsAdapter(Context context, List<Contact> items) {
            mItems = items;
            mContext = context;
            isInitial = true;
            // With stable ids, getItemId returns the contact id, so RecyclerView can match rows
            // across notifyDataSetChanged; this relies on each contact id being unique within the
            // list shown.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View viewContact;
            // Any view type other than the two constants falls back to the plain row layout.
            switch (viewType) {
                case TYPE_DETAILS:
                    viewContact = inflater.inflate(R.layout.row_contact_details, parent, false);
                    vh = new ViewHolderDetails(viewContact);
                    break;
                case TYPE_NORMAL:
                    viewContact = inflater.inflate(R.layout.row_contact, parent, false);
                    vh = new ViewHolderNormal(this, viewContact);
                    break;
                default:
                    viewContact = inflater.inflate(R.layout.row_contact, parent, false);
                    vh = new ViewHolderNormal(this, viewContact);
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding branches on the holder's type, which getItemViewType chose from the position
            // and the contact level.
            switch (holder.getItemViewType()) {
                case TYPE_DETAILS:
                    ViewHolderDetails vhd = (ViewHolderDetails) holder;
                    // Level-2 contacts have their description inserted into the
                    // contact_keeper_title format string; other detail rows show the description
                    // bare.
                    if (mItems.get(position).getLevel() == 2) {
                        vhd.txtContactTitle.setText(mContext.getString(R.string.contact_keeper_title, mItems.get(position).getDescription()));
                    } else {
                        vhd.txtContactTitle.setText(mItems.get(position).getDescription());
                    }

                    // Each optional field is shown only when non-empty and is otherwise hidden
                    // with GONE. Its text is also reset, so a recycled holder keeps no value from
                    // an earlier contact. The getters must not return null, or isEmpty throws.
                    if (!mItems.get(position).getPhone().isEmpty()) {
                        vhd.txtContactPhone.setVisibility(View.VISIBLE);
                        vhd.txtContactPhone.setText(mItems.get(position).getPhone());
                    } else {
                        vhd.txtContactPhone.setVisibility(View.GONE);
                        vhd.txtContactPhone.setText("");
                    }

                    if (!mItems.get(position).getWebsite().isEmpty()) {
                        vhd.txtContactWebsite.setVisibility(View.VISIBLE);
                        vhd.txtContactWebsite.setText(mItems.get(position).getWebsite());
                    } else {
                        vhd.txtContactWebsite.setVisibility(View.GONE);
                        vhd.txtContactWebsite.setText("");
                    }

                    if (!mItems.get(position).getEmail().isEmpty()) {
                        vhd.txtContactEmail.setVisibility(View.VISIBLE);
                        vhd.txtContactEmail.setText(mItems.get(position).getEmail());
                    } else {
                        vhd.txtContactEmail.setVisibility(View.GONE);
                        vhd.txtContactEmail.setText("");
                    }

                    if (!mItems.get(position).getAddress().isEmpty()) {
                        vhd.txtAddress.setVisibility(View.VISIBLE);
                        vhd.txtAddress.setText(mItems.get(position).getAddress());
                    } else {
                        vhd.txtAddress.setVisibility(View.GONE);
                        vhd.txtAddress.setText("");
                    }
                    break;

                case TYPE_NORMAL:
                    ViewHolderNormal vhn = (ViewHolderNormal) holder;
                    vhn.txtContactInRowTitle.setText(mItems.get(position).getDescription());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            return mItems.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the header; any other contact at level 2 is also drawn with
            // full details and so cannot be tapped to drill down. Example: [parent, A level 1, B
            // level 2] gives DETAILS, NORMAL, DETAILS.
            if (position == 0 || mItems.get(position).getLevel() == 2) return TYPE_DETAILS;
            return TYPE_NORMAL;
        }

        /**
         * Replaces the list reference rather than copying it, redraws every row and marks the
         * adapter as no longer showing the initial list. When the current list is null, nothing
         * changes.
         */
        public void swapItems(List<Contact> contacts) {
            if (mItems != null) {
                mItems = contacts;
                notifyDataSetChanged();
                isInitial = false;
            }
        }

        /**
         * Each row of this type represents part of the details of a contact.
         */
        public static class ViewHolderDetails extends RecyclerView.ViewHolder {
            public LinearLayout layoutContainer;
            public TextView txtContactTitle;
            public TextView txtContactPhone;
            public TextView txtContactWebsite;
            public TextView txtContactEmail;
            public TextView txtAddress;

            public ViewHolderDetails(View itemView) {
                super(itemView);
                layoutContainer = itemView.findViewById(R.id.layout_container);

                txtContactTitle = itemView.findViewById(R.id.txt_contact_title);

                txtContactPhone = itemView.findViewById(R.id.txt_contact_phone);
                // The click listeners read the TextView text at click time, so they act on
                // whatever the last bind wrote into the row.
                txtContactPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startCallActivity(view, txtContactPhone.getText().toString());
                    }
                });

                txtContactWebsite = itemView.findViewById(R.id.txt_contact_website);
                txtContactWebsite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startWebActivity(view, txtContactWebsite.getText().toString());
                    }
                });

                txtContactEmail = itemView.findViewById(R.id.txt_contact_email);
                txtContactEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startEmailActivity(view, txtContactEmail.getText().toString());
                    }
                });

                txtAddress = itemView.findViewById(R.id.txt_contact_address);
            }

            /**
             * Launches email application using an e-mail address.
             */
            private void startEmailActivity(View view, String email) {
                try {
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle mailto
                    // links; if no such app exists, the failure is logged and nothing opens.
                    String mailTo = "mailto:" + email;
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailTo));
                    view.getContext().startActivity(emailIntent);
                } catch (ActivityNotFoundException anfe) {
                    Log.e(TAG, "" + anfe);
                }
            }

            /**
             * Loads an external web page using the default web browser.
             */
            private void startWebActivity(View view, String url) {
                String regex = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
                String linkUrl;
                if (url.matches(regex)) {
                    linkUrl = url;
                } else {
                    linkUrl = "http://" + url;
                }
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                    view.getContext().startActivity(webIntent);
                } catch (ActivityNotFoundException anfe) {
                    Log.e(TAG, "" + anfe);
                }
            }

            /**
             * Launches the phone app.
             */
            private void startCallActivity(View view, String phoneNumber) {
                try {
                    String telephone = "tel:" + phoneNumber;
                    // ACTION_DIAL opens the dialer with the number filled in but places no call; a
                    // missing dialer is silently ignored.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(telephone));
                    view.getContext().startActivity(callIntent);
                } catch (ActivityNotFoundException anfe) {
                }
            }
        }

        /**
         * Each row of this type represents a simple row containing only the
         * description of the contact.
         */
        public static class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView txtContactInRowTitle;
            /**
             * Held weakly so that the row holder does not keep the adapter alive; onClick
             * dereferences it on each tap.
             */
            private WeakReference<ContactsAdapter> refAdapter;

            public ViewHolderNormal(ContactsAdapter adapter, View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);

                txtContactInRowTitle = itemView.findViewById(R.id.txt_contact_inrow_title);
                refAdapter = new WeakReference<>(adapter);
            }

            @Override
            public void onClick(View view) {
                // The tapped contact is found by adapter position and becomes the header of the
                // new list. Its children are looked up through getItemId, which with stable ids is
                // the adapter's contact id for this row.
                Contact parent = refAdapter.get().mItems.get(getAdapterPosition());
                List<Contact> newItems = SHDatabaseHelper.getInstance(view.getContext()).getContacts(getItemId());
                newItems.add(0, parent);
                // swapItems marks the adapter as drilled down, so the next Up press returns to the
                // initial list.
                refAdapter.get().swapItems(newItems);
            }
        }
    }
}
