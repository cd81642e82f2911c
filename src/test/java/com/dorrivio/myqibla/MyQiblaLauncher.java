/*
 * Runs MainActivity once under Robolectric from the command line and reports what it shows. main
 * hands the single test to JUnitCore, prints any failure traces and exits with 0 or 1. The test
 * seeds the GPS fix and sensors, starts the activity, feeds orientation and then magnetic
 * readings, prints the title and four text views, and renders the whole window to
 * target/myqibla.png.
 */
package com.dorrivio.myqibla;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Starts MyQibla under Robolectric as a phone would: a last known GPS fix and the orientation,
 * accelerometer and magnetic field sensors stand in for the phone's, their values taken from the
 * properties latitude, longitude, altitude, accuracy, azimuth, fieldX, fieldY and fieldZ.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyQiblaLauncher {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(MyQiblaLauncher.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // The exit code lets a calling script tell a passing run from a failing one.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  private static float property(String name, String value) {
    // A missing property falls back to the given default; a non-numeric value throws
    // NumberFormatException and fails the run.
    return Float.parseFloat(System.getProperty(name, value));
  }

  @Test
  public void start() throws Exception {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(property("latitude", "51.5074"));
    fix.setLongitude(property("longitude", "-0.1278"));
    fix.setAltitude(property("altitude", "20"));
    fix.setAccuracy(property("accuracy", "10"));
    LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

    SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    for (int type : new int[] {Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
      shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    }

    // The fix and sensors are already in place before setup, just as in MainActivityTest.start.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    // The legacy orientation filter smooths over its last readings, which need rising timestamps.
    float azimuth = property("azimuth", "30");
    for (int i = 1; i <= 20; i++) {
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
          .setSensor(sm.getDefaultSensor(Sensor.TYPE_ORIENTATION)).setTimestamp(i * 20_000_000L)
          .setValues(new float[] {azimuth, 0, 0}).build());
    }
    // Timestamp 1 is earlier than every orientation event; the default field (20, 30, -20) has
    // magnitude √1700 ≈ 41.2.
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setTimestamp(1)
        .setValues(new float[] {property("fieldX", "20"), property("fieldY", "30"), property("fieldZ", "-20")}).build());

    System.out.println(activity.getTitle());
    for (int id : new int[] {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView0}) {
      System.out.println(((TextView) activity.findViewById(id)).getText().toString().trim());
    }
    View window = activity.getWindow().getDecorView();
    // Width and height come from the laid-out decor view, so drawing it onto this ARGB bitmap
    // captures the whole screen.
    Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(screen));
    // The target directory must already exist, or FileOutputStream throws and the test fails;
    // try-with-resources closes the stream either way.
    try (FileOutputStream out = new FileOutputStream("target/myqibla.png")) {
      screen.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/myqibla.png");
  }
}
