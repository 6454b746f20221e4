/*
 * Lists either the train or the ferry stations, depending on the TYPE extra, and opens
 * StationDetails for the tapped one. Each kind is kept in parallel arrays indexed by list
 * position: names, addresses, coordinates and, for trains, station codes. Every array of a kind
 * must therefore have the same length and order.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class TrainListActivity extends ListActivity { 

	public static final String TYPE = "TYPE"; 
	public static final String TYPE_TRAIN = "TRAIN";
	public static final String TYPE_FERRY = "FERRY";

	private static final String[] ferryStations = 
		{   "Tilbury Ferry Terminal",    
			"Gravesend Pier",    
	};  

	private static final String[] trainStations = 
		{   "Chafford Hundred", 
			"East Tilbury",    
			"Grays",    
			"Ockendon",    
			"Purfleet",    
			"Stanford-le-Hope",
			"Tilbury Town",    
	};
	
	/**
	 * Station codes, which StationDetails appends to page addresses; entry i belongs to
	 * trainStations[i].
	 */
	private static final String[] trainStationURLs = 
		{   "CFH", 
			"ETL",    
			"GRY",    
			"OCK",    
			"PFL",    
			"SFO",
			"TIL",    
	};

	private static final String[] ferryStationAddr = 
		{   "Tilbury\nThurrock",    
			"Gravesend\nKent DA11",    
	};
	
	private static final String[] trainStationAddr = 
		{   "Burghley Road\nChafford Hundred\nGrays\nRM16 6QQ", 
			"Princess Margaret Road\nTilbury\nEssex\nRM18 8SB",    
			"High Street\nGrays\nEssex\nRM17 6NQ",    
			"Station Approach\nTamarisk Road\nOckendon\nEssex\nRM15 6PD",    
			"London Road\nPurfleet\nEssex\nRM16 1PL",
			"London Road\nStanford le Hope\nEssex\nSS17 0JX",
			"St Andrews Road\nTilbury\nEssex\nRM18 7JH",    
	};

	/**
	 * Each row is latitude then longitude in degrees, the order StationDetails reads them in.
	 */
	public static final double[][] trainStationCoords = 
		{
			{51.48556, 0.28746}, 
			{51.48483, 0.41293}, 
			{51.47625, 0.32183}, 
			{51.52200, 0.29047}, 
			{51.48102, 0.23678}, 
			{51.51437, 0.42304}, 
			{51.46236, 0.35404},  
	}; 

	public static final double[][] ferryStationCoords = 
		{
			{ 51.450664, 0.366068 },
			{ 51.445642, 0.368214 }, 
	}; 

	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		// Any TYPE other than TYPE_TRAIN, including none at all, shows the ferry list.
		if(TYPE_TRAIN.equals(getIntent().getStringExtra(TYPE)))
			setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, trainStations));
		else {
			setTitle("Ferries");
			setListAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item, ferryStations));
		}
	} 

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, StationDetails.class); 
	
		if(TYPE_TRAIN.equals(getIntent().getStringExtra(TYPE)))
		{
			intent.putExtra(StationDetails.STATION_NAME, trainStations[position]);
			intent.putExtra(StationDetails.ADDRESS, trainStationAddr[position]); 
			intent.putExtra(StationDetails.COORDINATES, trainStationCoords[position]);
			intent.putExtra(StationDetails.URL, trainStationURLs[position]);
		} 
		else
		{
			intent.putExtra(StationDetails.ADDRESS, ferryStationAddr[position]); 
			intent.putExtra(StationDetails.COORDINATES, ferryStationCoords[position]);  
			intent.putExtra(StationDetails.STATION_NAME, ferryStations[position]);   
			// Ferry ids start at 1 so that StationDetails sees a positive id: the first row sends
			// 1, the second 2. Ferry rows send no URL.
			intent.putExtra(StationDetails.FERRY_ID, position+1);   
		}

		startActivity(intent);
	}    
}
