/*
 * Shows one privilege from the launching intent's "data" extra and lets the user claim it for a
 * code with a countdown. onCreate binds the views and calls fillData, which fills the labels and
 * starts ConnectStatusApi. If that request returns a code whose end time is still ahead, it stores
 * currentCode and expiredDate and calls showCode, which swaps the claim button for the code and a
 * timer. The claim button goes through doClaim, past a warning dialog when one is set, to
 * ConnectApi, whose success reply runs checkStatus again, so a claimed code reaches the screen by
 * the same status path.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewPrivilege extends Activity {

    private ImageView _imageView;
    private TextView _titleLabel, _detailLabel, _expiredLabel, _pointLabel, _hdTitle,
        _codeLabel, _timeLabel;

    private PackPrivilege _package;
    private Button _claimBtn;

    protected String currentCode;
    protected Date expiredDate;
    // The progress dialog last shown and the running countdown. onDestroy ends both and sets
    // destroyed, so replies that come later neither dismiss a removed window nor open a new one.
    private ProgressDialog progress;
    private CountDownTimer timer;
    private boolean destroyed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_privilege);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        _imageView = (ImageView) findViewById(R.id.imageView);
        _titleLabel = (TextView) findViewById(R.id.title);
        _detailLabel = (TextView) findViewById(R.id.detailLabel);
        _expiredLabel = (TextView) findViewById(R.id.expiredLabel);
        _pointLabel = (TextView) findViewById(R.id.pointLabel);
        _hdTitle = (TextView) findViewById(R.id.hd_title);

        _codeLabel = (TextView) findViewById(R.id.codeView);
        _timeLabel = (TextView) findViewById(R.id.timeView);

        // _package is read only here and every later method reads its fields, so the intent must
        // carry a PackPrivilege under "data".
        _package = (PackPrivilege) getIntent().getSerializableExtra("data");

        _claimBtn = (Button) findViewById(R.id.claimBtn);
        _claimBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClaim();
            }
        });

        // fillData runs last because it writes to the views bound above and starts the first
        // status request.
        fillData();
    }

    protected void loadData() {

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if (progress != null) {
            progress.dismiss();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {

            // The up arrow in the action bar finishes the activity; any other item goes to the
            // default handling.
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    protected void fillData() {
        _titleLabel.setText(_package.titie);
        // The detail is rendered as HTML, while the title and expiry are set as plain text.
        _detailLabel.setText(Html.fromHtml(_package.detail));
        _expiredLabel.setText(_package.expire);

        // The image is handled by its own task, which is given the image view and the package's
        // image value.
        new LoadImage().execute(_imageView, _package.image);
        getActionBar().setTitle(R.string.privilege_detail);

        // A point cost of 0 hides both the point label and its heading; any other value is shown
        // with a fixed suffix.
        if (_package.point == 0) {
            _pointLabel.setVisibility(View.GONE);
            _hdTitle.setVisibility(View.GONE);
        }
        else {
            _pointLabel.setText(_package.point + " แต้ม");
        }

        // The status request runs on each open, so a code whose end time is still ahead replaces
        // the claim button without a new claim.
        checkStatus();
    }

    protected void doClaim() {
        // A null or empty warning claims at once. Otherwise the warning is shown in a dialog where
        // only the positive button calls getCode; the negative button just closes it.
        if (_package.warning == null || _package.warning.equals("")) {
            getCode();
            return;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("คำเตือน");
        dialog.setMessage(_package.warning);
        dialog.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                getCode();
            }
        });
        dialog.setNegativeButton(R.string.alert_negative_btn, null);
        dialog.create().show();
    }

    protected void checkStatus() {
        new ConnectStatusApi().execute();
    }

    /**
     * expiredDate and currentCode must already be set, which happens only in
     * ConnectStatusApi.onPostExecute. If the expiry is not in the future, nothing changes and the
     * claim button stays visible.
     */
    protected void showCode() {
        Date now = new Date();
        // dif is the remaining time in milliseconds; zero or less means the code has expired.
        long dif = expiredDate.getTime() - now.getTime();

        if (dif > 0) {
            _timeLabel.setVisibility(View.VISIBLE);
            _codeLabel.setVisibility(View.VISIBLE);
            _claimBtn.setVisibility(View.GONE);
            _codeLabel.setText("Code: " + currentCode);

            // A code shown again replaces the countdown already running.
            if (timer != null) {
                timer.cancel();
            }
            // Counts down the remaining time with one tick per second, and onFinish hides the code
            // and time and shows the claim button again.
            timer = new CountDownTimer(dif, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Minutes are not wrapped at 60: for example, 3,725,000 ms gives 62 minutes
                    // and 5 seconds.
                    long second = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60;
                    long minute = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);

                    _timeLabel.setText(minute + " Minutes " + second + " Seconds");
                }

                public void onFinish() {
                    _timeLabel.setVisibility(View.GONE);
                    _codeLabel.setVisibility(View.GONE);
                    _claimBtn.setVisibility(View.VISIBLE);
                }
            }.start();
        }
    }

    private void getCode() {
        new ConnectApi().execute();
    }

    // =============== Inner Class ===============

    class ConnectStatusApi extends AsyncTask<Void, Void, JSONObject> {
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ViewPrivilege.this);
            pd.setMessage("Processing...");
            pd.show();
            progress = pd;
        }

        @Override
        public JSONObject doInBackground(Void... something) {
            // The reply may be null, which onPostExecute treats as "no code to show".
            return (JSONObject) Service.getInstance().getPrivilegeData(_package.topicId);
        }

        @Override
        public void onPostExecute(JSONObject response) {
            // The dialog shown in onPreExecute is dismissed on every path, including a null
            // response. Once the screen is destroyed the reply is dropped.
            pd.dismiss();
            if (destroyed) {
                return;
            }

            if (response != null) {
                try {
                    String code = response.getString("code");
                    // endtime is in seconds, so it is multiplied by 1000 to get milliseconds for
                    // Date.
                    long timestamp = response.getLong("endtime");
                    Date date = new Date(1000 * timestamp);
                    // ZONE_OFFSET is the zone's raw offset in milliseconds, without daylight
                    // saving, and it is added to the end time. For example, an endtime of 1,000 s
                    // gives 1,000,000 ms, and a one-hour offset of 3,600,000 makes it 4,600,000
                    // ms.
                    long timezone = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                    Date newDate = new Date(date.getTime() + timezone);

                    expiredDate = newDate;
                    currentCode = code;

                    // Both fields are set first because showCode reads them.
                    showCode();

                }
                catch (JSONException e) {
                    // A missing or mistyped "code" or "endtime" ends here, leaving the earlier
                    // code, expiry and screen unchanged.
                    e.printStackTrace();
                }
            }
        }
    }

    class ConnectApi extends AsyncTask<Void, Void, String> {
        protected ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            pd = new ProgressDialog(ViewPrivilege.this);
            pd.setMessage("Processing...");
            pd.show();
            progress = pd;
        }

        @Override
        public String doInBackground(Void... something) {
            // The result is either null or a status string that onPostExecute matches.
            return Service.getInstance().usePoint(_package.topicId);
        }

        @Override
        public void onPostExecute(String value) {
            pd.dismiss();
            if (destroyed) {
                return;
            }

            // A null reply and each known status string only show a toast, leaving the screen
            // unchanged.
            if (value == null) {
                Toast.makeText(ViewPrivilege.this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
            }
            else if (value.equals("member_only")) {
                Toast.makeText(ViewPrivilege.this, "สิทธิพิเศษนี้สำหรับสมาชิกบัตร HOT POT เท่านั้น", Toast.LENGTH_SHORT).show();
            }
            else if (value.equals("not_birthday")) {
                Toast.makeText(ViewPrivilege.this, "วันนี้ไม่ใช่วันเกิดของคุณ", Toast.LENGTH_SHORT).show();
            }
            else if (value.equals("not_enough_point")) {
                Toast.makeText(ViewPrivilege.this, "แต้มของคุณไม่พอ", Toast.LENGTH_SHORT).show();
            }
            else if (value.equals("already_use")) {
                Toast.makeText(ViewPrivilege.this, "สิทธิพิเศษนี้ใช้ได้ครั้งเดียว", Toast.LENGTH_SHORT).show();
            }
            else if (value.equals("invalid_pid")) {
                Toast.makeText(ViewPrivilege.this, "ไม่มีข้อมูลในระบบกรุณาลองใหม่", Toast.LENGTH_SHORT).show();
            }
            else {
                // Any other reply counts as success: checkStatus fetches the new code and end
                // time, and showCode then displays them.
                checkStatus();
            }
        }
    }
}
