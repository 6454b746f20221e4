/*
 * Shows the shared text page, using the help title both as the window title and as the heading,
 * with the help text below it.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** How to use the tours. */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_page);
		setTitle(R.string.help_title);
		((TextView) findViewById(R.id.heading)).setText(R.string.help_title);
		((TextView) findViewById(R.id.text)).setText(R.string.help_text);
	}
}
