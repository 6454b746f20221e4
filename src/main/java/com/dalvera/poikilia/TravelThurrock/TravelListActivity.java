/*
 * Top menu of travel modes: a fixed four-row list of journey planner, buses, trains and ferries,
 * where tapping a row starts the matching screen. The row count, the title chosen per position in
 * getView and the branches of the click listener all use the same position order. Adding or moving
 * an entry means changing all three.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvera.poikilia.JourneyPlannerActivity;

public class TravelListActivity extends Activity {

	class TravelListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public TravelListAdapter() {    
			mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// Fixed count matching the four titles picked in getView.
			return 4;
		}

		public Object getItem(int position) {
			// No data objects back the rows; the click listener works from the position alone.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView; 
			// Reuses a recycled row when the list passes one in and inflates a new one only when
			// none is given.
			if (v == null) {
				v = mInflater.inflate(R.layout.travel_row, parent, false);
			}

			String sTitle;  
			if(position == 0)
				sTitle = getString(R.string.jorney_planner);
			else if(position == 1)
				sTitle = getString(R.string.buses); 
			else if(position == 2)
				sTitle = getString(R.string.trains);
			else
				sTitle = getString(R.string.ferry);
			
			TextView vName = (TextView) v.findViewById(R.id.title);
			vName.setText(sTitle);

			return v;
		} 
	} 

	protected ListView mList; 
	protected TravelListAdapter mViewAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.travel_list);   
		mList = (ListView)findViewById(R.id.travel_list);
		mList.setOnItemClickListener( new AdapterView.OnItemClickListener( ) {
			public void onItemClick( AdapterView<?> av, View v, int position, long id ) {
				if(position == 0)
				{
					Intent intent = new Intent(TravelListActivity.this, JourneyPlannerActivity.class);
					startActivity(intent);  
				}
				else if (position == 1)
				{ 
					startActivity(new Intent(TravelListActivity.this, BusTabActivity.class));   
				}
				else if (position == 2)
				{
					// Rows 2 and 3 open the same list screen and are told apart only by the TYPE
					// extra.
					startActivity(new Intent(TravelListActivity.this, TrainListActivity.class).putExtra(TrainListActivity.TYPE, TrainListActivity.TYPE_TRAIN));   
				} 
				else if(position == 3)
				{
					startActivity(new Intent(TravelListActivity.this, TrainListActivity.class).putExtra(TrainListActivity.TYPE, TrainListActivity.TYPE_FERRY));    
				} 
			}
		});

		mViewAdapter = new TravelListAdapter();
		mList.setAdapter(mViewAdapter);
		mViewAdapter.notifyDataSetChanged();
	}	
}
