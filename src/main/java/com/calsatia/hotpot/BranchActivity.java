/*
 * Shows restaurant branches as markers on a Google Map, one category at a time, using data loaded
 * from Service.getBranch(). Nearly all setup waits for the map callback: it wires marker clicks,
 * positions the camera, hooks up four category buttons and only then starts ConnectApi. When the
 * data arrives, selectBranch(0) draws the first category. Tapping a marker's info window opens a
 * dialog that navigates, calls or checks in (the last through ConnectCheckinApi). _branchData,
 * currentBranch and _markers together let a tapped marker be traced back to its JSON entry.
 */
package com.calsatia.hotpot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BranchActivity extends Activity {
    /**
     * Null until onMapReady, which is why every use of it is set up inside that callback.
     */
    private GoogleMap _map;
    /**
     * Maps each marker on screen to its index in the "branch" array of the category in
     * currentBranch; selectBranch rebuilds it.
     */
    private Map<Marker, Integer> _markers;
    /**
     * Top-level array from the service, one object per category, each holding a "branch" array;
     * stays null until ConnectApi gets a non-null result.
     */
    private JSONArray _branchData;
    /**
     * Index into _branchData of the category now drawn; openOption uses it to resolve marker
     * indexes and the info window adapter uses it to pick the image.
     */
    private int currentBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        // Buttons and the data load are set up only after the map exists, so selectBranch never
        // runs with a null _map.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                _map = googleMap;
                _map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The stored index is relative to the current category's list, so
                        // openOption looks it up under currentBranch.
                        Integer val = _markers.get(marker);
                        openOption(val);
                    }
                });
                _map.setInfoWindowAdapter(new CustomInfoWindowAdapter());
                // Created before any marker is added, so every marker placed later can be looked
                // up here.
                _markers = new HashMap<Marker, Integer>();
                // My-location is skipped only when both fine and coarse location are denied;
                // either permission alone is enough to enable it.
                if (ActivityCompat.checkSelfPermission(BranchActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(BranchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without permission, the camera goes to a fixed fallback coordinate at zoom
                    // 10 and a toast is shown.
                    LatLng currentLocation = new LatLng(13.7563, 100.5018);
                    _map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 10));
                    Toast.makeText(BranchActivity.this, "กรุณาเปิด Location Service", Toast.LENGTH_SHORT).show();
                } else {
                    _map.setMyLocationEnabled(true);
                    try {
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        Criteria cri = new Criteria();
                        // With enabledOnly set to true, only a currently enabled provider is
                        // returned.
                        String provider = locationManager.getBestProvider(cri, true);

                        // A missing cached fix gives null, so getLatitude on the next line throws;
                        // any such exception ends in the catch below, which uses the same fallback
                        // coordinate as the no-permission branch.
                        Location myLocation = locationManager.getLastKnownLocation(provider);
                        LatLng currentLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 10));
                    } catch (Exception e) {
                        LatLng currentLocation = new LatLng(13.7563, 100.5018);
                        _map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 10));
                    }


                }

                ImageButton brHotpot = (ImageButton) findViewById(R.id.br_hotpot);
                ImageButton brDidomon = (ImageButton) findViewById(R.id.br_didomon);
                ImageButton brSignature = (ImageButton) findViewById(R.id.br_signature);
                ImageButton brSuki = (ImageButton) findViewById(R.id.br_suki);

                // One listener serves all four buttons; each button's tag must be a numeric string
                // giving the category index into _branchData, or Integer.valueOf throws.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int tag = Integer.valueOf(view.getTag().toString());
                        selectBranch(tag);
                    }
                };

                brHotpot.setOnClickListener(listener);
                brDidomon.setOnClickListener(listener);
                brSignature.setOnClickListener(listener);
                brSuki.setOnClickListener(listener);

                // If a button is pressed before this load finishes, _branchData is still null, so
                // selectBranch clears the map and then hits an exception that its catch only logs.
                new ConnectApi().execute();
            }
        });
    }

    /**
     * Redraws the map for one category: it clears all markers, then adds one marker per entry in
     * that category's "branch" array. Each marker gets an icon chosen by section, a position from
     * location.latitude/longitude, the entry's name as title and its detail as snippet. A bad
     * entry stops the loop, keeps the markers already added and is only logged.
     */
    private void selectBranch(int section) {
        try {
            // Set before anything else, so currentBranch already names the new category even if
            // reading it fails.
            currentBranch = section;
            _map.clear();
            // Cleared with the map so that no key for a removed marker stays behind.
            _markers.clear();
            JSONArray branchList = _branchData.getJSONObject(section).getJSONArray("branch");
            for (int i = 0; i < branchList.length(); i++) {
                JSONObject tmp = branchList.getJSONObject(i);
                // Default icon for any section outside 0 to 3.
                int res = R.drawable.pin_flag5;
                switch (section) {
                    case 0: // hotpot
                        res = R.drawable.pin_flag;
                        break;
                    case 1: // didomon
                        res = R.drawable.pin_flag2;
                        break;
                    case 2: // suki
                        res = R.drawable.pin_flag4;
                        break;
                    case 3: // signature
                        res = R.drawable.pin_flag3;
                        break;
                }
                MarkerOptions mark = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(res))
                        .position(new LatLng(tmp.getJSONObject("location").getDouble("latitude"), tmp.getJSONObject("location").getDouble("longitude")))
                        .title(tmp.getString("name"))
                        .snippet(tmp.getString("detail"));
                Marker mk = _map.addMarker(mark);
                // For example, the third entry of category 1 is stored as 2 while currentBranch is
                // 1, which openOption resolves back to that same entry.
                _markers.put(mk, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog for the branch at position pos of the current category; "which" is the index
     * into items, so the array order must match the switch cases below.
     */
    private void openOption(int pos) {
        try {
            final JSONObject obj = _branchData.getJSONObject(currentBranch).getJSONArray("branch").getJSONObject(pos);
            String[] items = {"นำทางใน Google Maps", "ติดต่อสาขา", "เช็คอิน"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(obj.getString("name"))
                    .setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0: // navigate
                                    doNavigate(obj);
                                    break;
                                case 1: // call
                                    try {
                                        // No permission is requested here; without CALL_PHONE the
                                        // user only gets a toast and nothing is dialled.
                                        if (ActivityCompat.checkSelfPermission(BranchActivity.this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                            Toast.makeText(BranchActivity.this, "ไม่สามารถโทรออกได้ เนื่องจากคุณไม่ได้อนุญาติให้แอพพลิเคชั่นโทรออก", Toast.LENGTH_SHORT).show();
                                            return;
                                        }

                                        // The branch's "mobile" field is dialled directly with
                                        // ACTION_CALL rather than opening the dialler.
                                        String url = "tel:" + obj.getString("mobile");
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case 2: // checkin
                                    // Check-in runs only when Service reports a login; the
                                    // branch's "id" becomes the single argument of
                                    // ConnectCheckinApi.
                                    if (Service.getInstance().isLoggedIn() == true) {
                                        try {
                                            new ConnectCheckinApi().execute(obj.getInt("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(BranchActivity.this, "กรุณาเข้าสู่ระบบเพื่อเช็คอิน", Toast.LENGTH_SHORT).show();
                                    }
                                    break;
                            }
                        }
                    });
            builder.create().show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a "lat,lng" query, for example latitude 13.1 and longitude 100.2 give
     * "google.navigation:q=13.1,100.2". setPackage limits the intent to the Google Maps app, and
     * if it cannot start, the exception is caught and logged.
     */
    private void doNavigate(JSONObject objects) {
        try {
            String latLng = objects.getJSONObject("location").getDouble("latitude") + ","
                    + objects.getJSONObject("location").getDouble("longitude");
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latLng);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true without inflating a menu, so the action bar shows only the up button enabled in
     * onCreate.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button enabled in onCreate simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates one content view and reuses it for every info window. Because getInfoWindow returns
     * null, the map keeps its default frame and fills it with getInfoContents.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View myContentsView;

        CustomInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(R.layout.map_info, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.title));
            tvTitle.setText(marker.getTitle());
            TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.snippet));
            tvSnippet.setText(marker.getSnippet());
            ImageView imageView = ((ImageView) myContentsView.findViewById(R.id.imageView));
            // The image follows currentBranch rather than the marker, since all markers on the map
            // belong to the category drawn last.
            switch (currentBranch) {
                case 0: // hotpot
                    imageView.setImageResource(R.drawable.br_hotpot);
                    break;
                case 1: // didomon
                    imageView.setImageResource(R.drawable.br_didomon);
                    break;
                case 2: // suki
                    imageView.setImageResource(R.drawable.br_suki);
                    break;
                case 3: // signature
                    imageView.setImageResource(R.drawable.signature);
                    break;
            }
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Fetches branch data off the main thread behind a progress dialog; the result is stored and
     * category 0 drawn only when it is non-null, so a null result leaves the map empty with no
     * message.
     */
    class ConnectApi extends AsyncTask<Void, Void, Object> {
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(BranchActivity.this);
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        protected Object doInBackground(Void... voids) {
            // getBranch returns Object; onPostExecute casts it to JSONArray.
            return Service.getInstance().getBranch();
        }

        @Override
        protected void onPostExecute(Object result) {
            pd.dismiss();
            if (result != null) {
                _branchData = (JSONArray) result;
                selectBranch(0);
            }
        }
    }

    /**
     * Posts a check-in for one branch id; any non-null reply counts as success and null as
     * failure, each reported with a toast.
     */
    class ConnectCheckinApi extends AsyncTask<Integer, Void, String> {
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(BranchActivity.this);
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        protected String doInBackground(Integer... integers) {
            return Service.getInstance().checkIn(integers[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            if (result != null) {
                Toast.makeText(BranchActivity.this, "CheckIn เรียบร้อยแล้ว", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BranchActivity.this, "การ CheckIn ไม่สำเร็จ", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
