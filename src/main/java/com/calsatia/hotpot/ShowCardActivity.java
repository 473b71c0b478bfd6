/*
 * Shows the member card full screen with the "memberId" extra as text, and switches to the
 * non_card_bg background when "isExpired" is true or absent; any touch on the content closes the
 * activity.
 */
package com.calsatia.hotpot;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_card);

        View fullscreenContent = findViewById(R.id.fullscreen_content);
        fullscreenContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Runs on the first touch event, usually ACTION_DOWN, so a single tap closes the
                // card.
                finish();
                return false;
            }
        });
        getActionBar().hide();

        // CARD NUMBER & BACKGROUND
        TextView member_id = (TextView) findViewById(R.id.memberId);
        member_id.setText(getIntent().getStringExtra("memberId"));
        // The default of true means that an intent without "isExpired" shows the expired
        // background.
        if (getIntent().getBooleanExtra("isExpired", true)) {
            ImageView ivBg = (ImageView) findViewById(R.id.showCard);
            ivBg.setImageResource(R.drawable.non_card_bg);
        }
    }
}
