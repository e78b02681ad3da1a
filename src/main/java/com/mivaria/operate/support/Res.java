/*
 * Maps resource names to ids through getIdentifier in the app's own package, with each typed
 * lookup passing its type to one helper, and wraps the common Resources reads that take those ids.
 * Every call needs AlContext.init to have run first.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Looks resources up by name (getIdentifier), without R; DLLRes extends it.
 */
public class Res {
    protected Res() {
    }

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int string(String name) {
        return identifier(name, "string");
    }

    public static int drawable(String name) {
        return identifier(name, "drawable");
    }

    public static int color(String name) {
        return identifier(name, "color");
    }

    public static int dimen(String name) {
        return identifier(name, "dimen");
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    public static int style(String name) {
        return identifier(name, "style");
    }

    private static int identifier(String name, String type) {
        Context context = AlContext.appContext();
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        // getIdentifier gives 0 for an unknown name; it is logged and returned, and passing that 0
        // to the getters below throws Resources.NotFoundException.
        if (id == 0) {
            AlLog.e("resource not found: %s/%s", type, name);
        }
        return id;
    }

    private static Resources resources() {
        return AlContext.appContext().getResources();
    }

    public static String getString(int id, Object... args) {
        // With no arguments the plain getString is used, so a '%' in the text is not taken as a
        // format.
        return args.length == 0 ? resources().getString(id) : resources().getString(id, args);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int id) {
        return resources().getColor(id);
    }

    public static Drawable getDrawable(int id) {
        return AlContext.appContext().getDrawable(id);
    }

    public static DisplayMetrics getDisplayMetrics() {
        return resources().getDisplayMetrics();
    }

    public static int dip2px(float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10dp at density 2.75 is 27.5, which becomes 28
        // rather than 27.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    public static View inflate(Context context, int layoutId) {
        // With no parent, the root's layout_ attributes from the XML are not applied; the caller
        // sets the LayoutParams when it adds the view.
        return LayoutInflater.from(context).inflate(layoutId, null);
    }
}
