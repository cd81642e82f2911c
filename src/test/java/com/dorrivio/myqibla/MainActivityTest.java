/*
 * Robolectric tests that run MainActivity through its real lifecycle with shadowed location and
 * sensor services, then check what it draws and displays. Each test begins with start, which seeds
 * last-known fixes and registers the orientation, accelerometer and magnetic sensors, and sets the
 * MyQibla_V2 flag on the instance before setup runs the lifecycle. Sensor readings go through
 * send, whose timestamp field rises with each event across a test. Drawing is checked by reading
 * pixels out of the ImageView bitmaps under native graphics, while the qibla angle, sun times and
 * menu dialogs are read from fields and views.
 */
package com.dorrivio.myqibla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

  private static final String GPS = LocationManager.GPS_PROVIDER;
  private final Context app = RuntimeEnvironment.getApplication();
  private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
  /**
   * Shared by every send within one test, and zero at each test's start because JUnit creates a
   * new instance per test method.
   */
  private long timestamp;

  /**
   * The accuracy is the value arrowPointsFromTheMostAccurateFix varies between fixes; altitude is
   * fixed at 20 m unless a test overrides it.
   */
  private static Location fix(String provider, double lat, double lon, float accuracy) {
    Location l = new Location(provider);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAltitude(20);
    l.setAccuracy(accuracy);
    return l;
  }

  private MainActivity start(boolean v2, Location... fixes) {
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    for (Location l : fixes) {
      // Each fix is stored under its own provider, so a GPS and a network fix can both be last
      // known at once.
      shadowOf(lm).setLastKnownLocation(l.getProvider(), l);
    }
    // Registering all three types gives sm.getDefaultSensor in send a sensor for each type the
    // tests feed.
    for (int type : new int[] {Sensor.TYPE_ORIENTATION, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
      shadowOf(sm).addSensor(ShadowSensor.newInstance(type));
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    // Set between construction and setup, so the flag is already in place when the lifecycle
    // callbacks run.
    controller.get().MyQibla_V2 = v2;
    return controller.setup().get();
  }

  private void send(int type, float... values) {
    // Each event is 20 ms (20,000,000 ns) after the last, so the 20 orientation readings in one
    // test span 20 ms to 400 ms.
    timestamp += 20_000_000L;
    shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(sm.getDefaultSensor(type)).setTimestamp(timestamp).setValues(values).build());
  }

  private static Bitmap bitmap(Drawable d) {
    // A drawable that is not a BitmapDrawable throws ClassCastException and fails the test.
    return ((BitmapDrawable) d).getBitmap();
  }

  private Bitmap resource(int id) {
    return bitmap(app.getResources().getDrawable(id));
  }

  private static int pixel(MainActivity a, int viewId, int x, int y) {
    return bitmap(((ImageView) a.findViewById(viewId)).getDrawable()).getPixel(x, y);
  }

  /** The colour inside the arrow, 67 px out from the compass centre along the angle. */
  private static int arrowPixel(MainActivity a, double angle) {
    // Centre is taken as (100,100) in bitmap pixels and bitmap y grows downward, hence the minus
    // on the sine: angle 0 samples (167,100) and π/2 samples (100,33).
    return pixel(a, R.id.imageView1, (int) Math.round(100 + 67 * Math.cos(angle)),
        (int) Math.round(100 - 67 * Math.sin(angle)));
  }

  private static boolean green(int c) {
    // Green must beat blue and exceed twice red, so (40,180,60) passes while grey (200,200,200) or
    // yellow fails.
    return Color.green(c) > Color.blue(c) && Color.green(c) > 2 * Color.red(c);
  }

  private static boolean red(int c) {
    // Red must exceed twice green, so (220,60,40) passes and orange-yellow (220,180,0) fails.
    return Color.red(c) > 2 * Color.green(c);
  }

  private static String text(MainActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void startShowsTheMainScreenAndDrawsNothingWithoutAFix() {
    // With no fix seeded the compass keeps its plain resource bitmap and the sunrise text stays
    // empty.
    MainActivity a = start(false);
    assertNotNull(a.findViewById(R.id.RelativeLayout1).getBackground());
    assertNotNull(a.findViewById(R.id.imageView2));
    assertTrue(bitmap(((ImageView) a.findViewById(R.id.imageView1)).getDrawable()).sameAs(resource(R.drawable.compassnew)));
    assertEquals("", text(a, R.id.textView1));
    assertEquals("MyQibla", a.getTitle().toString());
  }

  @Test
  public void arrowPointsFromTheMostAccurateFix() {
    MainActivity a = start(false, fix(GPS, 51.5074, -0.1278, 10), fix(LocationManager.NETWORK_PROVIDER, -6.2088, 106.8456, 500));
    // The 10 m GPS fix in London wins over the 500 m network fix in Jakarta, so the angle is
    // London's, to within 1e-5.
    assertEquals(-0.405679, a.angle_qibla, 1e-5); // London's
    assertTrue(green(arrowPixel(a, a.angle_qibla)));
    // The opposite direction must not be green, so a solid green disc or ring would not pass.
    assertFalse(green(arrowPixel(a, a.angle_qibla + Math.PI)));
  }

  @Test
  public void locationChangeRedrawsTheArrow() {
    MainActivity a = start(false, fix(GPS, 51.5074, -0.1278, 10));
    double london = a.angle_qibla;
    // Calls the listener callback directly, as the location manager would on a new fix.
    a.onLocationChanged(fix(GPS, -6.2088, 106.8456, 10));
    // Jakarta's angle lies above π/2, far from London's -0.41, so the two arrows cannot overlap.
    assertTrue(a.angle_qibla > Math.PI / 2);
    assertTrue(green(arrowPixel(a, a.angle_qibla)));
    // Proves the bitmap is redrawn afresh rather than painted over the previous arrow.
    assertFalse("the old arrow is gone", green(arrowPixel(a, london)));
  }

  /**
   * Parses the three labels as minutes after midnight, asserting each "Name: H:MM" form and
   * sunrise < noon < sunset; e.g. "Noon: 12:05" gives 725.
   */
  private static int[] sunMinutes(MainActivity a) {
    int[] minutes = new int[3];
    String[] names = {"Sunrise", "Noon", "Sunset"};
    int[] ids = {R.id.textView1, R.id.textView2, R.id.textView3};
    for (int i = 0; i < 3; i++) {
      String field = text(a, ids[i]).trim();
      assertTrue(field, field.matches(names[i] + ": \\d{1,2}:\\d\\d"));
      // Skips the name plus the two characters ": ".
      String[] hm = field.substring(names[i].length() + 2).split(":");
      minutes[i] = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }
    assertTrue(minutes[0] < minutes[1] && minutes[1] < minutes[2]);
    return minutes;
  }

  @Test
  public void sunTimesAndTitleAreToday() {
    // The default zone is swapped here and restored in finally so later tests see the original
    // zone.
    TimeZone zone = TimeZone.getDefault();
    TimeZone.setDefault(TimeZone.getTimeZone("Europe/London")); // its offset at the epoch was +1 h
    try {
      MainActivity a = start(false, fix(GPS, 51.5074, -0.1278, 10));
      // solar noon is 12:00 local mean time, give or take the equation of time's 17 minutes
      double offsetHours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
      // Local solar noon is 720 minutes plus 4 minutes per degree between the zone meridian
      // (offset × 15°) and the observer; with +1 h at -0.1278° that is 720 + (15 + 0.1278) × 4 ≈
      // 780.5.
      assertEquals(720 + (offsetHours * 15 + 0.1278) * 4, sunMinutes(a)[1], 17);
      // Today's date in the default locale's short day and month names.
      assertEquals("My Qibla - " + new SimpleDateFormat("EE MMM dd, yyyy").format(new Date()), a.getTitle().toString());

      // A site 400 m below sea level must still give parseable, ordered sunrise, noon and sunset.
      Location belowSea = fix(GPS, 31.5, 35.5, 10);
      belowSea.setAltitude(-400);
      a.TheBestLocation = belowSea;
      a.CalculateSunRiseSunSet();
      sunMinutes(a);
    } finally {
      TimeZone.setDefault(zone);
    }
  }

  @Test
  public void orientationTurnsTheCompassAboutItsCentre() {
    MainActivity a = start(false);
    // Twenty identical readings give any smoothing of the orientation time to settle on 30°.
    for (int i = 0; i < 20; i++) {
      send(Sensor.TYPE_ORIENTATION, 30, 0, 0);
    }
    Matrix expected = new Matrix();
    // Azimuth 30 should turn the compass by -30° about (100,100), the same centre arrowPixel uses.
    expected.setRotate(-30, 100, 100);
    float[] want = new float[9], got = new float[9];
    expected.getValues(want);
    ((ImageView) a.findViewById(R.id.imageView1)).getImageMatrix().getValues(got);
    for (int i = 0; i < 9; i++) {
      assertEquals(want[i], got[i], 1e-3);
    }
  }

  @Test
  public void magneticMeterDrawsGreenUnder50AndRedAbove60() {
    MainActivity a = start(false);
    // (30,0,0) has magnitude 30, under 50, so the bar sampled at (40,20) must be green.
    send(Sensor.TYPE_MAGNETIC_FIELD, 30, 0, 0);
    assertTrue(green(pixel(a, R.id.imageView2, 40, 20)));
    boolean textDrawn = false;
    // Scans the strip right of the bar for strongly red pixels, where the reading's text should be
    // drawn.
    for (int x = 108; x < 170; x++) {
      for (int y = 8; y < 31; y++) {
        textDrawn |= Color.red(pixel(a, R.id.imageView2, x, y)) > 200;
      }
    }
    assertTrue("30uT drawn after the bar", textDrawn);
    send(Sensor.TYPE_MAGNETIC_FIELD, 70, 0, 0);
    assertTrue(red(pixel(a, R.id.imageView2, 40, 20)));
    // readings from 50 to 60 keep the last colour
    send(Sensor.TYPE_MAGNETIC_FIELD, 0, 55, 0);
    assertTrue(red(pixel(a, R.id.imageView2, 40, 20)));
  }

  @Test
  public void instructionMenuOpensTheHelpDialog() {
    MainActivity a = start(false);
    // Menu.FIRST is the instructions item and Menu.FIRST + 1 the About item.
    shadowOf(a).clickMenuItem(Menu.FIRST);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("no magnets"));
    assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the queued dismissal, so isShowing turns false.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void aboutMenuShowsVersionAndTexts() {
    MainActivity a = start(false);
    shadowOf(a).clickMenuItem(Menu.FIRST + 1);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("MyQibla", shadowOf(dialog).getTitle().toString());
    // Expects the manifest's versionName to be 1.0.
    assertEquals("Version 1.0", ((TextView) dialog.findViewById(R.id.version)).getText().toString());
    ViewGroup about = (ViewGroup) shadowOf(dialog).getView();
    // Child 1 of the about layout is expected to hold about_text1.
    assertEquals(app.getString(R.string.about_text1), ((TextView) about.getChildAt(1)).getText().toString());
  }

  @Test
  public void secondVariantLayersTheCompassAndWarnsOfStrongFields() {
    MainActivity a = start(true);
    ImageView compass = (ImageView) a.findViewById(R.id.imageView1);
    assertTrue(bitmap(compass.getDrawable()).sameAs(resource(R.drawable.compass)));
    // Only after a fix does the compass become three layers: background, compass and qibla marker,
    // bottom to top.
    a.onLocationChanged(fix(GPS, 51.5074, -0.1278, 10));
    LayerDrawable layers = (LayerDrawable) compass.getDrawable();
    assertEquals(3, layers.getNumberOfLayers());
    assertTrue(bitmap(layers.getDrawable(0)).sameAs(resource(R.drawable.compass_bg)));
    assertTrue(bitmap(layers.getDrawable(1)).sameAs(resource(R.drawable.compass)));
    assertTrue(bitmap(layers.getDrawable(2)).sameAs(resource(R.drawable.compass_qibla)));

    send(Sensor.TYPE_MAGNETIC_FIELD, 70, 0, 0);
    TextView warning = (TextView) a.findViewById(R.id.textView0);
    // A reading of 70 shows the orange warning, and 50 clears it to an empty text.
    assertTrue(text(a, R.id.textView0).startsWith("Strong Magnetic Field!"));
    assertEquals(a.color_orange, warning.getCurrentTextColor());
    send(Sensor.TYPE_MAGNETIC_FIELD, 50, 0, 0);
    assertEquals("", text(a, R.id.textView0));
  }

  @Test
  public void convertSecsRoundsUpAMinuteAndCarriesIntoTheHour() {
    MainActivity a = start(false);
    // Longitude of the zone's meridian at 15° per hour of offset, e.g. +1 h gives 15°; the fix is
    // placed there before ConvertSecs is called.
    double zoneLongitude = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000 / 3600.0 * 15.0;
    a.TheBestLocation = fix(GPS, 0, zoneLongitude, 10);
    // 3630 s is 1 h plus 30 s and stays 1:00, 3631 rounds up to 1:01, and 7171 (1 h 59 min 31 s)
    // carries into 2:00.
    assertEquals("1:00", a.ConvertSecs(3600 + 30));
    assertEquals("1:01", a.ConvertSecs(3600 + 31));
    assertEquals("2:00", a.ConvertSecs(7200 - 29));
  }

  @Test
  public void qiblaSideFollowsEastOrWestOfMecca() {
    MainActivity a = start(false);
    // Cairo's expected angle is -0.704876 and Karachi's 3.270800, beyond π.
    a.TheBestLocation = fix(GPS, 30.04, 31.24, 10); // Cairo, west
    a.CalculateGiblaAngle();
    assertEquals(-0.704876, a.angle_qibla, 1e-5);
    a.TheBestLocation = fix(GPS, 24.86, 67.0, 10); // Karachi, east
    a.CalculateGiblaAngle();
    assertEquals(3.270800, a.angle_qibla, 1e-5);
    // Honolulu lies east of Mecca only across the far side of the globe, and its angle must still
    // land above π/2.
    a.TheBestLocation = fix(GPS, 21.31, -157.86, 10); // Honolulu, east the long way round
    a.CalculateGiblaAngle();
    assertTrue(a.angle_qibla > Math.PI / 2);
  }
}
