/*
 * Adds no behaviour of its own: it passes context and orientation straight to
 * DividerItemDecoration.
 */
package cn.seltevel.bakevm.ui.adapter;

import android.content.Context;

import cn.seltevel.bakevm.view.DividerItemDecoration;

/**
 * The divider line between list rows.
 */
public class LineDecoration extends DividerItemDecoration {

    public LineDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
