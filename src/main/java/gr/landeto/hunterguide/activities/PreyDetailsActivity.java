/*
 * Shows the details of one prey record. onCreate binds the views and starts a background task with
 * the id from the launching intent. The task reads the Prey through the database helper off the
 * main thread. Its onPostExecute then fills the title, description, two hunting-period labels and
 * the image on the main thread. The views must be bound before the task starts, because
 * onPostExecute writes to them.
 */
package gr.landeto.hunterguide.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.models.Prey;

public class PreyDetailsActivity extends AppCompatActivity {

    /**
     * Base prefix for prey images; the record's photo value is appended directly, so it must
     * already be a relative path under this prefix.
     */
    private static final String IMAGE_URL = "https://admin.service.example/pages/";

    private TextView txtTitle;
    private TextView txtHuntingPeriod1;
    private TextView txtHuntingPeriod2;
    private TextView txtDescription;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prey_details);


        txtTitle = findViewById(R.id.txt_prey_title);
        imageView = findViewById(R.id.img_prey_image);
        txtDescription = findViewById(R.id.txt_prey_description);
        txtHuntingPeriod1 = findViewById(R.id.txt_first_hunting_period);
        txtHuntingPeriod2 = findViewById(R.id.txt_second_hunting_period);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);

        GetDetailsAsyncTask detailsAsyncTask = new GetDetailsAsyncTask();
        // If the intent carries no "PREY_ITEM_ID" extra, id 0 is looked up.
        detailsAsyncTask.execute(getIntent().getLongExtra("PREY_ITEM_ID", 0));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action-bar Up arrow (enabled in onCreate) closes this screen rather than
            // navigating up a hierarchy; the call still falls through to super for the return
            // value.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    class GetDetailsAsyncTask extends AsyncTask<Long, Void, Prey> {

        @Override
        protected Prey doInBackground(Long... id) {
            // Runs on a worker thread, so the database read never blocks the UI; only the first id
            // passed to execute is used.
            return SHDatabaseHelper.getInstance(getApplicationContext()).getPrey(id[0]);
        }

        @Override
        protected void onPostExecute(Prey prey) {
            super.onPostExecute(prey);
            ImageLoader imageLoader = SafeHunterApp.getInstance().getImageLoader();
            // The logo drawable serves as both the placeholder while the image loads and the image
            // shown if loading fails.
            imageLoader.get(IMAGE_URL + prey.getPhoto(), ImageLoader.getImageListener(imageView,
                    R.drawable.logo, R.drawable.logo));
            txtDescription.setText(prey.getDescription());
            txtTitle.setText(prey.getName());
            // Each hunting-period value is inserted into a string resource that acts as a label
            // format.
            txtHuntingPeriod1.setText(getResources().getString(R.string.prey_first_hunting_period_label, prey.getHuntedPeriod1()));
            txtHuntingPeriod2.setText(getResources().getString(R.string.prey_second_hunting_period_label, prey.getHuntedPeriod2()));
        }
    }

}
