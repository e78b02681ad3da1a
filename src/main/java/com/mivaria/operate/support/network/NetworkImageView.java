package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView, named in layouts, for pictures loaded from a URL by {@link NetworkImageLoader}.
 */
public class NetworkImageView extends ImageView {

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
