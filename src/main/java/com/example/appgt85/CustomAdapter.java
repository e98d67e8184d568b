/*
 * Adapts a list of strings to TextView rows inflated from the given layout and colours each row by
 * its content: rows containing Внимание! get the red alarm background, and all others get the
 * green one.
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

class CustomAdapter extends ArrayAdapter<String> {

    private ArrayList<String> items;

    private int viewResourceId;
    private LayoutInflater mInflater;
    private int selectedPosition;

    public CustomAdapter(Activity activity, int textViewResourceId, ArrayList<String> objects) {
        super(activity, textViewResourceId, objects);
        mInflater=(LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewResourceId=textViewResourceId;
        this.items = objects;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        TextView v = (TextView) convertView;

        // A non-null convertView is a recycled row, and the layout's root must be a TextView or
        // these casts fail.
        if (v == null) {
            v = (TextView) mInflater.inflate(viewResourceId, null);
        }

        v.setText(items.get(position));

        // The background is set in both branches because a recycled view keeps the previous row's
        // colour.
        if(v.getText().toString().indexOf("Внимание!")!=-1) {
            v.setBackgroundResource(R.drawable.draw_alarm_red);
        } else
            v.setBackgroundResource(R.drawable.draw_alarm_green);

        return v;
    }

    public void setSelected(int pos){
        selectedPosition = pos;
    }

}
