/*
 * Builds one side-menu row by inflating the row layout into this LinearLayout itself, then setting
 * the icon view from the given drawable resource and the title view from the given text.
 */
package com.dalvotro.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvotro.R;

/**
 * One row of the side menu: an icon and a title (R.layout.residemenu_item).
 */
public class ResideMenuItem extends LinearLayout {

    public ResideMenuItem(Context context, int icon, String title) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.residemenu_item, this);
        ((ImageView) findViewById(R.id.iv_icon)).setImageResource(icon);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
    }
}
