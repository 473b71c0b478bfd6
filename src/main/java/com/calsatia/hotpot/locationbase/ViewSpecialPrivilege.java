/*
 * Shows one special privilege, chosen by the "eventId" intent extra, and lets the user claim a
 * code that runs on a time limit. onCreate shows only the claim button, then loadData fetches the
 * detail. renderResult fills in the image, title and HTML text. If there is an active code,
 * renderResult swaps the button for the code and starts a one-second Timer that calls
 * renderTicking. doClaim asks for confirmation, then getCode sends the claim, posts a reload event
 * and fetches the detail again. The timer, progress and destroyed fields let onDestroy stop the
 * ticking and the dialog, and let late replies skip the UI.
 */
package com.calsatia.hotpot.locationbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatia.hotpot.R;
import com.calsatia.hotpot.util.Connector;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ViewSpecialPrivilege extends Activity {
    /**
     * Read once in onCreate and sent with both the detail request and the claim request.
     */
    int eventId;
    TextView codeLabel;
    TextView timeLabel;
    Button claimButton;
    /**
     * Expiry of the active code; renderTicking shows the expired text whenever this is null.
     */
    Date currentCodeExpire;
    String currentCode;
    /**
     * Non-null only while a countdown is running; renderTicking sets it back to null when the code
     * expires.
     */
    Timer timer;
    // The progress dialog last shown. onDestroy dismisses it and sets destroyed, so replies that
    // come later neither dismiss a removed window nor open a new one.
    ProgressDialog progress;
    boolean destroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_special_privilege);

        // Bundle.getInt returns 0 when the key is missing, but extras themselves must not be null.
        eventId = getIntent().getExtras().getInt("eventId");

        codeLabel = (TextView)findViewById(R.id.codeView);
        timeLabel = (TextView)findViewById(R.id.timeView);
        claimButton = (Button)findViewById(R.id.claimBtn);

        // Until the detail reports an active code, only the claim button is visible.
        codeLabel.setVisibility(View.GONE);
        timeLabel.setVisibility(View.GONE);
        claimButton.setVisibility(View.VISIBLE);
        claimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClaim();
            }
        });

        loadData(false);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                this.finish();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        if(progress != null)
            progress.dismiss();
        if(timer != null)
            timer.cancel();
    }

    void loadData(boolean showDialog) {
        // Stays null when no dialog is wanted, so both callbacks skip the dismissal.
        ProgressDialog pd = null;
        if(showDialog) {
            pd = new ProgressDialog(this);
            pd.setMessage("Processing...");
            pd.show();
            // Replaces any earlier dialog reference, so onDestroy dismisses only the most recent
            // one.
            progress = pd;
        }

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        LocationBaseAPI.API api = retrofit.create(LocationBaseAPI.API.class);

        Call<LocationBaseAPI.DetailResult> call = api.getSpecialPrivilegeDetail(eventId);

        // The anonymous callback below can only capture a final copy of the local dialog.
        final ProgressDialog finalPd = pd;
        call.enqueue(new Callback<LocationBaseAPI.DetailResult>() {
            @Override
            public void onResponse(Response<LocationBaseAPI.DetailResult> response) {
                // An error status has no body and counts as a failed request.
                if(response.body() == null) {
                    // onFailure ignores its argument, so passing null still dismisses the dialog
                    // and shows the error toast.
                    onFailure(null);
                    return;
                }
                if(finalPd != null)
                    finalPd.dismiss();

                // The views belong to a destroyed activity after onDestroy, so rendering is
                // skipped.
                if(!destroyed)
                    renderResult(response.body().results);
            }

            @Override
            public void onFailure(Throwable t) {
                if(finalPd != null)
                    finalPd.dismiss();
                Toast.makeText(ViewSpecialPrivilege.this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
            }
        });
    }


    void renderResult(LocationBaseAPI.PrivilegeDetail detail) {
        ImageView imageView = (ImageView)findViewById(R.id.imageView);
        TextView titleLabel = (TextView)findViewById(R.id.title);
        TextView detailLabel = (TextView)findViewById(R.id.detailLabel);

        // Connector turns the stored image path into a full URL; the default square is shown while
        // Picasso loads it.
        String imageUrl = Connector.generateMediaUrl(detail.image);
        Picasso.with(this).load(imageUrl).placeholder(R.drawable.default_square).into(imageView);
        titleLabel.setText(detail.topic);
        // getActionBar returns null when the theme has no action bar.
        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(detail.topic);
        }
        detailLabel.setText(Html.fromHtml(detail.detail));

        // Without an active code the layout keeps the claim-button state set in onCreate.
        if(detail.active_code != null) {
            currentCode = detail.active_code.code;
            currentCodeExpire = detail.active_code.getExpireDate();

            timeLabel.setVisibility(View.VISIBLE);
            codeLabel.setVisibility(View.VISIBLE);
            claimButton.setVisibility(View.GONE);
            codeLabel.setText("Code: " + detail.active_code.code);

            // The null check stops a reload after claiming from starting a second ticker next to a
            // running one.
            if(timer == null) {
                timer = new Timer();
                // Delay 0 and period 1000 ms: the first tick is immediate, then one tick per
                // second.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        renderTicking();
                    }
                }, 0, 1000);
            }
        }
    }

    /**
     * Runs on the Timer's background thread, so all view and timer changes are posted to the UI
     * thread.
     */
    void renderTicking() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(currentCodeExpire != null) {
                        String message = LocationBaseAPI.getCountDownTimer(currentCodeExpire);
                        // A null message from getCountDownTimer is treated as expiry: the label is
                        // set and the countdown stops.
                        if (message == null) {
                            timeLabel.setText("หมดเวลาแล้ว");
                            timer.cancel();
                            // Clearing the field lets a later renderResult start a fresh timer.
                            timer = null;
                        } else {
                            timeLabel.setText(message);
                        }
                    } else {
                        // With no expiry date the timer keeps running and writes this text on
                        // every tick.
                        timeLabel.setText("หมดเวลาแล้ว");
                    }
                }
            });
        } catch (Exception e) {
            // If posting to the UI thread throws, ticking stops for good.
            timer.cancel();
            timer = null;
        }
    }


    /**
     * Only the positive button leads to getCode; the negative button has no listener and just
     * closes the dialog.
     */
    void doClaim() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("ยืนยันการใช้สิทธิ");
        dialog.setMessage("คุณจะต้องใช้สิทธินี้ที่หน้าร้านภายใน 15 นาที คุณต้องการใช้สิทธินี้หรือไม่?");
        dialog.setPositiveButton(R.string.alert_positive_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getCode();
            }
        });
        dialog.setNegativeButton(R.string.alert_negative_btn, null);

        AlertDialog ad = dialog.create();
        ad.show();
    }

    void getCode() {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        pd.show();
        // Stored so onDestroy can dismiss it if the screen closes before the reply arrives.
        progress = pd;

        Retrofit retrofit = Connector.getInstance().getRetrofit();
        LocationBaseAPI.API api = retrofit.create(LocationBaseAPI.API.class);

        Call<LocationBaseAPI.ClaimResult> call = api.claimSpecialPrivilege(eventId);
        call.enqueue(new Callback<LocationBaseAPI.ClaimResult>() {
            @Override
            public void onResponse(Response<LocationBaseAPI.ClaimResult> response) {
                // The body is not checked, so any HTTP response, including an error status, goes
                // on to the reload below.
                pd.dismiss();
                // Tell other subscribers to refresh, then reload here with a dialog so the new
                // code and countdown appear, while the screen is still there.
                EventBus.getDefault().post(new LocationBaseAPI.ReloadSpecialPrivilege());
                if(!destroyed)
                    loadData(true);
            }

            @Override
            public void onFailure(Throwable t) {
                pd.dismiss();
                Toast.makeText(ViewSpecialPrivilege.this, "เกิดข้อผิดพลาด กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
