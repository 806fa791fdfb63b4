/*
 * Hosts a single MainFragment in the pure_container view and uses commitNow so the fragment is
 * attached before onCreate returns. None of the fragment's setters are called here, so its ad and
 * notice views stay hidden.
 */
package com.almevo.dytool;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class PureActivity extends AppCompatActivity {

    @SuppressLint("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorToolbar));
        setContentView(R.layout.activity_pure);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MainFragment fragment = MainFragment.newInstance("");
        ft.replace(R.id.pure_container, fragment);
        ft.commitNow();
    }

}
