/*
 * Shows a map view centred on a saved location and lets the user pick a KML region from a spinner
 * filled from the local database, drawing it as a layer over the map. Entry 0 means no region and
 * clears the layer. Other entries render a stored file, or first offer a download when the file is
 * missing or older than the server timestamp. Downloads run in DownloadKmlAndRender: it writes the
 * file into the app's files directory, restyles its polygons, records the new timestamp and then
 * calls renderKml. The fragment forwards its lifecycle calls to the MapView, and a DataReceiver on
 * the spinner adapter is registered only while the fragment is resumed.
 */
package gr.landeto.hunterguide.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.kml.KmlLayer;

import gr.landeto.hunterguide.DataReceiver;
import gr.landeto.hunterguide.R;
import gr.landeto.hunterguide.SHDatabaseHelper;
import gr.landeto.hunterguide.SafeHunterApp;
import gr.landeto.hunterguide.models.Kml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParserException;

/**
 * {@link GMapFragment} Google Map Fragment.
 */

public class GMapFragment extends Fragment implements OnMapReadyCallback, AdapterView.OnItemSelectedListener {

    private static final String TAG = GMapFragment.class.getSimpleName();

    /**
     * Camera zoom level used in onMapReady when centring on the saved location.
     */
    private static final int MAP_ZOOM = 10;

    View rootView;

    private MapView     mMapView;
    private GoogleMap   mGoogleMap;
    private ArrayAdapter<Kml> mKmlArrayAdapter;
    /**
     * At most one layer is shown at a time; renderKml and the None selection remove the current
     * one before replacing or clearing it.
     */
    public  KmlLayer    kmlLayer;
    private DataReceiver mDataReceiver;
    /**
     * Created by DownloadKmlAndRender.onPreExecute and dismissed in its onPostExecute, so the task
     * and the fragment share this field.
     */
    private ProgressDialog mProgressDialog;

