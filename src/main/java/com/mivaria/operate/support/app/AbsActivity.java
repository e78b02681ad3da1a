/*
 * Reads two extras from the starting Intent. The navigation value can switch the window to sticky
 * immersive full screen, and the fragment class name is instantiated with all the extras as its
 * arguments, then added over the content view.
 */
package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

/**
 * The SDK's page container: shows the HtmlFragment that the starting Intent names (see
 * HtmlFragment.Creator)
 */
public abstract class AbsActivity extends Activity {

    /**
     * The value of HtmlFragment.EXTRA_NAVIGATION that asks for full screen.
     */
    public static final int NAVIGATION_FULL_SCREEN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any other value, including 0 when the extra is absent, leaves the window as the theme
        // sets it.
        if (intent.getIntExtra(HtmlFragment.EXTRA_NAVIGATION, 0) == NAVIGATION_FULL_SCREEN) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // After a re-creation the fragment manager restores the page itself.
        if (savedInstanceState == null) {
            Fragment page = Fragment.instantiate(this, intent.getStringExtra(HtmlFragment.EXTRA_FRAGMENT), intent.getExtras());
            getFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        }
    }
}
