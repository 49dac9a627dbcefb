/*
 * Implements a survey question where the user picks one point on a Google map, either by tapping
 * the map or by choosing a Places autocomplete suggestion, and returns that point as a
 * longitude/latitude answer. getView inflates the layout, wires up the search and remove controls,
 * and adds a new map fragment. When the map is ready, a saved answer is restored by replaying it
 * through onMapClick; without a saved answer, the camera is centered on the device's last known
 * location. The single marker selectedLocation is the shared state: onMapClick creates or moves
 * it, the remove button clears it, and validate and getResponse read it. cleanUp detaches the map
 * fragment that getView added.
 */
package com.renraria.android3.survey.screens.questionviews;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.renraria.android3.R;
import com.renraria.android3.adapters.PlacesAutoCompleteAdapter;
import com.renraria.android3.service.objects.upstream.Submission.GeoInfo;
import com.renraria.android3.service.objects.upstream.Submission.QuestionAnswer;

public class GeoLocationQuestion extends BaseInputQuestion implements GoogleMap.OnMapClickListener {

    private final static String TAG = "GeoLocationQuestion";
    /**
     * Zoom used for every camera move: to the device location, to a restored answer and to a
     * chosen place.
     */
    private final float zoomLevel = 14; // the default zoom

    private TextView feedbackView;
    private AutoCompleteTextView searchText;
    private ImageButton removeBtn;
    private GoogleMap map;
    /**
     * Set when the answer already holds a geoResponse; it skips the device-location centering and
     * makes the map callback restore the saved point.
     */
    private boolean locationFromCached = false;
    private PlacesAutoCompleteAdapter placesAutoCompleteAdapter;
    private GeoDataClient mGeoDataClient;
    /**
     * Replaced on each getView call, so cleanUp removes only the most recently added fragment.
     */
    private SupportMapFragment smf; //fragment manager controls


    /**
     * Null means no location is chosen; validate and getResponse both treat null as an empty
     * answer.
     */
    private Marker selectedLocation; //the marker to signify the current location.

    private final FragmentManager fragmentManager;

