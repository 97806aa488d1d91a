/*
 * Stand-in for MeetMe's HorizontalListView (com.meetme.android.horizontallistview), which no
 * registry serves: a horizontal list of adapter views. android.widget.Gallery already lays out,
 * scrolls and clicks such a list, so this is a thin subclass of it.
 */
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
