package com.nantmobile.idrecoplugingui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native plug-in's preview layout (not served by any registry): the view the
 * camera preview is shown in, with a non-zero handle unique to each view.
 */
public class GuiLayout extends RelativeLayout {

    private static final AtomicLong HANDLES = new AtomicLong();

    private final long handle = HANDLES.incrementAndGet();

    public GuiLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public long getNativeViewHandle() {
        return handle;
    }
}
