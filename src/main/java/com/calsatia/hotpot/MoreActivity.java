/*
 * Shows a list of extra features and actions, building each row from paired icon and title arrays,
 * and routes a tap by its row index to another activity, an email chooser, a dialog or logout. The
 * logout row appears only when Service reports a logged-in user. Logout runs Service.logout on a
 * background task behind a progress dialog, then sends a "logout.action" local broadcast and
 * finishes, returning to the screen beneath.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.calsatia.hotpot.snap_share.SnapAndShareActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MoreActivity extends Activity {

    private static final int CAMERA_PREVIEW_RESULT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        // Packing string
        int[] icons = {
                R.drawable.more_map,
                R.drawable.more_camera,
                R.drawable.more_comment,
                R.drawable.more_flag,
                R.drawable.more_bug,
                R.drawable.more_info,
                R.drawable.more_setting,
        };

        String []items = new String[] {
                "สาขาใกล้บ้าน",
                "แชะ & แชร์",
                "ข้อเสนอแนะ",
                "แคมเปญ",
                "แจ้งข้อผิดพลาด",
                "เกี่ยวกับแอพพลิเคชั่น",
                "ออกจากระบบ",
        };

        ListView listView = (ListView) findViewById(R.id.listView);
        List<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();

        // Guests see only the first six entries, so the seventh row (logout) exists only for a
        // logged-in user. For example, when logged out only rows 0 to 5 exist and case 6 can never
        // be reached.
        int items_len = 6;
        if(Service.getInstance().isLoggedIn())
        {
            items_len = 7;
        }

        for(int i = 0; i < items_len; i++){
            HashMap<String, String> hm = new HashMap<String,String>();
            hm.put("title", items[i]);
            // SimpleAdapter binds a string to an ImageView by parsing it as a drawable resource
            // id, which is why the icon id is stored as its decimal text.
            hm.put("icon", Integer.toString(icons[i]));
            aList.add(hm);
        }

        // Keys used in Hashmap
        String[] from = { "icon","title" };

        // Ids of views in more_list_row
        int[] to = { R.id.icon,R.id.title };

        // Instantiating an adapter to store each items
        // R.layout.more_list_row defines the layout of each item
        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), aList, R.layout.more_list_row, from, to);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i)
                {
                    case 0:
                    {
                        Intent intent = new Intent(MoreActivity.this, BranchActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case 1:
                    {
                        Intent intent = new Intent(MoreActivity.this, SnapAndShareActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case 2:
                    {
                        Intent intent = new Intent(MoreActivity.this, ChooseInvoiceActivity.class);
                        startActivity(intent);
                    }
                    break;
                    // There is no case 3, so that row, like any other unmatched index, falls to
                    // the default branch's placeholder dialog.
                    case 4:
                    {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"bugreport@mail.example"});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "HOTPOT: Bug Report");
                        // If no installed app can handle the send intent,
                        // ActivityNotFoundException is caught and a toast is shown instead.
                        try {
                            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(MoreActivity.this, "There are no email client", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                    case 5:
                    {
                        Intent intent = new Intent(MoreActivity.this, AboutActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case 6:
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MoreActivity.this);
                        alert.setMessage("คุณต้องการออกจากระบบใช่หรือไม่");
                        // Logout starts only after the user confirms; the negative button just
                        // closes the dialog.
                        alert.setPositiveButton(R.string.alert_positive_btn, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ConnectApi api = new ConnectApi();
                                api.execute();
                            }
                        });
                        alert.setNegativeButton(R.string.alert_negative_btn, null);
                        alert.create().show();
                    }
                    break;
                    default:
                    {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MoreActivity.this);
                        alert.setTitle("Coming Soon");
                        alert.setPositiveButton("ตกลง", null);
                        alert.create().show();
                    }
                    break;
                }
            }
        });

        ActionBar bar = getActionBar();
        if(bar != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Must be started on the UI thread: onPreExecute and onPostExecute show and dismiss the dialog
     * and finish the activity there, and only the logout call runs in the background.
     */
    class ConnectApi extends AsyncTask<Void, Void, Void>{

        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(MoreActivity.this);
            pd.setMessage("Processing...");
            pd.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Service.getInstance().logout();

            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {
            pd.dismiss();
            // Successfully logged out
            Intent intent = new Intent("logout.action");
            intent.putExtra("message", "logout");
            // Main's logout receiver reacts to this broadcast by rebuilding its login-dependent
            // page, and finish then returns the user to it.
            LocalBroadcastManager.getInstance(MoreActivity.this).sendBroadcast(intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = false;
        // The action-bar up arrow, enabled in onCreate when an action bar exists, just closes this
        // screen.
        if(id == android.R.id.home) {
            returnValue = true;
            finish();
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

}