    public GeoLocationQuestion(Context context, FragmentManager fragmentManager) {
        super(context);
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView() {

        View view = View.inflate(mContext, R.layout.question_geolocation, null);
        setupUI(view);
        // Construct a FusedLocationProviderClient.
        FusedLocationProviderClient mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(mContext);

        if (thisAnswer.geoResponse != null) {
            locationFromCached = true;
        }

        // Without a cached answer, center the map on the last known device location
        if (!locationFromCached) {
            if (ContextCompat.checkSelfPermission(mContext,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Task<Location> locationResult = mFusedLocationProviderClient.getLastLocation();
                // The result arrives asynchronously, so the camera moves only if the map is
                // already ready and no marker exists; a device location therefore never overrides
                // a point the user has picked.
                locationResult.addOnSuccessListener(location -> {
                    if (location != null) {
                        LatLng latLng = null;
                        if (map != null && selectedLocation == null) {
                            latLng = new LatLng(location.getLatitude(), location.getLongitude());
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                        }
                    }
                });
            }
        }

        mGeoDataClient = Places.getGeoDataClient(mContext);
        placesAutoCompleteAdapter = new PlacesAutoCompleteAdapter(mContext, mGeoDataClient, null, null);
        searchText.setAdapter(placesAutoCompleteAdapter);
        // Suggestions are requested only after three characters are typed.
        searchText.setThreshold(3);
        searchText.setOnItemClickListener(mAutocompleteClickListener);


        // Clears the marker and the search text, and the feedback line falls back to the
        // no-location message.
        removeBtn.setOnClickListener(v -> {
            if (selectedLocation != null) {
                selectedLocation.remove();
                selectedLocation = null;
                updateLocationStatus();
            }
            searchText.setText("");
        });

        // Resetting these first makes the map == null guard in initializeMap pass, so the new
        // layout gets a fresh fragment; the feedback shows no location until the map callback
        // restores any saved point.
        selectedLocation = null;
        map = null;
        initializeMap();
        updateLocationStatus();
        return view;


    }

    private void initializeMap() {

        // getView clears the map before each call, so every newly inflated layout gets its own map
        // fragment.
        if (map == null) {
            smf = SupportMapFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_replace, smf);
            transaction.commit();

            // Runs once the map is ready; only then can markers be added, which is why the restore
            // happens here.
            smf.getMapAsync(googleMap -> {
                map = googleMap;

                map.setOnMapClickListener(GeoLocationQuestion.this);

                if (locationFromCached) {
                    // Coordinates are stored longitude first, so a saved {13.4, 52.5} becomes
                    // LatLng(52.5, 13.4); onMapClick then creates the marker and the feedback text
                    // exactly as a tap would.
                    LatLng latLng = new LatLng(thisAnswer.geoResponse.coordinates[1], thisAnswer.geoResponse.coordinates[0]);
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoomLevel));
                    onMapClick(latLng);
                }
            });
        }

    }

    @Override
    public boolean validate() {
        // A required question fails without a marker, an optional one passes with emptyResponse
        // set to true, and any marker clears emptyResponse.
        if (thisQuestion.required && selectedLocation == null)
            return false;
        else if (!thisQuestion.required && selectedLocation == null) {
            thisAnswer.emptyResponse = Boolean.valueOf(true);
            return true;
        } else {
            thisAnswer.emptyResponse = null;
            return true;
        }
    }

    @Override
    public String getErrorMessage() {
        return this.mContext.getResources().getString(R.string.answer_needed);
    }

    @Override
    public QuestionAnswer getResponse() {
        if (this.selectedLocation != null) {
            GeoInfo geoInfo = new GeoInfo();
            geoInfo.coordinates = new double[2];
            // Longitude goes in index 0 and latitude in index 1, the same order that initializeMap
            // reads back.
            geoInfo.coordinates[0] = this.selectedLocation.getPosition().longitude;
            geoInfo.coordinates[1] = this.selectedLocation.getPosition().latitude;
            this.thisAnswer.geoResponse = geoInfo;
            // A chosen point clears both skip flags; with no marker those flags are left
            // unchanged.
            this.thisAnswer.conditionSkipped = false;
            this.thisAnswer.skipped = false;
        } else {
            this.thisAnswer.geoResponse = null;
        }
        this.thisAnswer.responseType = "geoResponse";
        return this.thisAnswer;
    }

    @Override
    public QuestionAnswer getBlankResponse() {
        // Resets only the geo and empty fields; the skip flags and the marker on the map are left
        // unchanged.
        this.thisAnswer.responseType = "geoResponse";
        this.thisAnswer.geoResponse = null;
        this.thisAnswer.emptyResponse = null;
        return this.thisAnswer;
    }

    private void setupUI(View v) {
        this.feedbackView = (TextView) v.findViewById(R.id.geo_feedback);
        this.searchText = (AutoCompleteTextView) v.findViewById(R.id.geo_search_input);
        this.removeBtn = (ImageButton) v.findViewById(R.id.geo_remove_btn);
    }

    public interface VisibilityCheck {
        boolean isFragVisible(String tag);

    }

    @Override
    public void onMapClick(LatLng latlng) {
        if (latlng != null) {
            // The first point creates a red, draggable marker and later points move that same
            // marker, so at most one marker exists.
            if (selectedLocation == null) {
                selectedLocation = map.addMarker(
                        new MarkerOptions()
                                .position(latlng)
                                .draggable(true)
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                        BitmapDescriptorFactory.HUE_RED)));
            } else {
                selectedLocation.setPosition(latlng);
            }
            updateLocationStatus();
        }
    }

    private void updateLocationStatus() {
        if (selectedLocation == null) {
            feedbackView.setText(R.string.no_location_selected);
        } else {
            // No address search; just display the location
            double latitude = selectedLocation.getPosition().latitude;
            double longitude = selectedLocation.getPosition().longitude;
            reverseGeocodeForLocation(latitude, longitude);
        }
    }

    private void reverseGeocodeForLocation(double latitude, double longitude) {
        // No lookup is made here; the coordinates are only formatted into the location_coord
        // string, for example 52.5 and 13.4.
        feedbackView.setText(mContext.getString(R.string.location_coord, latitude, longitude));
    }

    private final AdapterView.OnItemClickListener mAutocompleteClickListener = (parent, view, position, id) -> {
        /*
             Retrieve the place ID of the selected item from the Adapter.
             The adapter stores each Place suggestion in a AutocompletePrediction from which we
             read the place ID and title.
              */
        final AutocompletePrediction item = placesAutoCompleteAdapter.getItem(position);
        // The place ID is sent to getPlaceById and the result arrives later in
        // mUpdatePlaceDetailsCallback; primaryText is used only for logging.
        final String placeId = item.getPlaceId();
        final CharSequence primaryText = item.getPrimaryText(null);

        Log.i(TAG, "Autocomplete item selected: " + primaryText);

        /*
         Issue a request to the Places Geo Data Client to retrieve a Place object with
         additional details about the place.
          */
        mGeoDataClient.getPlaceById(placeId).addOnCompleteListener(GeoLocationQuestion.this.mUpdatePlaceDetailsCallback);

        Log.i(TAG, "Called getPlaceById to get Place details for " + placeId);
    };

    /**
     * Callback for results from a Places Geo Data Client query that marks the first place result
     * on the map and moves the camera to it.
     */
    private final OnCompleteListener<PlaceBufferResponse> mUpdatePlaceDetailsCallback
            = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(Task<PlaceBufferResponse> task) {
            try {
                // getResult throws RuntimeExecutionException when the task failed; that case is
                // caught below and the marker is left unchanged.
                PlaceBufferResponse places = task.getResult();
                // Get the Place object from the buffer.
                if (places != null) {
                    // Only the first place is used; it is marked through onMapClick before the
                    // camera moves, and the buffer is released after its position has been read.
                    final Place place = places.get(0);

                    final LatLng placeLatLng = place.getLatLng();
                    onMapClick(placeLatLng);
                    final CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(placeLatLng, zoomLevel);
                    map.moveCamera(yourLocation);

                    places.release();
                }
            } catch (RuntimeRemoteException | RuntimeExecutionException e) {
                // Request did not complete successfully
                Log.e(TAG, "Place query did not complete.", e);
                return;
            }
        }
    };

    /* Clean up fragment */
    public void cleanUp() {
        // commitAllowingStateLoss lets the removal go ahead even after the host's state has been
        // saved, and an IllegalStateException from the transaction is ignored.
        try {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(smf);
            transaction.commitAllowingStateLoss();

        } catch (IllegalStateException ex) {
        }
    }


}
