/*
 * Adapts bus stops to rows showing name, indicator, line list and a formatted distance. In
 * filtered mode it shows only stops added through addItem. Otherwise it reads from
 * BusStopsTree.getLayers on each call, so its count and items follow whatever that list holds at
 * the time.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvera.poikilia.PoiDetailActivity;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.TravelThurrock.model.BusStopsTree;

import java.util.ArrayList;
import java.util.List;

public class BusStopsAdapter extends BaseAdapter {
    private List<BusStop> mObjects = new ArrayList<BusStop>();
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Set once in the constructor. When false, stops passed to addItem are kept but never shown.
     */
    private boolean filtered;

    public BusStopsAdapter(Context ctx, boolean filtered) {
        this.mContext = ctx;
        this.filtered = filtered;
        this.mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return filtered ? mObjects.size() : BusStopsTree.getLayers().size();
    }

    public void addItem(BusStop stop) {
        mObjects.add(stop);
    }

    @Override
    public BusStop getItem(int aposition) {
        // In unfiltered mode, a position at or past the shared list's size gives null, which
        // getView turns into a null row.
        return filtered ? mObjects.get(aposition)
                : (aposition < BusStopsTree.getLayers().size()) ? BusStopsTree.getLayers().get(
                        aposition) : null;
    }

    @Override
    public long getItemId(int aposition) {
        // Ids are positions, so an item's id changes when the list changes.
        return aposition;
    }

    @Override
    public View getView(int aposition, View aconvertView, ViewGroup aparent) {

        final BusStop detail = getItem(aposition);
        if (detail == null) {
            return null;
        }

        View view = aconvertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.bus_stop_row, aparent, false);
        }

        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(detail.mCommonName);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(detail.mIndicator);

        TextView lines = (TextView) view.findViewById(R.id.lines);
        lines.setText(detail.getLinesAsString());


        TextView dist = (TextView) view.findViewById(com.dalvera.poikilia.R.id.dist);
        // Distance is formatted by PoiDetailActivity.formatDistance with false and inserted into
        // the bus_stop_distance format. The dist view id comes from the base package's R.
        dist.setText(mContext.getString(R.string.bus_stop_distance,
                PoiDetailActivity.formatDistance(detail.distance, false)));

        return view;
    }


}
