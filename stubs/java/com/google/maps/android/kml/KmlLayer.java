/*
 * Stand-in for the KML layer of the Google Maps utilities (com.google.maps.android.kml), which
 * no registry serves here: it reads the Placemarks of a KML file with an XmlPullParser (malformed
 * input throws) and puts the points of each on the GoogleMap stand-in, or takes them off.
 */
package com.google.maps.android.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlLayer {

    private final GoogleMap mMap;
    private final List<List<LatLng>> mPlacemarks = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream stream, Context context) throws XmlPullParserException, IOException {
        mMap = map;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        List<LatLng> placemark = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("Placemark")) {
                placemark = new ArrayList<>();
                mPlacemarks.add(placemark);
            } else if (event == XmlPullParser.START_TAG && parser.getName().equals("coordinates") && placemark != null) {
                for (String point : parser.nextText().trim().split("\\s+")) {
                    String[] values = point.split(",");
                    try {
                        placemark.add(new LatLng(Double.parseDouble(values[1]), Double.parseDouble(values[0])));
                    } catch (RuntimeException e) {
                        throw new XmlPullParserException("bad coordinates: " + point);
                    }
                }
            }
        }
        stream.close();
        if (parser.getDepth() != 0) {
            throw new XmlPullParserException("unexpected end of document");
        }
    }

    public void addLayerToMap() {
        mMap.getShapes().addAll(mPlacemarks);
    }

    public void removeLayerFromMap() {
        mMap.getShapes().removeAll(mPlacemarks);
    }
}
