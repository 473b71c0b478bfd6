/*
 * Loads a bitmap through Service on a background thread, then sets it on an ImageView on the UI
 * thread.
 */
package com.calsatia.hotpot;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

class LoadImage extends AsyncTask<Object, Void, Bitmap> {

    private ImageView _imageView;

    @Override
    protected Bitmap doInBackground(Object... params) {
        // execute must be given (ImageView, String path) in that order, or these casts throw
        // ClassCastException.
        this._imageView = (ImageView) params[0];
        String path = (String) params[1];
        return Service.getInstance().getImageFromPath(path);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        _imageView.setImageBitmap(result);
    }

}
