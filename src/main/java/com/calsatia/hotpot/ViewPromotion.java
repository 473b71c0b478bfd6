/*
 * Shows one promotion or event from the intent's "data" extra, with like and share counts, a like
 * toggle and a share menu. The "mode" extra, "promotion" or "event", picks both the action bar
 * title and which Service calls ConnectApi and UpdateViewApi make. onCreate fills the views, then
 * starts a "check" request that sets the like button and a request that records a view. Likes,
 * unlikes and shares all run through ConnectApi with a command string. Its onPostExecute reads
 * that command and the shared _isLike flag to update the counts and the button label.
 */
package com.calsatia.hotpot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.plus.PlusShare;

public class ViewPromotion extends Activity {

	private ImageView _imageView;
	private TextView _numLike, _numShare, _titleLabel, _detailLabel;

	private PackPromotion _package;
    private Button _likeBtn, _shareBtn;
    private String _module;
    private boolean _isLike = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_promotion);
        
        ActionBar actionBar = getActionBar(); 
        actionBar.setDisplayHomeAsUpEnabled(true);

        _imageView = (ImageView) findViewById(R.id.imageView);
        _numLike = (TextView) findViewById(R.id.numLike);
        _numShare = (TextView) findViewById(R.id.numShare);
        _titleLabel = (TextView) findViewById(R.id.title);
        _detailLabel = (TextView) findViewById(R.id.detail);

        _package = (PackPromotion) getIntent().getSerializableExtra("data");
        // _module is compared with equals in fillData and in both tasks, so "mode" must be
        // supplied. Any value other than "promotion" or "event" leaves the title unchanged and
        // makes every request return without effect.
        _module = getIntent().getStringExtra("mode");

        _likeBtn = (Button) findViewById(R.id.likeBtn);
        _shareBtn = (Button) findViewById(R.id.shareBtn);

        _likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doLike();
            }
        });

        _shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doShare();
            }
        });

        fillData();

        // The like-state check and the view count are separate tasks; neither reads the other's
        // result.
        new ConnectApi().execute("check");
        new UpdateViewApi().execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent inputIntent) {            
        super.onActivityResult(requestCode, resultCode, inputIntent);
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        
        switch (item.getItemId()) {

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
    	_titleLabel.setText(_package.title);
        _detailLabel.setText(Html.fromHtml(_package.detail));
        // These first counts come from the passed package; later ConnectApi replies may replace
        // them.
        _numLike.setText(_package.like + " Likes");
        _numShare.setText(_package.share + " Shared");
  
    	new LoadImage().execute(_imageView, _package.image);


        if (_module.equals("promotion")) {
            getActionBar().setTitle(R.string.promotion_detail);
        }
        else if (_module.equals("event")) {
            getActionBar().setTitle(R.string.event_detail);
        }
    }
    
    protected void doShare() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The order of the items must match the indices in the switch below: 0 Facebook, 1
        // Google+, 2 Email.
        String[] items = new String[3];
        items[0] = "Facebook";
        items[1] = "Google+";
        items[2] = "Email";

        builder.setTitle("Share")
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                        facebook();
                        break;

                        case 1:
                        googlePlus();
                        break;

                        case 2:
                        email();
                        break;

                        default:
                    }
                }
            });

        builder.create().show();
    }

    protected void facebook() {
        // The share is recorded with the server as soon as the dialog is opened, whether or not
        // the user finishes sharing.
        new ConnectApi().execute("share");

        String link = Service.getInstance().getShareLink();
        // A non-empty related_link replaces the default share link from Service; related_link must
        // not be null for this check.
        if (_package.related_link.equals("") == false) {
            link = _package.related_link;
        }

        ShareLinkContent linkContent = new ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(link))
            .setContentDescription(Html.fromHtml(_package.detail).toString().replace("\n", ""))
            .setContentTitle(_package.title)
            .setImageUrl(Uri.parse(Service.getInstance().getEndPoint() + _package.image))
            .build();

        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(linkContent, ShareDialog.Mode.AUTOMATIC);
    }

    protected void googlePlus() {
        new ConnectApi().execute("share");

        // The link is chosen the same way as for Facebook, and the share is recorded before the
        // share screen opens.
        String link = Service.getInstance().getShareLink();
        if (_package.related_link.equals("") == false) {
            link = _package.related_link;
        }

        Intent shareIntent = new PlusShare.Builder(this)
            .setType("text/plain")
            .setText(Html.fromHtml(_package.detail))
            .setContentUrl(Uri.parse(link))
            .getIntent();

        startActivity(shareIntent);
    }

    protected void email() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, _package.title);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(_package.detail));
        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail"));
            // Here the share is recorded only after the chooser starts, so when no activity can
            // handle the intent, the toast shows and no share is counted.
            new ConnectApi().execute("share");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No email clients installed", Toast.LENGTH_SHORT).show();
        }
    }

    protected void doLike() {
        // When not logged in, only a toast is shown: no request is sent and _isLike is unchanged.
        if (Service.getInstance().isLoggedIn()) {
            // _isLike is flipped right after the task starts, so onPostExecute sees the new state
            // when it sets the label. For example, with false, "like" is sent, the flag becomes
            // true, and the reply sets the button to "Unlike".
            if (_isLike) {
                new ConnectApi().execute("unlike");
                _isLike = false;
            }
            else {
                new ConnectApi().execute("like");
                _isLike = true;
            }
        }
        else {
            Toast.makeText(this, "คุณยังไม่ได้ Login", Toast.LENGTH_SHORT).show();   
        }
    }


    // =============== Inner Class ===============

    class UpdateViewApi extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... something) {
            try {
                // The "event" mode is sent to the service under the name "activity". Any exception
                // is printed and ignored, and the task's result is not used.
                if (_module.equals("promotion")) {
                    Service.getInstance().updateViewFor("promotion", _package.topicId);
                }
                else if (_module.equals("event")) {
                    Service.getInstance().updateViewFor("activity", _package.topicId);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object value) {}
    }


    class ConnectApi extends AsyncTask<String, Void, Integer> {
        /**
         * command is set in doInBackground and read in onPostExecute, which runs after it, so each
         * task instance handles exactly one command.
         */
        private String command;

        @Override
        public Integer doInBackground(String... something) {
            command  = something[0];
            // raw starts at 0, so an unknown command or mode returns 0, which onPostExecute
            // ignores.
            Integer raw = 0;

            if (_module.equals("promotion")) {
                if (command.equals("like")) {
                    raw = Service.getInstance().likePromotion(_package.topicId);
                }
                else if (command.equals("unlike")) {
                    raw = Service.getInstance().unlikePromotion(_package.topicId);
                }
                else if (command.equals("share")) {
                    raw = Service.getInstance().sharePromotion(_package.topicId);
                }
                else if (command.equals("check")) {
                    // The "check" reply is reduced to 1 when liked and 0 otherwise.
                    if (Service.getInstance().isLikePromotion(_package.topicId)) {
                        raw = 1;
                    }
                    else {
                        raw = 0;
                    }
                }
            }
            else if (_module.equals("event")) {
                if (command.equals("like")) {
                    raw = Service.getInstance().likeActivity(_package.topicId);
                }
                else if (command.equals("unlike")) {
                    raw = Service.getInstance().unlikeActivity(_package.topicId);
                }
                else if (command.equals("share")) {
                    raw = Service.getInstance().shareActivity(_package.topicId);
                }
                else if (command.equals("check")) {
                    if (Service.getInstance().isLikeActivity(_package.topicId)) {
                        raw = 1;
                    }
                    else {
                        raw = 0;
                    }
                }
            }

            return raw;
        }

        @Override
        public void onPostExecute(Integer value) {

            if (_module.equals("promotion")) {
                if (command.equals("like") || command.equals("unlike")) {

                    // Only a positive number replaces the shown like count, so a reply of 0 keeps
                    // the previous text. The button label follows _isLike whatever the reply
                    // holds.
                    int number = value.intValue();
                    if (number > 0) {
                        _numLike.setText(number + " Likes");

                    }

                    if (_isLike) {
                        _likeBtn.setText("Unlike");
                    }
                    else {
                        _likeBtn.setText("Like");
                    }                   
                }
                else if (command.equals("share")) {
                    int number = value.intValue();
                    // As with likes, only a positive reply replaces the share count.
                    if (number > 0) {
                        _numShare.setText(number + " Shared");
                    }
                }
                else if (command.equals("check")) {
                    // Only a reply of 1 changes anything, setting both the label and _isLike. A
                    // reply of 0 leaves the button text and the false flag as they were.
                    if (value.intValue() == 1) {
                        _likeBtn.setText("Unlike");
                        _isLike = true;
                    }
                }
            }
            else if (_module.equals("event")) {
                // The event branch applies the same rules to the activity replies as the promotion
                // branch above.
                if (command.equals("like") || command.equals("unlike")) {

                    int number = value.intValue();
                    if (number > 0) {
                        _numLike.setText(number + " Likes");

                    }

                    if (_isLike) {
                        _likeBtn.setText("Unlike");
                    }
                    else {
                        _likeBtn.setText("Like");
                    }                   
                }
                else if (command.equals("share")) {
                    int number = value.intValue();
                    if (number > 0) {
                        _numShare.setText(number + " Shared");
                    }
                }
                else if (command.equals("check")) {
                    if (value.intValue() == 1) {
                        _likeBtn.setText("Unlike");
                        _isLike = true;
                    }
                }
            }
        }
    }
}
