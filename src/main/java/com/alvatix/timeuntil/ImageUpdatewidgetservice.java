/*
 * Refreshes the image countdown home-screen widgets. For each widget id in the starting intent, it
 * picks a countdown from the comma-joined lists in WidgetDataStore and renders its title and
 * remaining or elapsed time into RemoteViews on a worker thread. The background image loads
 * through Picasso on the main thread. Repeating countdowns that have passed are rolled forward and
 * written back to the store. The static helpers count whole years, leftover milliseconds and
 * weekdays for the Timer and Workdays display modes. After queuing the work it records the update
 * minute, schedules its own next run at the start of the next minute unless told not to, and stops
 * itself.
 */
package com.alvatix.timeuntil;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Calendar;

public class ImageUpdatewidgetservice extends Service {

	/**
	 * Set from the DONOTSCHEDULEALARM extra on every start; when true, the self-rescheduling alarm
	 * at the end of onStartCommand is skipped.
	 */
	boolean doNotScheduleAlarm;
	/**
	 * True when the store holds no countdowns; then no worker threads start and each widget shows
	 * the empty-state message instead.
	 */
	boolean noCountdowns = false;
	/**
	 * Cached alarm PendingIntent; once set, later starts on the same service instance reuse it
	 * along with the widget ids it was built with.
	 */
	private PendingIntent alarmintent = null;

	// Counts whole years between the given time and now, taking leap years into account.
	public static long countYearsBetween( long time )
	{
		long numberofyears = 0;
		
		// bday walks forward one year per step from the earlier of the two instants toward the
		// later one.
		Calendar bday = Calendar.getInstance();
		bday.setTimeInMillis(time);
		
		Calendar initialyear = Calendar.getInstance();
		
		Calendar finalyear = Calendar.getInstance();
		
		finalyear.setTimeInMillis(bday.getTimeInMillis());
		
		Calendar now = Calendar.getInstance();
		
		// For a future time the roles swap: the walk starts at the current time and ends at the
		// target, so past and future times give a count of the same kind.
		if ( bday.getTimeInMillis() > now.getTimeInMillis() )
		{
			now.setTimeInMillis(bday.getTimeInMillis());
			bday.setTimeInMillis(System.currentTimeMillis());
			finalyear.setTimeInMillis(System.currentTimeMillis());
		}
		
		while ( bday.getTimeInMillis() <= now.getTimeInMillis() )
		{
			// finalyear equals bday at the top of each pass, so after this add it is the end point
			// of a plain 365-day step, which the else-if test inspects.
			finalyear.add(Calendar.DAY_OF_YEAR, 365 );
			
			// A step is 366 days when bday sits in a leap year on or before day 60, or when bday
			// plus 365 days lands on or after Feb 29 of a leap year. Otherwise it is 365 days.
			if (( bday.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 ) && ( bday.get(Calendar.DAY_OF_YEAR) <= 60 ))
			{
				initialyear.setTimeInMillis( bday.getTimeInMillis() );
				bday.add(Calendar.DAY_OF_YEAR, 366 );
				finalyear.setTimeInMillis( bday.getTimeInMillis() );
			}
			else if (( finalyear.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 ) && ( finalyear.get(Calendar.DAY_OF_YEAR) >= 60 ))
			{
				initialyear.setTimeInMillis( bday.getTimeInMillis() );
				bday.add(Calendar.DAY_OF_YEAR, 366 );
				finalyear.setTimeInMillis( bday.getTimeInMillis() );
			}
			else
			{
				initialyear.setTimeInMillis( bday.getTimeInMillis() );
				bday.add(Calendar.DAY_OF_YEAR, 365 );
				finalyear.setTimeInMillis( bday.getTimeInMillis() );
			}
			
			numberofyears++;
		}
		
		// The loop only exits after a step has carried bday past now, so that last step is not a
		// whole year. Example: a time 2.5 years ago takes three steps (to 1.5 years ago, to 0.5
		// years ago, then past now) and returns 2. A time equal to now takes one step and returns
		// 0.
		numberofyears = ( numberofyears - 1 );
		
		return numberofyears;
	}
	
