package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.mivaria.operate.support.AlContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SupportAppTest {

    public Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As the SDK's start does.
        AlContext.init(activity);
    }

    /**
     * transition takes a window animation style (MaintainInterceptionRecommendationDialog) or a
     * single anim (ScreenshotControlDialog).
     */
    @Test
    public void transitionTakesStyleOrAnim() {
        AbsDialog styled = plainDialog(activity, android.R.style.Animation_Dialog);
        AbsDialog animated = plainDialog(activity, android.R.anim.fade_in);
        styled.show();
        animated.show();

        assertEquals(android.R.style.Animation_Dialog, styled.getWindow().getAttributes().windowAnimations);
        assertNotNull(animated.findViewById(android.R.id.content).getAnimation());
    }

    private static AbsDialog plainDialog(Activity activity, int transition) {
        return new AbsDialog(activity, new AbsDialog.Builder().layout(android.R.layout.simple_list_item_1).transition(transition)) {
            @Override
            public void initView() {
            }
        };
    }

    @Test
    public void repeatedClickWithinASecondIsIgnored() {
        int[] clicks = {0};
        View view = new View(activity);
        view.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                clicks[0]++;
            }
        });
        view.performClick();
        view.performClick();
        assertEquals(1, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        view.performClick();
        assertEquals(1, clicks[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        view.performClick();
        assertEquals(2, clicks[0]);
    }
}
