/*
 * Shows the main screen as a five-page pager, opens the alert countdown from its button and the
 * profile from the menu. When the activity is created it starts the data sync service, but only if
 * the network is available then, and it asks for fine location permission if that is missing.
 * While the screen is resumed and the permission is granted, it follows GPS updates; each fix is
 * written as text to the "location" preferences, overwriting the previous one. onResume and
 * onPause must stay paired, so that updates are only requested while the screen is in front.
 */
package gr.landeto.hunterguide.activities;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.Utility;
import gr.landeto.hunterguide.fragments.AnnouncementsFragment;
import gr.landeto.hunterguide.fragments.CategoriesFragment;
import gr.landeto.hunterguide.fragments.GMapFragment;
import gr.landeto.hunterguide.fragments.MessageFragment;
import gr.landeto.hunterguide.fragments.PreyListFragment;
import gr.landeto.hunterguide.services.SafeHunterDataService;

/**
 * The main screen: a page for each of the preys, the contact categories, the
 * announcements, the map and the message, and the button that raises an
 * alert. It starts the data sync when the network is there, and keeps the last
 * known location in the "location" preferences, where the alert, the message
 * and the map read it.
 */
public class MainActivity extends AppCompatActivity implements LocationListener {
    /**
     * Order must match the cases of getItem; getCount is taken from this length, so adding a title
     * without a matching case would make the extra position show the message page.
     */
    private static final int[] PAGE_TITLES = {R.string.main_page_preys, R.string.main_page_contacts,
            R.string.main_page_announcements, R.string.main_page_map, R.string.main_page_message};

    private LocationManager mLocationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager viewPager = findViewById(R.id.pager);
        // FragmentPagerAdapter calls getItem only for positions whose fragment it has not created
        // yet, and tags each one "android:switcher:<pager id>:<position>".
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new PreyListFragment();
                    case 1:
                        return new CategoriesFragment();
                    case 2:
                        return new AnnouncementsFragment();
                    case 3:
                        return new GMapFragment();
                    // Covers position 4 and any position outside 0 to 3.
                    default:
                        return new MessageFragment();
                }
            }

            @Override
            public int getCount() {
                return PAGE_TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(PAGE_TITLES[position]);
            }
        });

        findViewById(R.id.btn_alert).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CountdownActivity.class));
            }
        });

        // Checked only at creation, so if there is no network now the sync is not started again
        // until the activity is created anew.
        if (Utility.isNetAvailable(this)) {
            startService(new Intent(this, SafeHunterDataService.class));
        }

        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The answer has no callback here; when the permission dialog closes the activity resumes,
        // and onResume checks the permission again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Shows the last GPS fix at once, so the preferences are filled before the first
            // update arrives.
            Location last = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                onLocationChanged(last);
            }
            // Updates come at most every 10000 ms and only after a move of at least 10 metres.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
        }
    }

    @Override
    protected void onPause() {
        // Stops updates while the screen is not in front, undoing the registration made in
        // onResume.
        mLocationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored as strings, for example 38.17 becomes "38.17", so readers must parse them back to
        // numbers.
        SharedPreferences.Editor editor = getSharedPreferences("location", MODE_PRIVATE).edit();
        editor.putString("latitude", Double.toString(location.getLatitude()));
        editor.putString("longitude", Double.toString(location.getLongitude()));
        editor.apply();
    }

    /**
     * Status and provider callbacks are required by LocationListener and are left empty.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the profile item is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_profile) {
            startActivity(new Intent(this, ProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
