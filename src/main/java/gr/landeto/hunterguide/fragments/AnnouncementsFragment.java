/*
 * Shows announcements from the local database in a vertical list. Each row has a title, text and
 * date, a badge while the announcement is unread, and an optional link button. onCreateView builds
 * the adapter and hands it to a DataReceiver, which is registered for news broadcasts only between
 * onResume and onPause. Tapping a row opens a dialog with the full announcement, marks it read in
 * memory and in the database, and clears that row's badge.
 */
package gr.landeto.hunterguide.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import gr.landeto.hunterguide.DataReceiver;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.models.Announcement;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AnnouncementsFragment extends Fragment {

	private static final String TAG = AnnouncementsFragment.class.getSimpleName();

	/**
	 * Created in onCreateView, so it is null until the view exists; onResume and onPause check for
	 * null before registering or unregistering it.
	 */
	DataReceiver mDataReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_announcements, container, false);

		RecyclerView recyclerViewAnnouncements = rootView.findViewById(R.id.recycler_view_announcements);
		recyclerViewAnnouncements.setLayoutManager(new LinearLayoutManager(getActivity()));

		// get data from Local Database
		List<Announcement> lAnnouncements = SHDatabaseHelper.getInstance(getActivity()).getAnnouncements();

		NewsRecyclerAdapter newsRecyclerAdapter = new NewsRecyclerAdapter(getContext(), lAnnouncements);
		recyclerViewAnnouncements.setAdapter(newsRecyclerAdapter);

		// The receiver gets the same adapter instance that the list shows, tying this list to that
		// receiver.
		mDataReceiver = new DataReceiver(getActivity().getApplicationContext(), newsRecyclerAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDataReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.registerReceiver(mDataReceiver, new IntentFilter(DataReceiver.ACTION_NEWS_RECEIVED));
		}
	}

	@Override
	public void onPause() {
		if (mDataReceiver != null) {
			// Unregistering before super.onPause mirrors the registration in onResume, so the
			// receiver is attached only while the fragment is in the foreground.
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataReceiver);
		}
		super.onPause();
	}


	/**
	 * The adapter for the Recycler View
	 */
	public static class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.ViewHolder> {

		private Context mContext;
		private List<Announcement> mItems;
		private RecyclerView mRecyclerView;
		private ItemClickListener mItemClickListener;

		public NewsRecyclerAdapter(Context context, List<Announcement> items) {
			mContext = context;
			mItems = items;
			mItemClickListener = new ItemClickListener();
			// Stable ids come from getItemId, which returns the announcement id, so ids must be
			// unique within the list.
			setHasStableIds(true);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View viewAnnounc = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.row_announcement, parent, false);
			// One shared listener serves every row; it works out the row's position from the
			// clicked view at click time rather than capturing it at bind time.
			viewAnnounc.setOnClickListener(mItemClickListener);
			return new ViewHolder(viewAnnounc);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			holder.announcTitle.setText(mItems.get(position).getTitle());

			int newBadge = R.drawable.ic_new_releases;

			// Both branches are needed because rows are recycled: a reused view that showed the
			// badge must have it cleared explicitly.
			if (mItems.get(position).isUnread()) {
				holder.announcTitle.setCompoundDrawablesWithIntrinsicBounds( 0, 0, newBadge, 0 );
			}
			else {
				holder.announcTitle.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
			}

			holder.announcText.setText(mItems.get(position).getText());
			// Hours and minutes are zero padded but seconds are not, so a time of 14:07:09 prints
			// as "14:07:9".
			SimpleDateFormat sdf = new SimpleDateFormat("d/M/yyyy HH:mm:s", Locale.getDefault());
			String date = sdf.format(mItems.get(position).getDate());
			holder.announcDate.setText(date);

			// An empty url hides the link button; otherwise the stored value is appended to the
			// pages base address, and tapping the button opens it.
			if (!mItems.get(position).getUrl().isEmpty()) {

				final String url = "http://admin.app-backend.example/pages/" + mItems.get(position).getUrl();

				holder.announcLink.setVisibility(View.VISIBLE);
				holder.announcLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startWebActivity(mContext, url);
					}
				});
			}
			else {
				// GONE must be set here as well, since a recycled holder may still show the button
				// and click handler from an earlier row.
				holder.announcLink.setVisibility(View.GONE);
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
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			// Kept so the click listener can turn a clicked view back into an adapter position; it
			// is cleared on detach, after which row clicks do nothing.
			mRecyclerView = recyclerView;
		}

		@Override
		public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
			super.onDetachedFromRecyclerView(recyclerView);
			mRecyclerView = null;
		}

		public static class ViewHolder extends RecyclerView.ViewHolder {
			public TextView announcTitle;
			public TextView announcText;
			public TextView announcDate;
			public ImageButton announcLink;

			public ViewHolder(View itemView) {
				super(itemView);
				announcTitle = itemView.findViewById(R.id.txt_announcement_title);
				announcText = itemView.findViewById(R.id.txt_announcement_text);
				announcDate = itemView.findViewById(R.id.txt_announcement_date);
				announcLink = itemView.findViewById(R.id.img_announcement_link);
			}
		}

		/**
		 * Defines what happens when user clicks in each row
		 */
		private class ItemClickListener implements View.OnClickListener {

			public ItemClickListener() {
			}

			@Override
			public void onClick(View v) {
				if (mRecyclerView != null) {
					// The position is read when the click happens, so it reflects any swaps made
					// after the row was bound.
					int position = mRecyclerView.getChildAdapterPosition(v);
					Announcement announc = mItems.get(position);

					AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
					SpannableString sb = new SpannableString(announc.getTitle());
					sb.setSpan(new StyleSpan(Typeface.BOLD), 0, announc.getTitle().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.setTitle(sb);
					builder.setMessage(announc.getText());
					builder.setPositiveButton(android.R.string.ok, null);
					builder.show();

					// Both the in-memory flag and the database row are updated, so neither a later
					// bind nor a reload shows the badge again.
					mItems.get(position).setUnread(false);

					// set read flag in Local database
					SHDatabaseHelper dbHelper = SHDatabaseHelper.getInstance(v.getContext());
					dbHelper.updateAnnouncement(announc.getId());

					// cancel NEW image
					TextView txtAnnounc = v.findViewById(R.id.txt_announcement_title);
					// The badge is removed directly on the clicked row instead of notifying the
					// adapter, so the list is not rebound.
					txtAnnounc.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
				}
			}
		}

		/**
		 * Use this method to update the adapter content
		 * @param newItems updated list
		 */
		public void swapItems(List<Announcement> newItems) {
			if (mItems != null) {
				// When the current list is null the new list is ignored; otherwise the reference
				// is replaced and the whole list is redrawn.
				mItems = newItems;
				notifyDataSetChanged();
			}
		}

		/**
		 * Start the proper Activity to open the url using Google Docs Viewer
		 * @param url Link with info to open in a website
		 */
		private void startWebActivity(Context context, String url) {

			try {

				// String.format puts the link unchanged in place of %s, wrapping it in an embedded
				// document viewer address; if no app can handle the view intent, the exception is
				// swallowed and the tap does nothing.
				final String googleDocs = "http://docs.google.com/gview?embedded=true&url=%s";

				// call the intent to open the url link
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(googleDocs, url)));

				// start Activity for URL
				context.startActivity(intent);

			} catch (ActivityNotFoundException ignore) {
			}
		}
	}
}