	// Returns the milliseconds left over after the whole years between the given time and now.
	public static long getMillisAfterYears( long time )
	{
		Calendar initialyear = Calendar.getInstance();
		
		Calendar finalyear = Calendar.getInstance();
		
		Calendar bday = Calendar.getInstance();
		bday.setTimeInMillis(time);
		
		Calendar now = Calendar.getInstance();

		finalyear.setTimeInMillis(bday.getTimeInMillis());
		
		if ( bday.getTimeInMillis() > now.getTimeInMillis() )
		{
			now.setTimeInMillis(bday.getTimeInMillis());
			bday.setTimeInMillis(System.currentTimeMillis());
			finalyear.setTimeInMillis(System.currentTimeMillis());
		}
		
		// Same leap-aware walk as countYearsBetween, with the two 366-day cases merged into one
		// test.
		while ( bday.getTimeInMillis() <= now.getTimeInMillis() )
		{
			finalyear.add(Calendar.DAY_OF_YEAR, 365 );
			

			if ( (( bday.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 ) && ( bday.get(Calendar.DAY_OF_YEAR) <= 60 ) ) || (( finalyear.getActualMaximum(Calendar.DAY_OF_YEAR) == 366 ) && ( finalyear.get(Calendar.DAY_OF_YEAR) >= 60 )) )
			{
				initialyear.setTimeInMillis( bday.getTimeInMillis() );
				bday.add(Calendar.DAY_OF_YEAR, 366 );
				finalyear.setTimeInMillis( bday.getTimeInMillis() );
			}

			else
			{
				initialyear.setTimeInMillis( bday.getTimeInMillis() );
				bday.add(Calendar.DAY_OF_YEAR, 365 );
				finalyear.setTimeInMillis( bday.getTimeInMillis() );
			}
		}	
	
		// initialyear holds the start of the overshooting step, the last anniversary at or before
		// now, so this is the time elapsed since it. Example: for a time 2.5 years ago this is
		// about half a year in milliseconds. For a future time it is measured from the last
		// anniversary of the current time up to the target.
		long millis = ( now.getTimeInMillis() - initialyear.getTimeInMillis() );

		return millis;
	}

	// Counts the Monday to Friday days from now until the given time.
	public static int countWorkdaysUntil( long time )
	{
		Calendar currenttime = Calendar.getInstance();
		
		Calendar time1 = Calendar.getInstance();
		time1.setTimeInMillis(time);
		
		int workdays = 0;
		
		// Steps forward in fixed 86,400,000 ms increments and counts each step that lands on
		// Monday to Friday and still lies before the target; the starting day is never counted.
		// Example: from Friday noon to Tuesday 09:00 the steps land on Saturday, Sunday, Monday
		// and Tuesday noon, and only Monday counts, giving 1. A target at or before now returns 0.
		while ( currenttime.getTimeInMillis() < time1.getTimeInMillis() )
		{
			currenttime.add(Calendar.MILLISECOND, 86400000 );
			
			if ((currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))
			{
				if ( currenttime.getTimeInMillis() < time1.getTimeInMillis() )
				{
					workdays++;
				}
			}		
		}	
		
		return workdays;
	}

	// Counts the Monday to Friday days from the given time until now.
	public static int countWorkdaysSince( long time )
	{
		Calendar currenttime = Calendar.getInstance();
		
		Calendar time1 = Calendar.getInstance();
		time1.setTimeInMillis(time);
		
		int workdays = 0;
		
		// Mirror of countWorkdaysUntil walking backward: each step that lands on a weekday and is
		// still after the given time counts, and a time at or after now returns 0.
		while ( currenttime.getTimeInMillis() > time1.getTimeInMillis() )
		{
			currenttime.add(Calendar.MILLISECOND, -86400000 );
			
			if ((currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) || (currenttime.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY))
			{
				if ( currenttime.getTimeInMillis() > time1.getTimeInMillis() )
				{
					workdays++;
				}
			}		
		}	
		
		return workdays;
	}
	
	/**
	 * Widgets reach this service only through started intents, so binding is refused by returning
	 * null.
	 */
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();

