/*
 * Shows the activity_wx layout with a black status bar.
 */
package com.almevo.dytool;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

public class WXActivity extends AppCompatActivity {

    private FrameLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);

        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.black));

        layout = findViewById(R.id.framelayout_wx);
        // On each touch the frame layout makes itself focusable and takes focus, moving focus off
        // any child that held it. Returning false leaves the touch to the usual handling.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                layout.setFocusable(true);
                layout.setFocusableInTouchMode(true);
                layout.requestFocus();
                return false;
            }
        });
    }

}
