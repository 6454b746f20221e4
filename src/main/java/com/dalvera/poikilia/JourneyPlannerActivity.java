/*
 * Keeps the form in its views plus one Calendar, which starts at the time the screen is created.
 * The date and time pickers change the Calendar, and showDateTime redraws both buttons from it.
 * Planning checks that both places are given, formats the Calendar with TIME_FORMAT and passes a
 * serialized Journey to the results screen. Like the other journey screens, it finishes when the
 * shared close broadcast arrives.
 */
package com.dalvera.poikilia;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.dalvera.poikilia.model.Journey;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Asks where from and where to (a place name or the current location), when, and whether to
 * depart at or arrive by that time; then shows the results in JourneyResultsActivity.
 */
public class JourneyPlannerActivity extends ActionBarActivity implements View.OnClickListener {

	/** The time format JourneyResultsActivity reads. */
	public static final String TIME_FORMAT = "dd.MM.yyyy HH.mm";

	private EditText mFrom, mTo;
	private Button mDate, mTime;
	private RadioButton mArrive;
	/**
	 * Both pickers write into it and plan() reads it; the seconds it was created with are never
	 * shown or sent.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.journey_planner);

		mFrom = (EditText) findViewById(R.id.et_from);
		mTo = (EditText) findViewById(R.id.et_to);
		mDate = (Button) findViewById(R.id.btn_date);
		mTime = (Button) findViewById(R.id.btn_time);
		mArrive = (RadioButton) findViewById(R.id.rb_arrive);
		// The start defaults to the current-location label; the destination starts empty.
		mFrom.setText(R.string.current_location);
		// Needs mDate and mTime to have been found first.
		showDateTime();

		findViewById(R.id.btn_from_here).setOnClickListener(this);
		findViewById(R.id.btn_to_here).setOnClickListener(this);
		findViewById(R.id.btn_plan).setOnClickListener(this);
		mDate.setOnClickListener(this);
		mTime.setOnClickListener(this);

		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.journey_planner);
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(mCloseMessageListener,
				new IntentFilter("com.dalvera.poikilia.CLOSE_MESSAGE_RECEIVED"));
	}

	private void showDateTime() {
		mDate.setText(new SimpleDateFormat("dd.MM.yyyy").format(mCalendar.getTime()));
		// HH.mm shows half past two in the afternoon as 14.30, with dots like TIME_FORMAT.
		mTime.setText(new SimpleDateFormat("HH.mm").format(mCalendar.getTime()));
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.btn_from_here){
			// The label text itself becomes the place that plan() sends.
			mFrom.setText(R.string.current_location);
		} else if(id == R.id.btn_to_here){
			mTo.setText(R.string.current_location);
		} else if(id == R.id.btn_date){
			new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int month, int day) {
					// The picker's month is zero-based, as Calendar expects, so it is stored
					// unchanged; the hour and minute are kept.
					mCalendar.set(year, month, day);
					showDateTime();
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
		} else if(id == R.id.btn_time){
			new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hour, int minute) {
					// Only the hour and minute change; the day set by the date picker is kept.
					mCalendar.set(Calendar.HOUR_OF_DAY, hour);
					mCalendar.set(Calendar.MINUTE, minute);
					showDateTime();
				}
			}, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
		} else if(id == R.id.btn_plan){
			plan();
		}
	}

	private void plan() {
		Journey journey = new Journey();
		// trim() makes a field of only spaces count as empty.
		journey.from = mFrom.getText().toString().trim();
		journey.to = mTo.getText().toString().trim();
		// The checks run in order and return early, so only the first empty field is marked.
		if(TextUtils.isEmpty(journey.from)){
			mFrom.setError(getString(R.string.enter_place));
			return;
		}
		if(TextUtils.isEmpty(journey.to)){
			mTo.setError(getString(R.string.enter_place));
			return;
		}
		// SimpleDateFormat here uses the device's default locale and time zone.
		journey.time = new SimpleDateFormat(TIME_FORMAT).format(mCalendar.getTime());
		// Sent as an int: 1 means arrive by the time, 0 means depart at it.
		journey.arrive = mArrive.isChecked() ? 1 : 0;
		startActivity(new Intent(this, JourneyResultsActivity.class).putExtra(JourneyResultsActivity.EXTRA_JOURNEY, journey));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseMessageListener);
	}

	/** Finishes this screen when a journey screen's close action is chosen. */
	private BroadcastReceiver mCloseMessageListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
