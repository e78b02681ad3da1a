package com.mivaria.operate.initialize;

import android.app.Activity;

import com.mivaria.operate.provider.OperateProvider;

/**
 * The SDK's own initialisation at start: fetches the SDK config and, when it holds a maintenance
 * section, shows the maintenance interception dialog over the game.
 */
public class Initializer {

    public static void init(Activity activity) {
        OperateProvider.getInstance().init(result -> {
            if (result.success() && result.data().maintain != null && !activity.isFinishing()) {
                new MaintainInterceptionRecommendationDialog(activity).show();
            }
        });
    }
}
