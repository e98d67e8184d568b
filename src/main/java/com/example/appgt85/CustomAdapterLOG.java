/*
 * Adapts a list of log strings to TextView rows inflated from the given layout, showing each entry
 * as plain text at size 20 with no colouring by content.
 */
package com.example.appgt85;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class CustomAdapterLOG extends ArrayAdapter<String> {
    private ArrayList<String> items;

    private int viewResourceId;
    private LayoutInflater mInflater;
    private int selectedPosition;

    public CustomAdapterLOG(Activity activity, int textViewResourceId, ArrayList<String> objects) {
        super(activity, textViewResourceId, objects);
        mInflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewResourceId=textViewResourceId;
        this.items = objects;
    }
    protected static final int SELECTED_COLOR = 0xff3366cc;
    protected static final int NO_SELECTED_COLOR = 0xff191919;

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TextView v = (TextView) convertView;
        // A recycled row is reused as is, so the root of viewResourceId must be a TextView for
        // this cast.
        if(v==null){
            v=(TextView) mInflater.inflate(viewResourceId, null);
        }
        v.setText(items.get(position));
        // setTextSize(float) takes scaled pixels, so 20 follows the user's font scale.
        v.setTextSize(20);

        return v;
    }
    public void setSelected(int pos){
        selectedPosition = pos;
    }
}
