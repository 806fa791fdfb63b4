package com.almevo.dytool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app from the launcher's intent and prints what the screen shows. Not run by a plain
 * mvn test; README.md gives its command. -Dapi_url sets the parse service's address, -Dlink
 * parses a link there.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        if (System.getProperty("api_url") != null) {
            TestApp.setApiUrl(System.getProperty("api_url"));
        }
        Activity activity = TestApp.launch();
        print(activity.getWindow().getDecorView());
        String link = System.getProperty("link");
        if (link != null) {
            ((EditText) activity.findViewById(R.id.douyinUrlText)).setText(link);
            activity.findViewById(R.id.jiexi_button).performClick();
            TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || TestApp.latestAlertTitle() != null);
            System.out.println("shown: " + (ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : TestApp.latestAlertTitle()));
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