		Log.d("WIDGETDEBUG", "OnCreateCalled");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("WIDGETDEBUG", "OnDestroyCalled");
	}

	/**
	 * Each call renders every listed widget against one shared timestamp, then reschedules and
	 * stops. The per-widget rendering keeps running on worker threads after stopSelf returns.
	 */
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		super.onStartCommand( intent , flags , startId );

		LocaleEditor.applyLocale(getBaseContext());
		
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		
		final int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

		// Skip scheduling the next update when asked to
		doNotScheduleAlarm = intent.getBooleanExtra("DONOTSCHEDULEALARM" , false);
		
		final long now = System.currentTimeMillis(); // We store the current time here so the widgets are all updated based on the same time

		WidgetDataStore store = new WidgetDataStore(getApplicationContext());
		store.open();
		// The store is read once per start. Names, times, texts and ids come back as comma-joined
		// lists, and each widget reads all four at the same position o.
		noCountdowns = store.getCount() == 0;
		String ftimes = "";
		String labels = "";
		String fieldsas = "";
		String imageids = "";
		if (!noCountdowns) {
			labels = store.getNames();
			ftimes = store.getTimes();
			fieldsas = store.getTexts();
			imageids = store.getIds();
		}
		store.close();
		final String[] flabels = labels.split(",", -1); // The -1 limit keeps trailing empty entries.
		final String[] fcustomtimes = ftimes.split(",", -1);
		final String[] fcountdowntitles = fieldsas.split(",", -1);
		final String[] fimageids = imageids.split(",", -1);
		

		final int N = widgetIds.length;

		for ( int i = 0; i < N; i++ )
		{
			final int appWidgetId = widgetIds[ i ];
			
			final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName() , R.layout.image_widget_layout);
			
			// The Handler is created on the thread running onStartCommand, which for a service is
			// the main thread. The Picasso load posted to it therefore runs there, while the rest
			// of the rendering runs on the worker thread.
			final Handler handler = new Handler();
			
			Runnable stuff = new Runnable() {

				public void run() {
					// Per-widget settings live in a preferences file named imagewidget plus the
					// widget id; the same file also holds the crop rectangle read below.
					SharedPreferences widgetsetup = getApplicationContext().getSharedPreferences("imagewidget" + String.valueOf(appWidgetId), 0);
					
					String field = widgetsetup.getString("field", "Failed to recieve field");
					String imageid = widgetsetup.getString("imageid", "-1");
					boolean showUpcomingEvent = widgetsetup.getBoolean("showupcoming", true);
					boolean transparentbg = widgetsetup.getBoolean("transparentbg", false);
					int o;
					// o indexes all four arrays and points either at the upcoming countdown or at
					// the one matching the stored image id.
					if (showUpcomingEvent) {
						o = ImageWidgetConfiguration.getUpcomingIndex(fcustomtimes);
					} else {
						o = ImageWidgetConfiguration.getSelectedIndex(fimageids, fcustomtimes, getApplicationContext(), imageid);
					}
					
					// When the chosen countdown carries a different image, the widget switches to
					// it and stores its id, so the crop is reset only on a real switch. Everything
					// read below (repeat, scrim, blur, rotation, image file) is keyed by the new
					// image id.
					if (!imageid.equals(fimageids[o])) {
						imageid = fimageids[o];
						ImageWidgetConfiguration.updateSelectedImage(widgetsetup);
						ImageWidgetConfiguration.storeImageId("imagewidget" + appWidgetId, imageid, getApplicationContext());
					}
					
					// -1 means the countdown does not repeat; otherwise the interval is stored in
					// milliseconds.
					long repeatinterval = getSharedPreferences(imageid + "repeat", 0).getLong("repeatMillis", -1L);
					
					// The entry at o is epoch milliseconds, or -1, which is checked just below.
					long fi = Long.parseLong(fcustomtimes[o]);
					
					String title = fcountdowntitles[o];
					String label = flabels[o];
					
					long finalofi = fi;
					
					Calendar mcal1 = Calendar.getInstance();
					mcal1.setTimeInMillis(finalofi);
					
					String contimes;
					
					boolean timesince = false;
					
					// A time of -1 shows the load-failure text and skips all time text, but the
					// click intent and widget update at the end still run.
					if (fi == -1)
					{
						views.setTextViewText(R.id.update, getString(R.string.Failed_to_load));
					}
					else
					{
					long diff = ( finalofi - now);
					
					// Zero or negative means the target has passed, so the view shows elapsed
					// time.
					if ( diff <= 0 )
					{
						timesince = true;
						diff = Math.abs(diff);
						
						if (repeatinterval != -1)
						{
							// Only whole days of the interval are used. Example: a weekly repeat
							// of 604,800,000 ms gives 7, so the date advances 7 days at a time
							// until it is no longer before now.
							long days = (((( repeatinterval / 1000 ) / 60 ) / 60 ) / 24);
							
							while (mcal1.getTimeInMillis() < now)
							{
								mcal1.add(Calendar.DATE, (int) days);
							}

							finalofi = mcal1.getTimeInMillis();

							SharedPreferences splock = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
							String dateformat = splock.getString("dateformat", "12/31/2015");
							String timeformat = splock.getString("timeformat", "13:00");
							
							contimes = Dateformateditor.formatDate(dateformat, timeformat, finalofi, getApplicationContext());

							diff = finalofi - now;
							final long rolledForwardTime = finalofi;
							final String finalimageid2 = imageid;
							
							// Store the rolled-forward date of the repeating countdown
							new Thread(new Runnable () {
							
							public void run() {
								// The image id doubles as the store row id. The new time and
								// formatted text are written on their own thread, so rendering
								// continues without waiting for the write.
								int fid = Integer.parseInt(finalimageid2);
								WidgetDataStore store2 = new WidgetDataStore(getApplicationContext());
								store2.open();
								store2.updateTime(fid, String.valueOf(rolledForwardTime));
								store2.updateText(fid, contimes);
								store2.close();
							}
							}).start();
							
							// The rolled date is not before now, so timesince is true only if it
							// equals now exactly. Otherwise the widget counts down to the next
							// occurrence, titled with its formatted date.
							timesince = diff <= 0;
							title = contimes;
						}
						
					} 
									
					// Scrim, blur and rotation settings are keyed by image id, so widgets showing
					// the same image share them; each defaults to 0 when unset.
					SharedPreferences ss = getSharedPreferences(imageid + "scrim", 0);
					float alpha = ss.getFloat("alpha", 0);
					
					SharedPreferences ssb = getSharedPreferences(imageid + "blur", 0);
					float radius = ssb.getFloat("radius", 0);
					
					ssb = getSharedPreferences(imageid + "rotation", 0);
					float drotation = ssb.getInt("rotation", 0);
					
					// Crop is keyed by widget, not by image, and any coordinate still at the -1
					// default makes the whole crop null.
					SharedPreferences sscrop = getSharedPreferences("imagewidget" + appWidgetId, 0);
					
					int cropx = sscrop.getInt("cropdatax", -1);
					int cropy = sscrop.getInt("cropdatay", -1);
					int cropw = sscrop.getInt("cropdataw", -1);
					int croph = sscrop.getInt("cropdatah", -1);
					
					int[] cropdata = new int[] {cropx, cropy, cropw, croph};

					if (cropdata[0] == -1 || cropdata[1] == -1 || cropdata[2] == -1 || cropdata[3] == -1)
					{
						Log.d("falloocrop", "yep: " + cropdata[0] + ", " + cropdata[1] + ", " + cropdata[2] + ", " + cropdata[3]);
						cropdata = null;
					} else {
						Log.d("NOfalloocrop", "yep: " + cropdata[0] + ", " + cropdata[1] + ", " + cropdata[2] + ", " + cropdata[3]);
					}
					
					int[] finalcrop = cropdata;
					
					if (!transparentbg) {
						views.setViewVisibility(R.id.bgimage, View.VISIBLE);
						views.setViewVisibility(R.id.imageView1, View.VISIBLE);
						views.setViewVisibility(R.id.bglayout, View.VISIBLE);
						
						  File f = getFilesDir();
				          final File file = new File(f, String.valueOf(imageid));
				          
				          // Without a stored file named by the image id, no image load is queued.
				          if (file.exists())
						handler.post(new Runnable () {
							@Override
							public void run()
							{
								// Picasso rotates the file, applies the scrim, blur and crop
								// transformation, and pushes the bitmap into bgimage for this
								// widget id itself, separately from the updateAppWidget call
								// below.
								Picasso.with(getApplicationContext()).load(file).rotate(drotation).transform(new ScrimBlurTransformation(alpha, radius, finalcrop, "widget" + appWidgetId, getApplicationContext())).into(views, R.id.bgimage, new int[] {appWidgetId});
							}
						});
					} else {
						views.setViewVisibility(R.id.bgimage, View.INVISIBLE);
						views.setViewVisibility(R.id.imageView1, View.INVISIBLE);
						views.setViewVisibility(R.id.bglayout, View.INVISIBLE);
					}
					
					// With a label, the label heads the widget and the title sits below; without
					// one, the title moves up and a bullet fills the second line.
					if (!label.equals("")) {
						views.setTextViewText(R.id.txt1, label);
						views.setTextViewText(R.id.txt2, title);
					} else {
						views.setTextViewText(R.id.txt1, title);
						views.setTextViewText(R.id.txt2, "\u25CF");
					}
					
					// Only the strings for the chosen field are filled; the rest stay empty and
					// add nothing to the concatenation below.
					SpannableString minutestring = SpannableString.valueOf("");
					SpannableString hoursstring = SpannableString.valueOf("");
					SpannableString monthstring = SpannableString.valueOf("");
					SpannableString weekstring = SpannableString.valueOf("");
					SpannableString workdaysstring = SpannableString.valueOf("");
					SpannableString covstringtime = SpannableString.valueOf("");
						
					SpannableString Yearsstring = SpannableString.valueOf("");
					SpannableString monthsstring = SpannableString.valueOf("");
					SpannableString daysstring = SpannableString.valueOf("");
					SpannableString adaysstring = SpannableString.valueOf("");
					SpannableString ahoursstring = SpannableString.valueOf("");
					SpannableString aminutestring = SpannableString.valueOf("");
					SpannableString timerstring = SpannableString.valueOf("");
						
					SpannableString customtimestring = SpannableString.valueOf("");

					// mcal2 is the current time. It is used only when a count truncates to zero,
					// to tell whether the target falls in the same minute, hour, day, week or
					// month.
					Calendar mcal2 = Calendar.getInstance();
						
					//Set the time as a countdown
					if (field.equals("Minutes")) {
						// Integer division truncates toward zero. Example: a diff of 150,000 ms
						// gives 2, rendered as 2 Minutes with the digits at double size; anything
						// under 60,000 ms gives 0 and falls back to a phrase.
						long b = diff / 1000 / 60;
							
						if (b != 0) { minutestring = SpannableString.valueOf(b + " " + ((b != 1) ? getString(R.string.Minutes) : getString(R.string.Minute)) + "\n"); minutestring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(b).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } else { if (mcal1.get(Calendar.MINUTE) == mcal2.get(Calendar.MINUTE)) { minutestring = SpannableString.valueOf(getString(R.string.Right_now) + "\n"); } else { minutestring = SpannableString.valueOf(getString(R.string.Lessthanaminute) + "\n"); } }
					} else if (field.equals("Hours")) {
						long h = diff / 1000 / 60 / 60;
							
						if (h != 0) { hoursstring = SpannableString.valueOf(h + " " + ((h != 1) ? getString(R.string.hours) : getString(R.string.Hour)) + "\n"); hoursstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(h).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } else { if (mcal1.get(Calendar.HOUR_OF_DAY) == mcal2.get(Calendar.HOUR_OF_DAY)) { hoursstring = SpannableString.valueOf(getString(R.string.Thishour) + "\n"); } else { hoursstring = SpannableString.valueOf(getString(R.string.Lessthananhour) + "\n"); } }
					} else if (field.equals("Days")) {
						// Days and weeks come from the millisecond difference, so they count whole
						// 24-hour periods, not calendar dates.
						long d = diff / 1000 / 60 / 60 / 24;
							
						if (d != 0) { daysstring = SpannableString.valueOf(d + " " + ((d != 1) ? getString(R.string.Days) : getString(R.string.Day)) + "\n"); daysstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(d).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } else { if (mcal1.get(Calendar.DAY_OF_YEAR) == mcal2.get(Calendar.DAY_OF_YEAR)) { daysstring = SpannableString.valueOf(getString(R.string.Today) + "\n"); } else { daysstring = SpannableString.valueOf(getString(R.string.Lessthanaday) + "\n"); } }
					} else if (field.equals("Weeks")) {
						long x = diff / 1000 / 60 / 60 / 24 / 7;
							
						if (x != 0) { weekstring = SpannableString.valueOf(x + " " + ((x != 1) ? getString(R.string.Weeks) : getString(R.string.Week)) + "\n"); weekstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(x).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } else { if ( mcal1.get(Calendar.WEEK_OF_YEAR) == mcal2.get(Calendar.WEEK_OF_YEAR) ) { weekstring = SpannableString.valueOf(getString(R.string.Thisweek) + "\n"); } else { weekstring = SpannableString.valueOf(getString(R.string.Lessthanaweek) + "\n"); } }
					} else if (field.equals("Months")) {
						int x = Updatewidgetservice.monthsBetween(finalofi);
							
						if (x != 0) {monthstring = SpannableString.valueOf(x + " " + ((x != 1) ? getString(R.string.Months) : getString(R.string.Month)) + "\n"); monthstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(x).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } else { if ( mcal1.get(Calendar.MONTH) == mcal2.get(Calendar.MONTH) ) { monthstring = SpannableString.valueOf(getString(R.string.Thismonth) + "\n");  } else { monthstring = SpannableString.valueOf(getString(R.string.Lessthanamonth) + "\n"); } }
					} else if (field.equals("Workdays")) {
						int x = 0;
						// The direction follows timesince: a passed target counts weekdays back to
						// it from now, and a future one counts forward.
						if (timesince) { x = countWorkdaysSince(finalofi); } else { x = countWorkdaysUntil(finalofi); }
							
						workdaysstring = SpannableString.valueOf(x + " " + ((x != 1) ? getString(R.string.Workdays) : getString(R.string.Workday)) + "\n"); workdaysstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(x).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else if (field.equals("Timer")) {
						// Timer splits the gap into whole years, then days, hours and minutes of
						// the remainder. Example: a remainder of 90,061,000 ms gives 1 day,
						// leaving 3,661,000, then 1 hour, leaving 61,000, then 1 minute.
						long years = countYearsBetween(finalofi);
							
						long etime = getMillisAfterYears(finalofi);
							
						long days = etime / 1000 / 60 / 60 / 24;
						
						etime = etime - ( ((((days * 1000) * 60) * 60) * 24) );
							
						long hours = ( etime / 1000 / 60 / 60 );
							
						etime = etime - ( ((((hours * 1000) * 60) * 60) ) ); // We subtract the hours in milliseconds.
							
						long minutes = ( etime / 1000 / 60 ) ; 
							
						// Zero parts are left out entirely, and in this mode the number and unit
						// are joined without a space.
						if (years != 0) { Yearsstring = SpannableString.valueOf(years + ((years != 1) ? getString(R.string.Years) : getString(R.string.Year)) + " "); Yearsstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(years).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
						if (days != 0) { adaysstring = SpannableString.valueOf(days + ((days != 1) ? getString(R.string.Days) : getString(R.string.Day)) + " "); adaysstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(days).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
						if (hours != 0) { ahoursstring = SpannableString.valueOf(hours + ((hours != 1) ? getString(R.string.Hours) : getString(R.string.Hour)) + " "); ahoursstring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(hours).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
						if (minutes != 0) { aminutestring = SpannableString.valueOf(minutes + ((minutes != 1) ? getString(R.string.Minutes) : getString(R.string.Minute)) + " "); aminutestring.setSpan(new RelativeSizeSpan(2f), 0, String.valueOf(minutes).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); }
						// When every part is zero, the same minute comparison as the Minutes mode
						// picks between the two phrases.
						if ((years == 0) && (days == 0) && (hours == 0) && (minutes == 0)) { if (mcal1.get(Calendar.MINUTE) == mcal2.get(Calendar.MINUTE)) { aminutestring = SpannableString.valueOf(getString(R.string.Right_now) + "\n"); } else { aminutestring = SpannableString.valueOf(getString(R.string.Lessthanaminute) + "\n"); } }
						
						timerstring = SpannableString.valueOf(TextUtils.concat(Yearsstring , monthsstring , adaysstring , ahoursstring , aminutestring));
					}
						
					// At most one of these parts holds text, since Timer has already merged its
					// own pieces, so the order matters little.
					SpannableString finalstring = SpannableString.valueOf(TextUtils.concat(covstringtime , minutestring , hoursstring , daysstring , workdaysstring , customtimestring , weekstring , monthstring , monthsstring , timerstring));
						
					// The header follows timesince as updated by any repeat roll-forward.
					if (timesince)
						views.setTextViewText(R.id.timesinceoruntil, getString(R.string.T_I_M_E_S_I_N_C_E));
					else
						views.setTextViewText(R.id.timesinceoruntil, getString(R.string.T_I_M_E_U_N_T_I_L));
						
					views.setTextViewText(R.id.txt3, finalstring);
					}
					
					// Tapping the widget opens its configuration screen with this widget id and
					// the full id list.
					Intent intent = new Intent(getApplicationContext(), ImageWidgetConfiguration.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("com.alvatix.timeuntil.editimagewidgetid", appWidgetId);
					intent.putExtra("appWidgetIds", widgetIds);
					// Using the widget id as request code keeps one PendingIntent per widget, and
					// FLAG_UPDATE_CURRENT refreshes its extras instead of leaving old ones.
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widgetlayoutrelativelayout, pi);
					// This pushes the text and click target; the background image arrives
					// separately when Picasso finishes.
					appWidgetManager.updateAppWidget(appWidgetId, views);
					
				}
			};
			
			
			Thread thread = new Thread(stuff);
			// With no countdowns, the empty-state text is set synchronously and a tap opens the
			// Timer activity instead of the configuration screen.
			if (!noCountdowns) {
				thread.start();
			// noCountdowns -> True
				} else {
					views.setTextViewText(R.id.txt1, getString(R.string.No_Countdowns));
					views.setTextViewText(R.id.txt2, getString(R.string.Create_one_or_more));
					views.setTextViewText(R.id.txt3, getString(R.string.In_the_main_app));
					Intent timerIntent = new Intent(getApplicationContext(), Timer.class);
					PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), appWidgetId, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.widgetlayoutrelativelayout, pi);
					appWidgetManager.updateAppWidget(appWidgetId, views);
				}
		}
		
		// The minute of the shared timestamp is stored as soon as the worker threads are started,
		// not when they finish.
		Calendar timeWhenDone = Calendar.getInstance();
		timeWhenDone.setTimeInMillis(now);
		int minute = timeWhenDone.get(Calendar.MINUTE);
		SharedPreferences lastUpdate = getSharedPreferences("lastUpdate", 0);
		SharedPreferences.Editor editor = lastUpdate.edit();
		
		editor.putInt("minute", minute);
		
		editor.apply();
		
		if (!doNotScheduleAlarm) {
		AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		Intent nextIntent = new Intent(getApplicationContext(), ImageUpdatewidgetservice.class);
		nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
		// Request code 77 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent with that
		// code before building one that carries the current widget ids.
		if(alarmintent == null)
		{
			alarmintent = PendingIntent.getService(getApplicationContext(), 77, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT); 
		}
		Calendar calendar = Calendar.getInstance();
		
		// The next run is aligned to the start of the next minute. Example: at 10:15:42.300 the
		// alarm is set for 10:16:00.000.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.MINUTE, 1);

		// From KitKat on, set may be deferred and batched, so setExact keeps the per-minute tick
		// on time. RTC alarms do not wake a sleeping device.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alarmManager.setExact(AlarmManager.RTC, calendar.getTimeInMillis(), alarmintent);
		} else {
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), alarmintent);
		}
		}
		
		// The service stops at once, and the rendering threads already started keep running on
		// their own.
		stopSelf();
		
		// If the process is killed before the service stops, the last intent is delivered again,
		// so the widget ids are not lost.
		return START_REDELIVER_INTENT;
	}


}
