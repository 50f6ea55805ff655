/*
 * Lets the user choose a location on a Google map by dragging a single marker. The start point is
 * the selected coordinates in GlobalVar, or failing that the current ones, or built-in defaults at
 * a wider zoom. Confirming writes the marker position back to GlobalVar as truncated strings and
 * finishes with RESULT_OK.
 */
package com.sellavel.cpamibe.ui.securityCheck;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;
import com.sellavel.cpamibe.ui.common.CustomActivity;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class PlaceFloorMapActivity extends CustomActivity implements GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {

    private FragmentManager mfragmentManager;
    private SupportMapFragment placeFloorMapView;
    private LatLng choiceLocation;
    private Marker clickMarker;
    private GoogleMap map;
    /**
     * Default start coordinates used when GlobalVar holds no usable position; zoomScale then drops
     * to 7.
     */
    private String mLat = "23.903687";
    private String mLng = "121.079370";
    private int zoomScale = 19;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_floor_map);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);

        // getting the map fragment from the layout
        mfragmentManager = getSupportFragmentManager();
        placeFloorMapView = (SupportMapFragment) mfragmentManager.findFragmentById(R.id.placeFloorMapView);

        // The default is overridden when either the current pair or the selected pair is complete.
        if ((!GlobalVar.getInstance().getNowLat().isEmpty() && !GlobalVar.getInstance().getNowLng().isEmpty()) ||
                (!GlobalVar.getInstance().getSelLat().isEmpty() && !GlobalVar.getInstance().getSelLng().isEmpty())) {
            // Each coordinate is chosen on its own: the selected value if it is non-empty, else
            // the current one. So a selected latitude can pair with a current longitude.
            mLat = GlobalVar.getInstance().getSelLat().isEmpty() ? GlobalVar.getInstance().getNowLat() : GlobalVar.getInstance().getSelLat();
            mLng = GlobalVar.getInstance().getSelLng().isEmpty() ? GlobalVar.getInstance().getNowLng() : GlobalVar.getInstance().getSelLng();
        } else {
            zoomScale = 7;
        }

        // Both strings must parse as numbers, or Double.valueOf throws.
        choiceLocation = new LatLng(Double.valueOf(mLat), Double.valueOf(mLng));

        // The map loads asynchronously; onMapReady later uses choiceLocation and zoomScale as set
        // above.
        placeFloorMapView.getMapAsync(this);

        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place_floor_map, menu);
        return true;
    }

    private void init() {
        ActionBar topBar = getSupportActionBar();
        if (topBar != null) {
            topBar.setHomeButtonEnabled(true);
            topBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                exitActivity();
                break;
            case R.id.placeFloorMapConfirm:
                // Latitude is kept to at most 9 characters and longitude to at most 10. For
                // example, 23.903687123 becomes "23.903687" and 121.0793701 becomes "121.079370".
                // Shorter strings are kept whole by substring(0).
                GlobalVar.getInstance().setSelLat(String.valueOf(choiceLocation.latitude).length() < 9 ?
                        String.valueOf(choiceLocation.latitude).substring(0) :
                        String.valueOf(choiceLocation.latitude).substring(0, 9));
                GlobalVar.getInstance().setSelLng(String.valueOf(choiceLocation.longitude).length() < 10 ?
                        String.valueOf(choiceLocation.longitude).substring(0) :
                        String.valueOf(choiceLocation.longitude).substring(0, 10));
                // If the marker was never dragged, choiceLocation is still the start location, and
                // that is what gets saved.
                this.setResult(RESULT_OK, this.getIntent());
                onBackPressed();
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker click behaviour.
        return false;
    }

    @Override
    public void onMarkerDrag(Marker arg0) {

    }

    @Override
    public void onMarkerDragEnd(Marker arg0) {
        // Reads the one draggable marker added in onMapReady, so the chosen location follows where
        // the drag ended.
        choiceLocation = clickMarker.getPosition();
    }

    @Override
    public void onMarkerDragStart(Marker arg0) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMyLocationEnabled(false);
        map.setOnMarkerClickListener(this);
        // The camera opens on the starting location: close up (19) on a known position, wide (7)
        // on the default one.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(choiceLocation, zoomScale));
        // The marker starts at the chosen location and is draggable; the drag listener is
        // registered right after it is added.
        clickMarker = map.addMarker(new MarkerOptions().position(choiceLocation).icon(BitmapDescriptorFactory.fromResource(R.drawable.defectlocation)).draggable(true));
        map.setOnMarkerDragListener(this);
    }
}
