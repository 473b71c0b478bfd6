package com.calsatia.hotpot;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calsatia.hotpot.locationbase.LocationBase;
import com.calsatia.hotpot.locationbase.model.Branch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The start: the backend stand-in on a free local port, the app's settings pointed at it, and Main
 * launched as the launcher does. Run with `mvn -q test -Dtest=StartApp`; prints the first screen
 * and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @After
    public void closeScreens() {
        AppHost.closeScreens();
    }

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in at " + AppHost.BACKEND.url());
        final Main main = AppHost.startMain().get();
        final ViewFlipper news = (ViewFlipper) main.findViewById(R.id.view_flipper);
        AppHost.waitUntil(() -> news.getChildCount() > 0
                && AppHost.realm().where(Branch.class).findAll().size() > 0);
        Thread.sleep(500);
        AppHost.waitUntil(() -> true);

        for (int i = 0; i < main.getActionBar().getTabCount(); i++) {
            TextView title = (TextView) main.getActionBar().getTabAt(i).getCustomView().findViewById(R.id.tab_title);
            System.out.println("tab " + i + ": " + title.getText());
        }
        System.out.println("news pages: " + news.getChildCount());
        System.out.println("branches stored: " + AppHost.realm().where(Branch.class).findAll().size());
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing()) {
            System.out.println("popup: " + ((TextView) popup.findViewById(R.id.titleLabel)).getText()
                    + " " + ((TextView) popup.findViewById(R.id.countDownLabel)).getText());
        } else {
            System.out.println("popup: none (no special privilege for this device yet)");
        }

        View screen = main.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
