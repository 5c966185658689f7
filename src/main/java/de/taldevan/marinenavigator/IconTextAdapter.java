/*
 * Array adapter whose rows pair a waypoint symbol icon with the item's text, in both the closed
 * spinner view and the drop-down list. Each item's toString() is both the label shown and the key
 * passed to WaypointSymbols.getIcon, so the icon displayed is whichever one the symbol set returns
 * for that string. Neither method reuses convertView; every call builds a new horizontal
 * LinearLayout with the icon first.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconTextAdapter<T> extends ArrayAdapter<T> {
    /**
     * This is the same array handed to the superclass; both views read the row's item from it by
     * position.
     */
    private T[] items;
    private int layoutResId;
    private Context context;

    public IconTextAdapter(Context context, int layoutResId, T[] items)
    {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        WaypointSymbols symbols = WaypointSymbols.getInstance();

        TextView row = new TextView(context);
        row.setText(items[position].toString());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setImageBitmap(symbols.getIcon(items[position].toString()).getBitmap());
        // Vertical padding makes drop-down rows taller, while the closed view only pads between
        // icon and text.
        icon.setPadding(10, 24, 10, 24);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.addView(icon);
        l.addView(row);

        return l;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // This cast requires the adapter's context to be an Activity and the layout resource's
        // root to be a TextView.
        TextView row = (TextView)((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);

        WaypointSymbols symbols = WaypointSymbols.getInstance();
        row.setText(items[position].toString());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView icon = new ImageView(context);
        icon.setImageBitmap(symbols.getIcon(items[position].toString()).getBitmap());
        icon.setPadding(0, 0, 10, 0);

        LinearLayout l = new LinearLayout(context);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.addView(icon);
        l.addView(row);

        return l;

    }

}
