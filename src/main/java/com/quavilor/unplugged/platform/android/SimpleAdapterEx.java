/*
 * Lets a row map carry a decoded Bitmap for an ImageView: the binder installed in the constructor
 * shows such a value directly, and every other pairing of view and value is left to
 * SimpleAdapter's own binding.
 */
package com.quavilor.unplugged.platform.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter that also binds a Bitmap into an ImageView.
 */
public class SimpleAdapterEx extends SimpleAdapter {

    public SimpleAdapterEx(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        // Returning true marks the view as bound. Returning false makes SimpleAdapter apply its
        // usual binding for text, checkable and image views.
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(android.view.View view, Object value, String text) {
                if(view instanceof ImageView && value instanceof Bitmap){
                    ((ImageView) view).setImageBitmap((Bitmap) value);
                    return true;
                }
                return false;
            }
        });
    }
}
