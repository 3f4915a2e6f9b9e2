/*
 * An ExpandableListView that adds only the two-argument constructor the layout inflater calls when
 * building it from XML.
 */
package cn.seltevel.bakevm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The topic list of MytopicActivity (activity_my_topic).
 */
public class CustomExpandableListview extends ExpandableListView {

    public CustomExpandableListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
