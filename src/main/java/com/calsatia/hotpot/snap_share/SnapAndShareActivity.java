/*
 * Screen without a layout. On creation it launches the camera and asks it to write the picture to
 * a temporary file created through CommentActivity. After a successful capture it sends that
 * file's Uri to a share chooser as image/jpeg. The activity finishes right after the camera
 * returns, whatever the result, so it never stays on screen.
 */
package com.calsatia.hotpot.snap_share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.calsatia.hotpot.CommentActivity;

import java.io.File;

/**
 * Takes a photo into a temporary file, the same way CommentActivity does, then offers it through
 * a share chooser. The screen has no layout and finishes once the photo is shared or cancelled.
 */
public class SnapAndShareActivity extends Activity {

    private static final int IMAGE_PICKER_CAMERA = 998;

    /**
     * Kept from onCreate to onActivityResult because the camera writes to the EXTRA_OUTPUT file
     * and the returned Intent may carry no data.
     */
    private Uri mImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File photo = CommentActivity.createTemporaryFile("picture", ".jpg");
            mImageUri = Uri.fromFile(photo);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            startActivityForResult(takePictureIntent, IMAGE_PICKER_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "ไม่สามารถเปิดกล้องได้", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == IMAGE_PICKER_CAMERA && resultCode == RESULT_OK) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, mImageUri);
            try {
                startActivity(Intent.createChooser(share, "แชร์รูปภาพ"));
            } catch (android.content.ActivityNotFoundException ex) {
                Toast.makeText(this, "ไม่พบแอพพลิเคชั่นสำหรับแชร์", Toast.LENGTH_SHORT).show();
            }
        }
        // Runs for cancelled captures and other request codes as well, and just after the chooser
        // is started on success.
        finish();
    }
}
