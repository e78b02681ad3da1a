package com.mivaria.operate.support.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
     * Built as PromptDialog builds it: the builder's layout, width and cancelable reach the shown
     * window, initData runs before initView, and the title and both buttons are bound.
     */
    @Test
    public void actionDialogShowsBuilderSettingsAndBindsButtons() {
        List<String> calls = new ArrayList<>();
        ActionDialog dialog = new com.mivaria.operate.impl.support.app.ActionDialog(activity, new AbsDialog.Builder()
                .layout(Res.layout("thee_ope_impl_box_download_dialog_layout"))
                .width(Res.dimen("thee_ope_impl_dialog_width_medium"))
                .cancelable(false)
                .title("Download")
                .negativeButton("Later", (d, w) -> {
                    calls.add("negative " + w);
                    d.dismiss();
                })
                .positiveButton("Go", (d, w) -> calls.add("positive " + w))) {
            @Override
            public void initData() {
                calls.add("initData");
            }

            @Override
            public void initView() {
                calls.add("initView");
                setVisible(Res.id("thee_ope_box_download_dialog_card_ll"), false);
            }
        };
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertEquals(activity.getResources().getDimensionPixelSize(Res.dimen("thee_ope_impl_dialog_width_medium")),
                dialog.getWindow().getAttributes().width);
        assertEquals("Download", ((TextView) dialog.findViewById(Res.id("thee_ope_impl_id_tv_dialog_title"))).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(Res.id("thee_ope_box_download_dialog_card_ll")).getVisibility());
        assertSame(activity, dialog.getOwnerActivity());
        // Not cancelable: back leaves it open.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        TextView positive = dialog.findViewById(Res.id("thee_ope_impl_id_tv_positive"));
        assertEquals("Go", positive.getText().toString());
        positive.performClick();
        dialog.findViewById(Res.id("thee_ope_impl_id_tv_negative")).performClick();
        assertEquals(Arrays.asList("initData", "initView", "positive " + DialogInterface.BUTTON_POSITIVE,
                "negative " + DialogInterface.BUTTON_NEGATIVE), calls);
        assertFalse(dialog.isShowing());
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