    /**
     * The previous spinner position, kept so that declining a download can restore it; 0 is the
     * None entry.
     */
    private int mLastPosition = 0;      // default 0 (None)

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);

        Spinner spinnerRegions = rootView.findViewById(R.id.spinner_regions);

        // Gets the MapView from the XML layout and creates it
        mMapView = rootView.findViewById(R.id.mapView);
        // MapView needs the host's lifecycle calls forwarded, starting with onCreate and the saved
        // state; getMapAsync then delivers onMapReady later.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);

        List<Kml> listKmls = SHDatabaseHelper.getInstance(getContext()).getKmls();

        mKmlArrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item,
                android.R.id.text1, listKmls);
        spinnerRegions.setAdapter(mKmlArrayAdapter);
        spinnerRegions.setOnItemSelectedListener(this);

        // The receiver holds the spinner's adapter and stays inert until onResume registers it for
        // KML broadcasts.
        mDataReceiver = new DataReceiver(getContext(), mKmlArrayAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();

        if (mDataReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDataReceiver, new IntentFilter(DataReceiver.ACTION_KML_RECEIVED));
        }
    }

    @Override
    public void onPause() {
        if (mDataReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDataReceiver);
        }

        // Order on pause: stop broadcasts, pause the map view, then the fragment itself.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mMapView != null) {
            // Guarded because state can be saved when no view, and so no MapView, has been
            // created.
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i(TAG, " onMapReady");
        mGoogleMap = googleMap;

        SharedPreferences sharedPrefs = getActivity().getSharedPreferences("location",
                Context.MODE_PRIVATE);

        // Coordinates are stored as strings; a missing key yields "0", so with nothing saved the
        // camera moves to latitude 0, longitude 0.
        Double latitude = Double.parseDouble(sharedPrefs.getString("latitude", "0"));
        Double longitude = Double.parseDouble(sharedPrefs.getString("longitude", "0"));

        LatLng targetLatLng = new LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(targetLatLng).zoom
                (MAP_ZOOM).bearing(0).tilt(0).build();
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        try {
            // setMyLocationEnabled throws SecurityException without location permission; the zoom
            // controls are enabled inside the same try, so in that case they stay off too.
            mGoogleMap.setMyLocationEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(true);
        } catch (SecurityException se) {
            Log.e(TAG, "" + se);
        }
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, int position, long id) {
        // The old position is captured before it is overwritten, so the dialog callbacks, which
        // run later, can still restore it.
        final int lastPosition = mLastPosition;
        mLastPosition = position;

        if (position > 0) {     // not None

            final Kml item = mKmlArrayAdapter.getItem(position);
            final String fileName = item.getFileName();
            final File file = new File(getContext().getFilesDir(), fileName);

            // This case covers a named file not yet on disk: confirming downloads it, while
            // declining moves the spinner back to the previous entry, which fires onItemSelected
            // again for that entry.
            if (!fileName.equals("") && !file.exists()) {
                AlertDialog.Builder builder4Download = new AlertDialog.Builder(getContext());
                builder4Download.setTitle(getString(R.string.map_dialog_title));
                builder4Download.setMessage(getString(R.string.map_dialog_no_file_exists));
                builder4Download.setPositiveButton(getString(R.string.map_dialog_positive_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new DownloadKmlAndRender(GMapFragment.this).execute(item);
                    }
                });
                builder4Download.setNegativeButton(getString(R.string.map_dialog_negative_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        adapterView.setSelection(lastPosition);
                    }
                });
                builder4Download.create().show();

            } else if (file.exists() && item.getLocalTimestamp().before(item.getTimestamp())) {

                // create dialog to ask to render or download newer file
                AlertDialog.Builder builder4DownloadOrRender = new AlertDialog.Builder(getContext());
                // This case covers a file that is on disk but has a local timestamp earlier than
                // the server's: confirming downloads the newer copy, declining renders the
                // existing one.
                builder4DownloadOrRender.setTitle(getString(R.string.map_dialog_title));
                builder4DownloadOrRender.setMessage(getString(R.string.map_dialog_newwer_file));
                builder4DownloadOrRender.setPositiveButton(getString(R.string.map_dialog_positive_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new DownloadKmlAndRender(GMapFragment.this).execute(item);
                    }
                });
                builder4DownloadOrRender.setNegativeButton(getString(R.string.map_dialog_negative_text), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        renderKml(file);
                    }
                });
                builder4DownloadOrRender.create().show();

            } else {
                // Otherwise the existing file is drawn without asking.
                renderKml(file);
            }

        } else {        // remove the kml layer from the map

            // This runs only when a layer exists; clear() also removes any other markers or shapes
            // drawn on the map.
            if (kmlLayer != null) {
                kmlLayer.removeLayerFromMap();
                kmlLayer = null;
                mGoogleMap.clear();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed, then requires
     * the file to lie under dir plus a separator. The trailing separator stops a sibling such as
     * "files2" from passing for "files", and a name of "../x" resolves outside and fails. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Render the Kml file to the Map
     * @param file kml file to be shown on the map
     */
    public void renderKml(final File file) {
        // The dialog is shown at once. The parse runs 2000 ms later on the same thread through a
        // Handler bound to that thread's looper, and finally always dismisses the dialog.
        final ProgressDialog progressRender = new ProgressDialog(getContext());
        progressRender.setMessage(getString(R.string.map_render_progress_message));
        progressRender.show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // remove previous layer if any
                    if (kmlLayer != null) {
                        kmlLayer.removeLayerFromMap();
                        kmlLayer = null;
                        mGoogleMap.clear();
                    }
                    // KmlLayer reads and parses the stream in its constructor; on a read or parse
                    // error the exception is logged, kmlLayer stays null and nothing is added.
                    kmlLayer = new KmlLayer(mGoogleMap, new FileInputStream(file), getContext());
                    kmlLayer.addLayerToMap();

                } catch (IOException | XmlPullParserException e) {
                    Log.e(TAG, "" + e);
                } finally {
                    progressRender.dismiss();
                }
            }
        }, 2000);
    }

    /**
     * Background thread to download the related KML file and render it
     */
    public static class DownloadKmlAndRender extends AsyncTask<Kml, Void, File> {

        /**
         * Held weakly so a pending download does not keep a destroyed fragment alive;
         * onPostExecute checks it before touching the fragment.
         */
        private WeakReference<GMapFragment> mRefFragment;

        public DownloadKmlAndRender(GMapFragment fragment) {
            mRefFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the download starts; the dialog is stored on the
            // fragment so onPostExecute can dismiss it.
            mRefFragment.get().mProgressDialog = new ProgressDialog(mRefFragment.get().getContext());
            mRefFragment.get().mProgressDialog.setMessage(mRefFragment.get().getContext().getResources()
                    .getString(R.string.map_download_progress_message));
            mRefFragment.get().mProgressDialog.show();
        }

        @Override
        protected File doInBackground(Kml... params) {
            String baseUrl = "https://admin.app-backend.example/pages/uploads/kml/";
            URL url;

            // The files directory and, later, the database come from the application instance, so
            // the background work needs no fragment.
            File filesDir = SafeHunterApp.getInstance().getFilesDir();
            File file = new File(filesDir, params[0].getFileName());

            // The file name comes from database data and is joined onto the files directory; a
            // name that resolves outside it is rejected and null is returned, so nothing is
            // rendered.
            if (!isInsideDir(filesDir, file)) {
                Log.e(TAG, "Invalid kml file name: " + params[0].getFileName());
                return null;
            }

            try {
                // The address is the uploads base plus the file name, passed through the app's
                // rewriteUrl before it is opened.
                url = new URL(SafeHunterApp.getInstance().rewriteUrl(baseUrl + params[0].getFileName()));
                try (BufferedInputStream buffInput = new BufferedInputStream(url.openStream());
                     OutputStream outputStream = new FileOutputStream(file)) {

                    // Copies in 16 KB chunks until read returns -1; a read may fill less than the
                    // buffer, so only count bytes are written each time.
                    byte data[] = new byte[16 * 1024];  // 16 kB buffer
                    int count;
                    while ((count = buffInput.read(data, 0, data.length)) != -1) {
                        outputStream.write(data, 0, count);
                    }
                }

            } catch (IOException e) {
                // On a network or write error null is returned before the database timestamp is
                // touched.
                Log.e(TAG, "" + e);
                return null;
            }

            // attempt to set the opacity of each polygon inside the kml file
            colorifyKml(file);

            // update the local timestamp inside local DB

            SHDatabaseHelper.getInstance(SafeHunterApp.getInstance()).updateKmlTimestamp(params[0].getId());
            // The in-memory item also gets the server timestamp, so selecting it again does not
            // offer the newer-file dialog.
            params[0].setLocalTimestamp(params[0].getTimestamp());

            return file;
        }

        @Override
        protected void onPostExecute(File file) {
            // If the fragment was collected or is no longer added, the result is dropped, and the
            // dialog is not dismissed here.
            if (mRefFragment.get() == null || !mRefFragment.get().isAdded()) {
                return;
            }
            mRefFragment.get().mProgressDialog.dismiss();
            // Refreshes the spinner because the selected item was changed in place.
            mRefFragment.get().mKmlArrayAdapter.notifyDataSetChanged();
            if (file != null) {
                // Renders only on success; a null file means the name check or the download
                // failed.
                mRefFragment.get().renderKml(file);
            }
        }

        /**
         * Style the color of the polygons inside the whole file
         *
         * @param kmlfile the KML file that has been just downloaded
         */
        protected void colorifyKml(File kmlfile) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // do not resolve external entities of the downloaded file
                try {
                    // Turning off external general and parameter entities stops the parser from
                    // pulling in content that the downloaded file references; a factory that
                    // rejects these features throws, and it is then used with its defaults.
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignore) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(kmlfile);
                Element kml = doc.getDocumentElement();

                // Takes the first Document element; in a file without one, appendChild throws, and
                // the catch below logs it and leaves the file as downloaded.
                Node document = kml.getElementsByTagName("Document").item(0);
                Element style = doc.createElement("Style");
                style.setAttribute("id", "transRedPoly");
                Element lineStyle = doc.createElement("LineStyle");
                Element width = doc.createElement("width");
                width.setTextContent("1.5");
                Element polyStyle = doc.createElement("PolyStyle");
                Element color = doc.createElement("color");
                // KML colours are aabbggrr hex, so this is pure red with alpha 0x7d (125 of 255,
                // about half opaque); outlines are 1.5 wide.
                color.setTextContent("7d0000ff");
                lineStyle.appendChild(width);
                polyStyle.appendChild(color);
                style.appendChild(lineStyle);
                style.appendChild(polyStyle);

                // The style is appended to the Document so placemarks can refer to it by the id
                // #transRedPoly.
                document.appendChild(style);

                NodeList stylelist = kml.getElementsByTagName("styleUrl");
                // If the file already has styleUrl elements, every one is pointed at the new
                // style; otherwise each Placemark gets one appended, so 3 placemarks without
                // styles gain 3 new styleUrl elements.
                if (stylelist.getLength() > 0) {
                    for (int i = 0; i < stylelist.getLength(); i++) {
                        Node styleUrl = stylelist.item(i);
                        styleUrl.setTextContent("#transRedPoly");
                    }
                } else {
                    Node placemark;
                    NodeList placemarks = kml.getElementsByTagName("Placemark");
                    for (int i = 0; i < placemarks.getLength(); i++) {
                        Element styleUrl = doc.createElement("styleUrl");
                        styleUrl.setTextContent("#transRedPoly");
                        placemark = placemarks.item(i);
                        placemark.appendChild(styleUrl);
                    }

                }

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(doc);

                // The result overwrites the downloaded file in place, so renderKml later reads the
                // restyled version.
                StreamResult result = new StreamResult(kmlfile);
                transformer.transform(source, result);

            } catch (Exception e) {
                // Any failure here is only logged; doInBackground still records the timestamp and
                // returns the file.
                Log.e(TAG, "colorifyKml: " + e);
            }
        }
    }
}
