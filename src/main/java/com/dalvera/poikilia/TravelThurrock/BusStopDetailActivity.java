/*
 * Shows one bus stop passed in the launching intent: its name, indicator and one clickable chip
 * per bus line, plus a pull-to-refresh list of upcoming departures. Departures are fetched by
 * BusStopsAsyncTask, which POSTs a SIRI stop-monitoring request with HTTP Basic authentication,
 * parses the reply with SiriXmlParser and turns each aimed departure time into a relative label
 * through formatTime. A 30 second CountDownTimer runs between onResume and onPause and shows the
 * seconds left. When it finishes, it reruns formatTime over the entries already held, without a
 * new request, and then starts again. Tapping a line chip or a departure row opens that line's
 * timetable in WebActivity, and the map button returns the stop to the caller as the result.
 */
package com.dalvera.poikilia.TravelThurrock;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalvera.poikilia.TravelThurrock.SiriXmlParser.Entry;
import com.dalvera.poikilia.TravelThurrock.model.BusLine;
import com.dalvera.poikilia.TravelThurrock.model.BusStop;
import com.dalvera.poikilia.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class BusStopDetailActivity extends Activity {
    /**
     * The stop shown. It is read from the intent extra first and from saved state only when the
     * extra is absent, and it is written back to saved state so a recreated activity can find it.
     */
    private BusStop busStop;
    private LayoutInflater mInflater;
    protected ListEntryAdapter mViewAdapter;
    private PullToRefreshListView mPullRefreshListView;
    /**
     * Null only when onCreate finishes early for lack of a stop. Finishing inside onCreate skips
     * onResume and onPause, which is why only onDestroy checks for null.
     */
    private CountDownTimer mTimer = null;
    /**
     * Last countdown-driven reformat task, kept so onPause can cancel it. It is null until the
     * first countdown finishes.
     */
    private UpdateBusStopsTimeAsyncTask mUpdateTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bus_stop_details);

        // Kept for ListEntryAdapter.getView, which inflates departure rows with it.
        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        Intent intent = getIntent();

        busStop = intent.getParcelableExtra("com.dalvera.poikilia.STOP");
        if (busStop == null && savedInstanceState != null) {
            busStop = savedInstanceState.getParcelable("com.dalvera.poikilia.STOP");
        }

        // Without a stop there is nothing to show or query, so the activity closes and no views,
        // tasks or timer are set up.
        if (busStop == null) {
            finish();
        } else {
            TextView name = (TextView) findViewById(R.id.stop_name);
            name.setText(busStop.mCommonName);

            TextView address = (TextView) findViewById(R.id.address);
            address.setText(busStop.mIndicator);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            FlowLayout button_lay = (FlowLayout) findViewById(R.id.station_lay);
            // One chip per line. The line name goes in the tag so the shared click path can read
            // it back without holding the BusLine.
            for (BusLine line : busStop.mBusLines) {
                TextView btn = (TextView) inflater.inflate(R.layout.bus_line, button_lay, false);
                btn.setText(line.mName);
                btn.setTag(line.mName);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTimeTables((String) v.getTag());
                    }
                });
                button_lay.addView(btn);
            }

            mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.zones_list);

            mViewAdapter = new ListEntryAdapter();
            // Rows carry their line name as tag, set in ListEntryAdapter.getView. Rows whose entry
            // has no line name carry null and are ignored.
            mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String tag = (String) view.getTag();
                    if (!TextUtils.isEmpty(tag)) {
                        showTimeTables(tag);
                    }
                }
            });
            mPullRefreshListView.setAdapter(mViewAdapter);

            // A pull starts a fresh network fetch. The list is emptied in onPreExecute, and the
            // pull spinner stops in onPostExecute.
            mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    String label = DateUtils.formatDateTime(getApplicationContext(),
                            System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                                    | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                    BusStopsAsyncTask task = new BusStopsAsyncTask();
                    task.execute(busStop.mAtcoCode);
                }
            });

            // GET LIST
            BusStopsAsyncTask task = new BusStopsAsyncTask();
            // Initial fetch on opening. The countdown below only reformats what this fetch and
            // later pulls have loaded.
            task.execute(busStop.mAtcoCode);

            final TextView tv = (TextView) findViewById(R.id.refresh_text);
            String t = getString( R.string.refreshing_in);
            // Shows the full 30 seconds before the first tick. refreshing_in is a format string
            // that takes the number of seconds left.
            tv.setText(String.format(t, 30));

            // Ticks every 1000 ms over 30000 ms, and onTick shows whole seconds, so 29999 ms left
            // shows as 29. The timer is not started here; onResume starts it.
            mTimer = new CountDownTimer(30000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    tv.setText( String.format(getString( R.string.refreshing_in)
                            , millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    // onFinish does not restart the timer itself. The update task's onPostExecute
                    // cancels and starts it again, which gives a repeating 30 second cycle.
                    mUpdateTask = new UpdateBusStopsTimeAsyncTask();
                    mUpdateTask.execute();
                }
            };


        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key as the intent extra, so onCreate can fall back to it.
        outState.putParcelable("com.dalvera.poikilia.STOP", busStop);
    }

    /**
     * Builds the timetable URL by formatting the bus_timetables resource with the line name. If
     * URI.create rejects the result or starting the activity throws, a no_app toast is shown
     * instead of crashing.
     */
    private void showTimeTables(final String bus) {
        String url = getString(R.string.bus_timetables, bus);

        try {
            Intent intent = WebActivity.createStartActivityIntent(this, URI.create(url), "", false);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hands the stop back by adding it to the launching intent under the same key, with RESULT_OK.
     * BusStopSearchActivity.onActivityResult reads that key to show the stop on the map.
     */
    public void onShowOnMap(View view) {
        if (busStop != null) {
            Intent intent = getIntent();
            intent.putExtra("com.dalvera.poikilia.STOP", busStop);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The countdown runs only between onResume and onPause; a cancelled update task does not
        // restart it.
        mTimer.cancel();
        if (mUpdateTask != null) mUpdateTask.cancel(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start() begins again from the full 30 seconds on each resume, because any earlier
        // countdown was cancelled in onPause.
        mTimer.start();


    }

    @Override
    protected void onDestroy() {
        // The timer is never created when the activity finishes in onCreate without a stop
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Joins user and password as user:password for the Basic Authorization header and encodes it
     * with the app's Base64 helper. getBytes() uses the platform default charset.
     */
    private static String getCredentials(String username, String password) {
        String auth = username + ":" + password;
        return Base64.encode(auth.getBytes());
    }

    /**
     * One network refresh of the departure list. onPreExecute empties the list on the UI thread,
     * doInBackground requests and parses, and onPostExecute installs the result and ends the pull
     * spinner.
     */
    class BusStopsAsyncTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Stays null when the request fails or parsing throws. In that case onPostExecute leaves
         * the adapter's list as onPreExecute emptied it.
         */
        private List<Entry> mResult;

        @Override
        protected void onPreExecute() {
            mViewAdapter.content.clear();
            mViewAdapter.notifyDataSetChanged();
        }

        @Override
        protected Boolean doInBackground(String... atcoCode) {
            String stop = atcoCode[0];

            // Request timestamp in UTC with a literal Z. For example, 14:05:09.123 UTC gives a
            // time part of 14:05:09.123 followed by Z.
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);
            Date requestDate = new Date();
            String nowAsISO = df.format(requestDate);

            // Builds a SIRI StopMonitoringRequest. %1$s is the timestamp, used twice; %2$s is the
            // stop code as MonitoringRef; %3$s is the requestor reference from resources; %4$s is
            // the current epoch milliseconds as message identifier.
            String body = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?> <Siri version=\"1.0\" xmlns=\"http://www.siri.org.uk/\">\n" +
                    "<ServiceRequest><RequestTimestamp>%1$s</RequestTimestamp><RequestorRef>%3$s</RequestorRef><StopMonitoringRequest version=\"1.0\">\n" +
                    "<RequestTimestamp>%1$s</RequestTimestamp><MessageIdentifier>%4$s</MessageIdentifier><MonitoringRef>%2$s</MonitoringRef>\n" +
                    "</StopMonitoringRequest>\n" +
                    "</ServiceRequest>\n" +
                    "</Siri>", nowAsISO, stop, getString(R.string.nextbuses_user), System.currentTimeMillis());

            // Blocking call on this background thread. It returns null on any exception, and the
            // error body when the status is not 200.
            String resp = sendRequest(getString(R.string.nextbuses_url), body);

            final SiriXmlParser parser = new SiriXmlParser();
            try {
                // Only an empty or null response counts as failure. A parse exception is logged
                // and still returns true, with mResult left null.
                if (TextUtils.isEmpty(resp))
                    return false;

                List<Entry> list = parser.parse(new ByteArrayInputStream(resp.getBytes()));

                // The adapter's list is replaced wholesale by the formatted entries, on the UI
                // thread in onPostExecute.
                mResult = formatTime(list);


            } catch (XmlPullParserException e) {
                e.printStackTrace();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Replaces the list reference rather than copying into it, so the adapter now holds
            // the very list that formatTime returned.
            if (mResult != null) mViewAdapter.content = mResult;
            // Shown only when the response was empty or null. The string comes from the base
            // package's R, not this package's.
            if (!success) {
                Toast.makeText(BusStopDetailActivity.this, getString(com.dalvera.poikilia.R.string.share_no_internet_message),
                        Toast.LENGTH_LONG).show();
            }

            mViewAdapter.notifyDataSetChanged();

            // The empty-state view follows the list size, so any fetch that yields no entries
            // shows no_departures.
            if (mViewAdapter.content != null && mViewAdapter.content.size() > 0) {
                findViewById(R.id.no_departures).setVisibility(View.GONE);
            } else {
                findViewById(R.id.no_departures).setVisibility(View.VISIBLE);
            }

            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
        }


        /**
         * Returns the body lines with a carriage return after each one, so a body of "a" and "b"
         * on two lines reads back as "a\rb\r". It returns null if anything throws, and the
         * connection is always disconnected in finally.
         */
        public String sendRequest(String targetURL, String urlParameters) {

            HttpURLConnection connection = null;
            try {
                //Create HTTPUrlConnection
                Log.i("sendRequest", targetURL);

                URL url = new URL(targetURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Basic " + getCredentials(getString(R.string.nextbuses_user), getString(R.string.nextbuses_pass)));
                connection.setUseCaches(false);
                connection.setDoInput(true);
                // Output must be enabled before getOutputStream. Writing the body opens the
                // connection, so the later connect() call has no further effect.
                connection.setDoOutput(true);
                //Send request
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "utf-8"));
                writer.write(urlParameters);
                writer.close();
                os.close();

                //Get Response
                connection.connect();
                // Non-200 replies are read from the error stream, so their body is returned like a
                // success body and reaches the parser.
                InputStream is = connection.getResponseCode() == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));

                String line;
                StringBuffer response = new StringBuffer();
                while ((line = rd.readLine()) != null) {
                    response.append(line);
                    response.append('\r');
                }
                rd.close();
                return response.toString();

            } catch (Exception e) {

                Log.e("error https", "", e);
                return null;

            } finally {

                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

    }

    /**
     * Departure rows. content is public and is only replaced or cleared in the tasks' UI-thread
     * callbacks.
     */
    public class ListEntryAdapter extends BaseAdapter {

        public List<Entry> content = new ArrayList<SiriXmlParser.Entry>();

        @Override
        public int getCount() {
            return content.size();
        }

        @Override
        public Entry getItem(int position) {
            return content.get(position);
        }

        @Override
        public long getItemId(int position) {
            return content.get(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Entry detail = getItem(position);
            if (detail == null) {
                return null;
            }

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.bus_stop_time_row, parent, false);
            }
            // The tag is reset to null for entries without a line name. Otherwise a recycled row
            // could keep the previous row's tag and open that line's timetable on click.
            final String bus = detail.PublishedLineName;
            if (!TextUtils.isEmpty(bus)) {
                convertView.setTag(bus);
            } else {
                convertView.setTag(null);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(detail.PublishedLineName);

            TextView subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            subtitle.setText(detail.DirectionName);

            TextView time = (TextView) convertView.findViewById(R.id.lines);
            time.setText(detail.TimeToShow);
            // Compares against the same time_due string that formatTime writes, ignoring case, so
            // due departures get the dueText style.
            if (getString(R.string.time_due).equalsIgnoreCase(detail.TimeToShow)) {
                time.setTextAppearance(BusStopDetailActivity.this, R.style.dueText);
            } else {
                time.setTextAppearance(BusStopDetailActivity.this, R.style.normalText);
            }

            return convertView;
        }

    }

    /**
     * Sets each entry's TimeToShow from its AimedDepartureTime relative to now, in place, and
     * returns the same list. A gap of zero or less, a positive gap under one minute, or an
     * unparseable time gives time_due. For example, 5400000 ms gives hours 1 and minutes 30, shown
     * as 1, time_h, a space, then 30 and time_m. A gap of 600000 ms gives 10, a space and
     * time_min.
     */
    private List<Entry> formatTime(List<Entry> list) {
        StringBuilder sb;

        Date requestDate = new Date();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);

        String sH = getString(R.string.time_h);
        String sMin = getString(R.string.time_min);
        String sM = getString(R.string.time_m);
        String sDue = getString(R.string.time_due);

        for (Entry e : list) {
            sb = new StringBuilder();
            // Starts at 0 for each entry; one hour for an entry that fails the UTC parse.
            long summerTime = 0;
            try {
                // First tries a time ending in a literal Z, read as UTC. A time with a numeric
                // offset throws here and goes to the fallback below.
                Date departure = df.parse(e.AimedDepartureTime);
                long dif = departure.getTime() - requestDate.getTime() - summerTime;
                if (dif > 0) {
                    long hours = (dif) / (60 * 60 * 1000);
                    long minutes = (dif - (hours * 60 * 60 * 1000)) / (60 * 1000);
                    if (hours > 0) {
                        sb.append(hours).append(sH).append(" ");
                    }
                    if (minutes > 0) {
                        sb.append(minutes);
                        if (hours > 0) {
                            sb.append(sM);
                        } else {
                            sb.append(" ").append(sMin);
                        }
                    }
                } else {
                    sb.append(sDue);
                }
            } catch (ParseException parseError) {
                // The fallback matches a literal +01:00 suffix, reads the clock time as UTC, then
                // subtracts one hour. So a time ending T10:00:00.000+01:00 counts as 09:00 UTC.
                summerTime = 60 * 60 * 1000;
                try {
                    DateFormat summerFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'+01:00'");
                    summerFormat.setTimeZone(tz);
                    Date departure = summerFormat.parse(e.AimedDepartureTime);
                    long dif = departure.getTime() - requestDate.getTime() - summerTime;
                    if (dif > 0) {
                        long hours = (dif) / (60 * 60 * 1000);
                        long minutes = (dif - (hours * 60 * 60 * 1000)) / (60 * 1000);
                        if (hours > 0) {
                            sb.append(hours).append(sH).append(" ");
                        }
                        if (minutes > 0) {
                            sb.append(minutes);
                            if (hours > 0) {
                                sb.append(sM);
                            } else {
                                sb.append(" ").append(sMin);
                            }
                        }
                    } else {
                        sb.append(sDue);
                    }


                } catch (ParseException parseError2) {
                    // Neither pattern matched, for example a time without milliseconds or with
                    // another offset, so the entry is shown as due.
                    sb.append(sDue);
                }
            }
            // Empty only when the gap was positive but under a minute, since both the hours and
            // minutes parts were zero.
            if (sb.length() == 0) {
                sb.append(sDue);
            }
            // Overwrites the previous label, which lets the countdown rerun this method on the
            // same entries.
            e.TimeToShow = sb.toString();
        }
        return list;
    }

    /**
     * Does no background work. It exists so that the reformat and the timer restart happen in
     * onPostExecute on the UI thread after each countdown.
     */
    class UpdateBusStopsTimeAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On the UI thread, where a pull to refresh empties and replaces the same list.
            mViewAdapter.content = formatTime(mViewAdapter.content);
            mViewAdapter.notifyDataSetChanged();

            mViewAdapter.notifyDataSetInvalidated();

            // Call onRefreshComplete when the list has been refreshed.
            mPullRefreshListView.onRefreshComplete();
            // Cancel then start restarts the countdown from 30 seconds, so the reformat repeats
            // while the activity is resumed.
            mTimer.cancel();
            mTimer.start();
        }
    }

}
