/*
 * Shows the prey records stored in the local database as a scrolling list. Each row shows a name,
 * a network-loaded photo and the hunted periods. A DataReceiver is created with the list's
 * adapter. It listens for local broadcasts of ACTION_PREYS_RECEIVED only between onResume and
 * onPause. Tapping a row opens PreyDetailsActivity with that prey's id, which the adapter exposes
 * as a stable item id.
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import gr.landeto.hunterguide.DataReceiver;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.activities.PreyDetailsActivity;
import gr.landeto.hunterguide.models.Prey;

import java.util.List;
import java.util.Locale;

public class PreyListFragment extends Fragment {

    private static final String TAG = PreyListFragment.class.getSimpleName();

    /**
     * Created in onCreateView, so it is null until the view exists; onResume and onPause check for
     * that.
     */
    private DataReceiver mDataReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_preys, container, false);
        RecyclerView lRecyclerView = rootView.findViewById(R.id.recycler_view_info);
        lRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The list is read synchronously from the database each time the view is created.
        List<Prey> lPreys = SHDatabaseHelper.getInstance(getActivity()).getPreys();
        PreysAdapter lPreysAdapter = new PreysAdapter(lPreys);
        lRecyclerView.setAdapter(lPreysAdapter);

        // The receiver is given the adapter so that incoming prey data can be shown in this list.
        mDataReceiver = new DataReceiver(getActivity().getApplicationContext(), lPreysAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDataReceiver != null) {
            // Registered only while the fragment is in the foreground, matched by the unregister
            // call in onPause.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDataReceiver, new IntentFilter(DataReceiver.ACTION_PREYS_RECEIVED));
        }
    }

    @Override
    public void onPause() {
        if (mDataReceiver != null) {
            // Unregistered before super.onPause so no broadcast reaches the list while the
            // fragment is paused.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataReceiver);
        }
        super.onPause();
    }

    public static class PreysAdapter extends RecyclerView.Adapter<PreysAdapter.ViewHolder> {

        private List<Prey> mItems;

        private ImageLoader mImageLoader;

        /**
         * Each row's photo value is appended to this base as it is to form the image address.
         */
        private static final String IMAGE_URL = "http://admin.fieldapp.example/pages/";

        public PreysAdapter(List<Prey> items) {
            mItems = items;
            mImageLoader = SafeHunterApp.getInstance().getImageLoader();
            // Stable ids come from getItemId, the prey's id, so these ids must be unique within
            // the list. ViewHolder.getItemId depends on this; without stable ids it would return
            // RecyclerView.NO_ID.
            setHasStableIds(true);
        }

        /**
         * When the adapter holds a null list, the swap is ignored. Otherwise the new list replaces
         * it and every row is rebound.
         */
        public void swapItems(List<Prey> preys) {
            if (mItems != null) {
                mItems = preys;
                notifyDataSetChanged();
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View viewInfo = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_prey, parent, false);

            return new ViewHolder(viewInfo);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.preyTitle.setText(mItems.get(position).getName());
            // Loads the image asynchronously through the shared Volley ImageLoader.
            holder.preyImage.setImageUrl(IMAGE_URL + mItems.get(position).getPhoto(), mImageLoader);

            String format = "%s, %s";
            String periods = String.format(Locale.getDefault(), format, mItems.get(position).getHuntedPeriod1(), mItems.get(position).getHuntedPeriod2());
            // The two periods are joined with ", " and a trailing ", " is stripped. For example,
            // "A" and "" give "A, ", which becomes "A".
            holder.preyPeriods.setText(periods.replaceAll(", $", ""));
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns the prey's database id, which serves both as the stable id and as the value
            // sent to the details screen.
            return mItems.get(position).getId();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public NetworkImageView preyImage;
            public TextView preyTitle;
            public TextView preyPeriods;

            public ViewHolder(View itemView) {
                super(itemView);
                // The holder handles taps on the whole row itself, so no per-bind listener is
                // needed.
                this.itemView.setOnClickListener(this);

                preyImage = itemView.findViewById(R.id.img_row_prey_image);
                preyTitle = itemView.findViewById(R.id.txt_row_prey_title);
                preyPeriods = itemView.findViewById(R.id.txt_row_prey_periods);
            }

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), PreyDetailsActivity.class);
                // getItemId returns the stable id of the bound row, which is the prey id, sent as
                // a long under "PREY_ITEM_ID".
                intent.putExtra("PREY_ITEM_ID", this.getItemId());
                view.getContext().startActivity(intent);
            }
        }
    }
}
