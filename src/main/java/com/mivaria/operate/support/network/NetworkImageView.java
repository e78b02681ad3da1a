package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that layouts name for pictures loaded from a URL by {@link NetworkImageLoader}.
 */
public class NetworkImageView extends ImageView {

    /**
     * The URL last handed to this view; an image that arrives for an older one is dropped.
     */
    String url;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
