/*
 * Shows a compass image that turns against the device's orientation sensor, with a direction arrow
 * and sun times worked out from the best available location. onResume registers the sensor
 * listener and location updates, picks the most accurate last-known fix, then runs
 * CalculateGiblaAngle, DrawQiblaArrow and CalculateSunRiseSunSet in that order, because the arrow
 * reads angle_qibla. Later fixes arrive in onLocationChanged, which redoes only the angle and the
 * arrow. The inner MySensors listener rotates the compass through the shared ImageMatrix and
 * stores the field strength in EMF for UpdateEMFLevel to draw. MyQibla_V2 switches between two
 * image sets and two ways of showing the field strength.
 */
package com.dorrivio.myqibla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class MainActivity extends Activity implements LocationListener, DialogInterface.OnClickListener {

  /**
   * Chooses between two UI styles across the class; with false, onCreate loads mekka,
   * DrawQiblaArrow paints an arrow into a bitmap, and UpdateEMFLevel draws a bar rather than a
   * warning.
   */
  public boolean MyQibla_V2 = false;

  /**
   * Counts the fixes delivered to onLocationChanged.
   */
  int LocationCounter = 0;

  private static final int MENU_HELP = Menu.FIRST;
  private static final int MENU_ABOUT = Menu.FIRST + 1;

  private SensorManager mSensorManager;
  private MySensors mMySensors;
  LocationManager lm;

  StringBuilder sb;
  int counter;
  /**
   * Every calculation method dereferences this, so they run only once it is non-null; onResume
   * sets it and every onLocationChanged call replaces it.
   */
  Location TheBestLocation = null;
  /**
   * Radians counted counter-clockwise from screen right, so pi/2 points to the top of the image;
   * CalculateGiblaAngle writes it and DrawQiblaArrow reads it.
   */
  public double angle_qibla;
  /**
   * EMF is the magnetic field magnitude, written by MySensors and read by UpdateEMFLevel.
   */
  double Rx, Ry, Rz, EMF;
  Matrix ImageMatrix;
  /**
   * Pivot for the sensor rotation in MySensors and origin of the arrow in DrawQiblaArrow; the 150
   * values in onCreate and DrawQiblaArrow are locals, so these fields stay at 100.
   */
  int Center_X = 100;
  int Center_Y = 100;
  Paint paint;
  TextView tv[];
  TextView tv_wrn;
  ImageView ImageCompass;
  int color_orange = Color.argb(200, 255, 106, 0);

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    if (MyQibla_V2) {
      // get mecca image drawable and set alpha
      Drawable background_image = getResources().getDrawable(R.drawable.mecca_2);
      // 250 of 255 keeps the image almost opaque.
      background_image.setAlpha(250);
    }
    else {
      // get mecca image drawable and set alpha
      Drawable background_image = getResources().getDrawable(R.drawable.mekka);
      background_image.setAlpha(250);
    }

    tv_wrn = (TextView)this.findViewById(R.id.textView0);
    tv = new TextView[3];
    tv[0] = (TextView)this.findViewById(R.id.textView1);
    tv[1] = (TextView)this.findViewById(R.id.textView2);
    tv[2] = (TextView)this.findViewById(R.id.textView3);
    // The three lines stay blank until CalculateSunRiseSunSet fills them.
    for(int i = 0; i < 3; i++)
    {
      tv[i].setText("");
      tv[i].setTextSize(18);
      tv[i].setTextColor(Color.WHITE);
    }

    // Get an instance of Compass Image
    ImageCompass = (ImageView)findViewById(R.id.imageView1);
    if (MyQibla_V2) {
      ImageCompass.setImageResource(R.drawable.compass);
    }

    // Get an instance of the SensorManager
    mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    // create our sensor listener
    mMySensors = new MySensors(this);

    // Get and instance of LocationManager
    lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

    // setup colour circle indicator
    paint = new Paint();
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    paint.setColor(Color.argb(128, 0, 255,0));

    // rotate compass image
    ImageCompass.setScaleType(ImageView.ScaleType.MATRIX);
    // This 45 degree turn lasts only until the first orientation reading replaces the matrix.
    ImageMatrix = ImageCompass.getImageMatrix();
    ImageMatrix.reset(); //reset to default
    int Center_X = 150;
    int Center_Y = 150;
    ImageMatrix.setRotate((float)45, Center_X, Center_Y);
    ImageCompass.setImageMatrix(ImageMatrix);

  }

  @Override
  protected void onResume() {
    super.onResume();
    // The three ids are OR-ed into one bitmask for the legacy SensorListener API; accelerometer
    // readings arrive, but onSensorChanged ignores them.
    mSensorManager.registerListener(mMySensors,
                                    SensorManager.SENSOR_ORIENTATION | SensorManager.SENSOR_ACCELEROMETER
                                    | SensorManager.SENSOR_MAGNETIC_FIELD,
                                    SensorManager.SENSOR_DELAY_FASTEST);
    // 60000 millisec = 1 minute
    lm.requestLocationUpdates (LocationManager.NETWORK_PROVIDER, 60000, 0, this);
    // Both providers report at most once a minute with no distance threshold, and both deliver to
    // onLocationChanged.
    lm.requestLocationUpdates (LocationManager.GPS_PROVIDER, 60000, 0, this);

    // Get the best location in terms of accuracy from current set
    List<String> matchingProviders = lm.getAllProviders();
    // Starting at 99999 m, any fix with a smaller accuracy radius wins, and on ties the first
    // provider listed is kept. If every provider returns null, TheBestLocation keeps its earlier
    // value.
    float bestAccuracyInMeters = 99999;
    for (String provider: matchingProviders) {
      Location LastKnownLocation = lm.getLastKnownLocation(provider);
      if(LastKnownLocation != null){
        float LastKnownLocation_accuracy = LastKnownLocation.getAccuracy();
        if (LastKnownLocation_accuracy < bestAccuracyInMeters) {
          TheBestLocation = LastKnownLocation;
          bestAccuracyInMeters = LastKnownLocation_accuracy;
        }
      }
    }
    // Order matters here: DrawQiblaArrow reads the angle_qibla that was just set.
    if (TheBestLocation != null) {
      CalculateGiblaAngle();
      DrawQiblaArrow();
      CalculateSunRiseSunSet();
    }
  }

  @Override
  protected void onStop() {
    // Sensors are released here, while location updates stop in onPause, so each onResume
    // registers both again.
    mSensorManager.unregisterListener(mMySensors);
    super.onStop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // help menu item
    MenuItem menuHelp = menu.add(Menu.NONE, MENU_HELP, Menu.NONE, "Instruction");
    menuHelp.setIcon(android.R.drawable.ic_menu_info_details);

    // about menu item
    MenuItem menuAbout = menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
    menuAbout.setIcon(android.R.drawable.ic_menu_info_details);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_HELP:
        DisplayHelpMessage();
        break;
      case MENU_ABOUT:
        Utils.showAboutDialog(this);
        break;
    }
    // Returning true marks every selection as handled, including ids not matched above.
    return true;
  }

  private void DisplayHelpMessage()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setIcon(android.R.drawable.ic_dialog_info);
    builder.setTitle("Instruction");

    String message = "<html><body> <p> To get the best accuracy, please make sure that.  </p> </p> "
           + "\u2022 There is no magnets, electric and electronic devices within 1 meter.</p> "
            + "<p> \u2022 If the Magnetic field meter turns RED then change your location and re-run the application. </p> "
            + "<p> \u2022 Move arond a few meters and double check Qibla direction, if the direciton "
            + "doesn't change then you are good. </p> </li> </p> </html><body>";
    // Html.fromHtml turns the markup into styled text for the dialog.
    builder.setMessage(Html.fromHtml(message));
    // The onClick listener does nothing, so OK just closes the dialog.
    builder.setPositiveButton("OK", this);
    AlertDialog alert = builder.create();
    alert.show();

  }

  public void onClick(DialogInterface dialog, int which) {
  }

  /*=================================================================*/
  // Julian day from a Gregorian date (day may carry a fraction)
  private double calculateJulianDay(int year, int month, double day) {
    // January and February count as months 13 and 14 of the previous year, which keeps the
    // 30.6-day month term regular; month 13 gives (int)(30.6*14) = 428.
    if (month <= 2)  {
      year -= 1;
      month += 12;
    }
    // year/100 is already integer division, so floor changes nothing; for 1999, a is 19 and b is 2
    // - 19 + 4 = -13.
    int a = (int)Math.floor(year/100);
    int b = 2 - a + a/4;
    return (int)(365.25*(year+4716)) + (int)(30.6*(month+1)) + day + b - 1524.5;
  }

  public double JulianDay()
  {
    // Get current time
    TimeZone tz = TimeZone.getTimeZone("GMT");
    // The fields are read in GMT, so jd is a UT Julian day that includes the time-of-day fraction.
    GregorianCalendar calendar = new GregorianCalendar(tz);
    double jd = calculateJulianDay(calendar.get(Calendar.YEAR),
                                   calendar.get(Calendar.MONTH)+1,
                                   calendar.get(Calendar.DAY_OF_MONTH) +
                                   calendar.get(Calendar.HOUR_OF_DAY)/24.0 +
                                   calendar.get(Calendar.MINUTE)/1440.0 +
                                   calendar.get(Calendar.SECOND)/86400.0 +
                                   calendar.get(Calendar.MILLISECOND)/86400000.0);

    final String DATE_FORMAT = "EE MMM dd, yyyy";
    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    String CurrDate = sdf.format(calendar.getTime());
    // As a side effect, the title shows the date formatted in the formatter's default zone, which
    // may differ from the GMT fields used for jd.
    setTitle("My Qibla - " + CurrDate);

    return jd;
  }

  public void CalculateSunRiseSunSet()
  {
    // This follows the standard sunrise equation, and l_w is longitude counted positive to the
    // west.
    double J_constant = 2451545.0 + 0.0009; // J2000
    double l_w = -(TheBestLocation.getLongitude());
    double pi = Math.PI;
    double J_date = JulianDay();
    // n is not rounded, so J_star works out to exactly J_date + 0.5, and the solar position is
    // evaluated half a day after now.
    double n = J_date - J_constant - (l_w/360.0) + 0.5;
    double J_star = J_constant + (l_w / 360.0) + n;
    // M is the mean anomaly in degrees, C the equation of the centre and Lambda the ecliptic
    // longitude; % keeps M and Lambda below 360 for positive inputs.
    double M =( 357.5291 + 0.98560028 * (J_star - J_constant)) % 360.0;
    double C = 1.9148 * Math.sin(pi * M/180.0) + 0.02 * Math.sin(2*pi*M/180.0) + 0.0003 * Math.sin(3*pi*M/180.0);
    double Lambda = (M + 180.0 + 102.9372 + C) % 360.0;
    double J_transit = J_star + 0.0053 * Math.sin(pi*M/180.0) - 0.0069 * Math.sin(2*pi*Lambda/180.0);
    // Declination comes from Lambda with an axial tilt of 23.45 degrees.
    double Delta = Math.asin(Math.sin(pi*Lambda/180.0) * Math.sin(pi*23.45/180.0))*180.0/pi;
    double Omega = TheBestLocation.getLatitude();
    // Zero or negative altitude adds nothing; at 100 m, sqrt gives 10 and the correction is
    // -2.076*10/60 = -0.346 degrees, so the sun counts as set at -1.176 degrees.
    double Elevation_Corr = -2.076*Math.sqrt(Math.max(0.0, TheBestLocation.getAltitude()))/60.0;
    double solar_disc_correction = -0.83 + Elevation_Corr;
    // Omega_0 is the hour angle of sunrise and sunset. When the acos argument falls outside [-1,
    // 1], as when the sun never sets or never rises, the result is NaN, and the int casts below
    // turn NaN into 0.
    double Omega_0 = Math.acos((Math.sin(pi * solar_disc_correction/180.0) - Math.sin(pi*Omega/180.0)*Math.sin(pi*Delta/180.0))/
                          (Math.cos(pi*Omega/180.0)*Math.cos(pi*Delta/180.0)))*180.0/pi;

    // The hour angle moves 15 degrees per hour, so Omega_0 = 90 gives 12 h, which is 43200 s and
    // formats as 12:0:0 with no zero padding.
    int day_length_secs = (int)((2.0*Omega_0/15.0)*3600.0);
    int mins = (day_length_secs/60) % 60;
    int hours = day_length_secs/3600;
    int secs = day_length_secs - hours*3600 - mins*60;

    DecimalFormat twoPlaces = new DecimalFormat("0.00");
    StringBuilder tmp = new StringBuilder("Duration of Day at (");
    tmp.append(twoPlaces.format(l_w)).append(",").append(twoPlaces.format(Omega));
    tmp.append("): ").append(hours).append(":").append(mins).append(":").append(secs);

    double J_set = J_constant + ((Omega_0+l_w)/360.0) + n + 0.0053*Math.sin(pi*M/180.0) - 0.0069 * Math.sin(2*pi*Lambda/180.0);
    // Sunrise mirrors sunset about the transit, so the two events lie equally far from noon.
    double J_rise = J_transit - (J_set - J_transit);

    // Seconds from the current instant to each event, before ConvertSecs moves them to
    // the phone's zone.
    int today_set = (int)((J_set - J_date)*86400.0);
    int today_rise = (int)((J_rise - J_date)*86400.0);
    int today_noon = (int)((J_transit - J_date)*86400.0);

    String Sun_rise = ConvertSecs(today_rise);
    String Sun_set  = ConvertSecs(today_set);
    String Sun_noon = ConvertSecs(today_noon);

    tv[0].setText("             Sunrise: " + Sun_rise);
    tv[1].setText("             Noon: " + Sun_noon);
    tv[2].setText("             Sunset: " + Sun_set);
  }

  /*================ ConvertSecs =========================*/
  public String ConvertSecs(int InSecs)
  {
    Calendar cal = Calendar.getInstance();

    // The zone offset now, daylight saving included, is turned into degrees at 15 degrees per
    // hour, e.g. 3600000 ms gives 1 h and 15.0 degrees.
    double TimeZone_Lon = cal.getTimeZone().getOffset(cal.getTimeInMillis())/1000/3600.0*15.0;
    // diff_sec is the gap between the fix's longitude and the zone's longitude, in seconds. For
    // example, longitude 30 in a +1 h zone gives diff 15 and diff_sec 3600, so InSecs 7200 becomes
    // tmp 3600 and the result 1:00.
    double diff = TheBestLocation.getLongitude() - TimeZone_Lon;
    int diff_sec = (int)(diff/15.0*3600.0);

    int tmp = InSecs - diff_sec;
    StringBuilder sb = new StringBuilder();
    int mins = (tmp/60) % 60;
    int hours = tmp/3600;
    int secs = tmp - hours*3600 - mins*60;

    // More than 30 leftover seconds round the minute up; exactly 30 rounds down.
    if(secs > 30)
      mins = mins + 1;

    // rounding up may carry into the next hour
    if (mins == 60) {
      mins = 0;
      hours = hours + 1;
    }

    String mins_str = Integer.toString(mins);
    // Only the minutes are padded to two digits; hours print as they are.
    if (mins < 10)
      mins_str = "0" + Integer.toString(mins);

    sb.append(hours).append(":").append(mins_str);
    return sb.toString();
  }

  /*================= CalculateGiblaAngle() ===========================*/
  public void CalculateGiblaAngle()
  {
    double pi = Math.PI;
    // Two fixed reference points, (lat_n, lon_n) and (lat_q, lon_q), form a spherical triangle
    // with the current fix, all converted to radians.
    double lat_n = 84.9 * pi/180;
    double lon_n = 131.0 * pi/180;

    double lat_1 = TheBestLocation.getLatitude() * pi/180;
    double lon_1 = TheBestLocation.getLongitude() * pi/180;

    double lat_q = 21.4225 * pi/180;
    double lon_q = 39.8261 * pi/180;

    // Calculate arc lengths
    double Sigma_1_q = Math.acos((Math.sin(lat_1) * Math.sin(lat_q)) + (Math.cos(lat_q) * Math.cos(lat_1) * Math.cos(lon_1 - lon_q)));
    // Each Sigma is the central angle between two points by the spherical law of cosines, so it
    // lies in [0, pi].
    double Sigma_q_n = Math.acos((Math.sin(lat_q) * Math.sin(lat_n)) + (Math.cos(lat_q) * Math.cos(lat_n) * Math.cos(lon_q - lon_n)));
    double Sigma_1_n = Math.acos((Math.sin(lat_1) * Math.sin(lat_n)) + (Math.cos(lat_1) * Math.cos(lat_n) * Math.cos(lon_1 - lon_n)));

    // The law of cosines for sides gives the angle at the current fix between the arcs towards the
    // two reference points, in [0, pi]. When the fix coincides with a reference point, a sine in
    // the denominator is zero and the result is NaN.
    double earth_radius = 6335.439;

    // calculate azimouth
    angle_qibla = Math.acos((Math.cos(Sigma_q_n) - Math.cos(Sigma_1_q)*Math.cos(Sigma_1_n))/(Math.sin(Sigma_1_q)*Math.sin(Sigma_1_n)));

    double d = earth_radius * Sigma_1_q;
    // The side of q, east or west the shorter way round, picks the sign. Adding to pi/2 makes the
    // result count counter-clockwise from screen right, so pi/2 is straight up in DrawQiblaArrow.
    if (Math.sin(lon_q - lon_1) < 0)
      angle_qibla = (0.5*pi) +  angle_qibla;
    else
      angle_qibla = (0.5*pi) - angle_qibla;
  }


  /*================= DrawQiblaArrow() ===========================*/
  public void DrawQiblaArrow()
  {
    // Each call rebuilds from the unmarked drawable, so earlier arrows never pile up.
    if (!MyQibla_V2) {
      // The arrow is painted onto a bitmap copy of the plain compass image, and that copy replaces
      // the image now shown.
      Bitmap bmp0 = drawableToBitmap(getResources().getDrawable(R.drawable.compassnew));
      Canvas c0 = new Canvas(bmp0);

      Paint arrowPaint = new Paint();
      arrowPaint.setStyle(Paint.Style.FILL);
      arrowPaint.setStrokeWidth(4);
      arrowPaint.setColor(Color.argb(100, 0, 255,0));

      // With scale 0.67 the radii are about 60.3, 75.0 and 90.5 px from the centre.
      float scale = (float)0.67;
      float r0 = 90*scale;
      float r1 = 112*scale;
      float r2 = 135*scale;
      float span_angle_1 = (float)0.13;  // in radian
      float span_angle_2 = (float)0.22;  // in radian

      // Each sine and cosine pair places a point at some radius along a direction. Offsets of 0.13
      // rad either side give the shaft edges, 0.22 rad gives the barbs, and the unshifted angle
      // gives the tip.
      float sq = (float) Math.sin(angle_qibla);
      float cq = (float) Math.cos(angle_qibla);
      float sq_l = (float) Math.sin(angle_qibla - span_angle_1);
      float cq_l = (float) Math.cos(angle_qibla - span_angle_1);
      float sq_r = (float) Math.sin(angle_qibla + span_angle_1);
      float cq_r = (float) Math.cos(angle_qibla + span_angle_1);

      float sq_l2 = (float) Math.sin(angle_qibla - span_angle_2);
      float cq_l2 = (float) Math.cos(angle_qibla - span_angle_2);
      float sq_r2 = (float) Math.sin(angle_qibla + span_angle_2);
      float cq_r2 = (float) Math.cos(angle_qibla + span_angle_2);


      // y is subtracted because canvas y grows downward, which makes larger angles turn
      // counter-clockwise on screen.
      float x0 =  Center_X + r0 * cq_l;
      float y0 =  Center_Y - r0 * sq_l;
      float x1 =  Center_X + r0 * cq_r;
      float y1 =  Center_Y - r0 * sq_r;

      float x2 =  Center_X + r1 * cq_r;
      float y2 =  Center_Y - r1 * sq_r;
      float x3 =  Center_X + r1 * cq_r2;
      float y3 =  Center_Y - r1 * sq_r2;

      float x4 =  Center_X + r2 * cq;
      float y4 =  Center_Y - r2 * sq;

      float x5 =  Center_X + r1 * cq_l2;
      float y5 =  Center_Y - r1 * sq_l2;
      float x6 =  Center_X + r1 * cq_l;
      float y6 =  Center_Y - r1 * sq_l;

      // The seven points trace the shaft, right barb, tip and left barb, and the FILL style closes
      // the outline back to (x0, y0).
      Path path = new Path();
      path.moveTo (x0, y0);
      path.lineTo (x1, y1);
      path.lineTo (x2, y2);
      path.lineTo (x3, y3);
      path.lineTo (x4, y4);
      path.lineTo (x5, y5);
      path.lineTo (x6, y6);
      c0.drawPath(path, arrowPaint);

      // The arrow is part of the bitmap, so the sensor rotation turns it together with the compass
      // face.
      ImageCompass.setImageBitmap(bmp0);
    }
    else {
      Resources r = this.getResources();
      ImageCompass.setImageDrawable(r.getDrawable(R.drawable.compass_qibla));
      // rotate compass image
      ImageCompass.setScaleType(ImageView.ScaleType.MATRIX);
      ImageMatrix = ImageCompass.getImageMatrix();
      ImageMatrix.reset(); //reset to default
      int Center_X = 150;
      int Center_Y = 150;
      ImageMatrix.setRotate((float)45, Center_X, Center_Y);
      ImageCompass.setImageMatrix(ImageMatrix);
      ImageCompass.invalidate();

      // Layers draw in index order, so the current compass_qibla image sits on top of compass and
      // compass_bg.
      Drawable[] layers = new Drawable[3];
      layers[0] = r.getDrawable(R.drawable.compass_bg);
      layers[1] = r.getDrawable(R.drawable.compass);
      layers[2] = ImageCompass.getDrawable();

      LayerDrawable layerDrawable = new LayerDrawable(layers);
      ImageCompass.setImageDrawable(layerDrawable);
    }
  }

  public static Bitmap drawableToBitmap(Drawable drawable)
  {
    // The bitmap takes the drawable's intrinsic size, which must be positive; ARGB_8888 keeps
    // transparency so the painted arrow blends with the image.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  // Listener for orientation and magnetic field readings
  private class MySensors extends View implements SensorListener {
    /**
     * Extends View only to get a Context-backed object; it is not added to any layout and serves
     * as the SensorListener registered in onResume.
     */
    public MySensors(Context context) {
      super(context);
    }
    public void onSensorChanged(int sensor, float[] values) {
      if (sensor == SensorManager.SENSOR_ORIENTATION){
        //rotate compass image
        ImageCompass.setScaleType(ImageView.ScaleType.MATRIX);
        ImageMatrix = ImageCompass.getImageMatrix();
        ImageMatrix.reset(); //reset to default
        // values[0] is the azimuth in degrees. Rotating by its negative keeps the image fixed to
        // the earth as the device turns, pivoting at (Center_X, Center_Y).
        ImageMatrix.setRotate(-values[0], Center_X, Center_Y);
        ImageCompass.setImageMatrix(ImageMatrix);
        ImageCompass.invalidate();
      }

      // get the lasted Magnetic Field Strength
      if (sensor == SensorManager.SENSOR_MAGNETIC_FIELD)
      {
        // Caculate EMF strength in uT
        EMF = Math.sqrt(values[0]*values[0] + values[1]*values[1] + values[2]*values[2]);
        // V2 warns only above 50 and clears the warning otherwise; the other style redraws the bar
        // on every reading.
        if (MyQibla_V2) {
          if (EMF > 50.0)
            UpdateEMFLevel();
          else {
            tv_wrn.setText("");
          }
        }
        else {
          UpdateEMFLevel();
        }
      }
    }

    public void onAccuracyChanged(int sensor, int accuracy) {
    }

  }

  public void onLocationChanged(final Location loc)
  {
    // Each fix replaces the stored one without any accuracy comparison, and sun times are not
    // recomputed here.
    TheBestLocation = loc;
    LocationCounter = LocationCounter + 1;
    CalculateGiblaAngle();
    DrawQiblaArrow();
  }

  @Override
  protected void onPause() {
    // Stops both providers registered in onResume.
    lm.removeUpdates(this);
    super.onPause();
  }

  public void onProviderDisabled(String provider){
  }

  public void onProviderEnabled(String provider){
  }

  /* This is called when the provider status alters */
  public void onStatusChanged(String provider, int status, Bundle extras){
  }

  public void UpdateEMFLevel()
  {
    if (MyQibla_V2) {
        // Fades the warning from opaque to invisible over one second, restarting on each strong
        // reading.
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1000);
        tv_wrn.setText("Strong Magnetic Field! Reposition & re-run MyQibla");
        tv_wrn.setTextColor(color_orange);
        tv_wrn.startAnimation(animation);
    }
    else
    {
      DecimalFormat noDigit = new DecimalFormat("0");

      // Reloading the indicator resource each time gives a fresh bitmap, so the previous bar is
      // not drawn over.
      ImageView ImageMagneticIndicator = (ImageView)findViewById(R.id.imageView2);
      ImageMagneticIndicator.setImageResource(R.drawable.magnetic_indicator);
      Bitmap bmp2 = MainActivity.drawableToBitmap(ImageMagneticIndicator.getDrawable());
      Canvas c2 = new Canvas(bmp2);

      // Between 50 and 60 uT the shared paint keeps whichever colour it last had, so the bar
      // changes colour only after crossing the opposite limit.
      if (EMF < 50){
      paint.setColor(Color.argb(128, 0, 255,0)); //GREEN color indicator
      }
      if (EMF > 60) {
      paint.setColor(Color.argb(128, 255, 0,0)); // RED color indicator
      }
      // display text value
      Paint textPaint = new Paint();
      textPaint.setColor(Color.WHITE);
      textPaint.setTextSize(25);

      int x1 = 25;
      int y1 = 5;
      // Width grows with the square root of the field: EMF 49 gives 15*7 + 25 = 130 px.
      int x2 = (int) (15.0 *Math.sqrt(EMF)) + 25;
      int y2 = 35;

      c2.drawRect(x1, y1, x2, y2, paint);
      // noDigit uses the pattern "0", so 48.7 is drawn as "49uT".
      c2.drawText(noDigit.format(EMF) + "uT", x2, 30, textPaint); // drawing text over bar
      ImageMagneticIndicator.setImageBitmap(bmp2);
      ImageMagneticIndicator.invalidate();
    }
  }

}
