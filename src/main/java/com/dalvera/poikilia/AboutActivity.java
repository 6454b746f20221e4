/*
 * Shows the shared text page with the app name and the installed version name as the heading, and
 * the about text below it. If the package manager cannot find this package, the version part is
 * left blank.
 */
package com.dalvera.poikilia;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** The app's name, version and what it offers. */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_page);
		setTitle(R.string.about_title);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.heading)).setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version, version));
		((TextView) findViewById(R.id.text)).setText(R.string.about_text);
	}
}
