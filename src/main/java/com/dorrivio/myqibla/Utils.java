/*
 * A single static helper inflates the about layout, formats the installed package's version into
 * its version text through the about_version string, and presents it in an AlertDialog titled with
 * the app name and icon.
 */
package com.dorrivio.myqibla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

public class Utils {

  /** Shows the About dialog, its version line read from the manifest's versionName. */
  public static void showAboutDialog(Activity activity)
  {
    View view = activity.getLayoutInflater().inflate(R.layout.about, null);
    String versionName;
    try {
      versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      // If the package lookup fails, the version is formatted with an empty name rather than
      // throwing.
      versionName = "";
    }
    TextView version = (TextView)view.findViewById(R.id.version);
    version.setText(activity.getString(R.string.about_version, versionName));

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.app_name);
    builder.setIcon(R.drawable.icon);
    builder.setView(view);
    // A null listener leaves the OK button only dismissing the dialog.
    builder.setPositiveButton("OK", null);
    builder.create().show();
  }
}
