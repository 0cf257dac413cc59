package com.facebook.samples.zoomable;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Stand-in for Fresco's sample zoomable drawee view (the "samples/zoomable" module, which is not
 * published): a SimpleDraweeView that the map screens inflate from layouts; it shows the image
 * without pinch zoom.
 */
public class ZoomableDraweeView extends SimpleDraweeView {

    public ZoomableDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public ZoomableDraweeView(Context context) {
        super(context);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
