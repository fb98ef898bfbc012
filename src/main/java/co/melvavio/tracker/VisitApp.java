/*
 * Sends analytics hits for app launches, page views, actions, searches, events and
 * install-referrer goals. Each public method first gathers device data on the calling thread:
 * screen size, ANDROID_ID, the device id from deviceId, the locale and an unpadded local time,
 * plus the connected network in the launch and referrer methods. It then starts a new thread that
 * fills a fresh AppatTracker and calls one doTrack method. The methods share the private
 * preferences file "appat-analytics": a first run of trackLaunch or trackReferrer stores trackId,
 * uid, firstVisit and count. The other hits read these back and, after a successful send, most
 * rewrite lastVisit and increment count.
 */
package co.melvavio.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Calendar;
import java.util.Locale;

public class VisitApp{
	/**
	 * Type name of the last connected network seen by trackLaunch, trackReferrer or
	 * trackTestReferrer. It stays null until one of them finds a connection and keeps its old
	 * value when none is connected, so a hit reports whatever the latest detection left here.
	 */
	protected static String net_type;
	/**
	 * Subtype name paired with net_type; it is set in the same places and kept under the same
	 * rules.
	 */
	protected static String sub_type;
	/**
	 * These five values are fixed once when the class loads, from Build and the os.version system
	 * property, so they describe the device and not any single call.
	 */
	protected static String manufacturer = android.os.Build.MANUFACTURER;
	protected static String product = android.os.Build.PRODUCT;
	protected static String myDeviceModel = android.os.Build.MODEL;
	protected static String osRelease = android.os.Build.VERSION.RELEASE;
	protected static String versionOs = System.getProperty("os.version");
	
	/**
	 * Records an app start. On a first run it stores the identifying values and sends a
	 * first_launch page view; otherwise it reads the stored values and sends application_start.
	 * The trackId and uid passed in are used only on the first run, so passing different ones
	 * later changes nothing until the preferences are cleared.
	 */
	public static void trackLaunch(final Context context,final int trackId,final String uid){
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		// The defaults make a fresh install a first run that is not converted. Both flags are read
		// here, before the worker starts, so the branch is fixed for this call.
		boolean isFirstrun = prefs.getBoolean("firstrun", true);
		boolean isConverted = prefs.getBoolean("converted", false);
		final PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			// versionName goes into the URLs and titles built below and is stored as "version" on
			// a first run.
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		final String app=info.versionName;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			net_type = wifiNetwork.getTypeName();
			sub_type = wifiNetwork.getSubtypeName();
		}
		// Wi-Fi is checked first and mobile second, so when both report connected the mobile names
		// are the ones kept.
		NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			net_type = mobileNetwork.getTypeName();
			sub_type = mobileNetwork.getSubtypeName();
		}
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		// getDeviceId needs the phone-state permission. Without it, or where the platform refuses
		// it, the hits go without a user id.
		final String imei = deviceId(telephonyManager);
		// Metrics of the default display in pixels for the current orientation, so width and
		// height swap between portrait and landscape.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String packageName =  context.getPackageName();
		// ANDROID_ID becomes the visitor id of the hit.
		String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		// The 24-hour field without zero padding, so 14:05:09 becomes "14:5:9".
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		// The timestamp is taken here and not in the worker, so firstVisit and lastVisit hold the
		// time of the call rather than the time of the send.
		final long tsLong = System.currentTimeMillis();  
		final String time = mHou+":"+mMin+":"+mSec;
		// Locale.toString gives values such as "en_US", which are sent as the accept language.
		final String language = Locale.getDefault().toString();
		if(isFirstrun) {
			new Thread(new Runnable() {
				public void run() {
					final AppatTracker tracker = new AppatTracker();
					try {
						// The preferences are committed before the hit is sent, so firstrun is
						// already false if doTrackPageView throws. A failed first launch is not
						// resent; the next call takes the application_start path with count 1.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("firstrun", false);
						editor.putLong("firstVisit", tsLong);
						editor.putString("packageName", packageName);
						editor.putLong("lastVisit", tsLong);
						editor.putInt("trackId", trackId);
						editor.putString("uid", uid);
						editor.putString("version", app);
						// All the puts above share this one editor, so the single commit at the
						// end of the chain writes them together.
						editor.putInt("count",1).commit();
						tracker.setIdSite(trackId);
						tracker.setTokenAuth(uid);
						tracker.setUserId(imei);
						tracker.setLocalTime(time);
						tracker.setAcceptLanguage(language);
						// Campaign fields are added only when "converted" was true at the moment
						// this call read it.
						if(isConverted) {
							final String partner =prefs.getString("camp_id","");
							final String banner =prefs.getString("ref","");
							// Campaign and keyword come from "ref" and "camp_id", which ReferrerReceiver
							// stores, and are concatenated without URL
							// encoding.
							final String urlReferer = "http://"+packageName+"/first_launch/?pk_campaign="+banner+"&pk_kwd="+partner;
							tracker.setCampaign(banner);
							tracker.setCampaignKeyword(partner);
							tracker.setUrl(urlReferer);
							tracker.setUrlReferer(urlReferer);
							// The keyword value comes before the campaign value, the same order
							// trackReferrer uses with medium and source.
							tracker.setNetwork(1,net_type,sub_type,"converted",partner,banner);
						}else {
							tracker.setNetwork(1,net_type,sub_type);
							tracker.setUrl("http://" + packageName + "/"+app+"/first_launch");
					}
						tracker.setResolution(width,height);
						tracker.setVisitorId(aid);
						// The title is package/version/first_launch, for example
						// com.example.app/1.2/first_launch. The URL set above depends on the
						// branch.
						tracker.doTrackPageView(packageName+"/"+app+"/"+"first_launch");
					} catch (Exception e) {
						e.printStackTrace();
					}
			       }
			    })
				.start();
		}else  {
			// Later runs use only the stored trackId and uid.
			new Thread(new Runnable() {
				public void run() {
					final AppatTracker tracker = new AppatTracker();
					try {
						final long firstTime =prefs.getLong("firstVisit", 0);
						final long lastTime = prefs.getLong("lastVisit", 0);
						final int trackIds = prefs.getInt("trackId",0);
						// This local uid shadows the method parameter, so the stored value is what
						// gets sent.
						final String uid = prefs.getString("uid","");
						// If the key is missing, count falls back to 1.
						int count = prefs.getInt("count",1);
						tracker.setIdSite(trackIds);
						tracker.setTokenAuth(uid);
						// firstVisit and lastVisit fall back to 0 when absent.
						tracker.setFirstTime(firstTime);
						tracker.setLastTime(lastTime);
						tracker.setAcceptLanguage(language);
						tracker.setUserId(imei);
						tracker.setCountVisit(count);
						tracker.setVisitorId(aid);
						if(isConverted) {
							final String partner =prefs.getString("camp_id","");
							final String banner =prefs.getString("ref","");
							final String urlReferer = "http://"+packageName+"/"+app+"/application_start/?pk_campaign="+banner+"&pk_kwd="+partner;
							tracker.setCampaign(banner);
							tracker.setCampaignKeyword(partner);
							tracker.setNetwork(1,net_type,sub_type,"converted",partner,banner);
							tracker.setUrl(urlReferer);
							tracker.setUrlReferer(urlReferer);
						}else {
							tracker.setNetwork(1,net_type,sub_type);
							tracker.setUrl("http://"+packageName+"/"+app+"/application_start");
						}
						tracker.setLocalTime(time);
						tracker.setResolution(width,height);
						tracker.doTrackPageView(packageName+"/"+app+"/"+"application_start");
								// Runs only after doTrackPageView returns, so a failed send leaves
								// lastVisit and count unchanged. The lastTime sent above is the
								// previous visit; for example, count 3 is sent and 4 is stored.
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("lastVisit", tsLong);
								editor.putString("packageName", packageName);
								count++;
								editor.putInt("count", count).commit();
						} catch (Exception e) {
							 e.printStackTrace();
						}
			      }
			    })
				.start();
		}
	}
	public static void trackPageView(final Context context,String PageName){
		final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		final String packageName =  context.getPackageName();
		final String documentTitle=packageName+"/"+PageName;
		final String PageUrl ="http://"+packageName+"/"+PageName;
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		final String	imei = deviceId(telephonyManager);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics",Context.MODE_PRIVATE );
		// Site id and token are read on the calling thread. The visit counters are read later
		// inside the worker, just before they are sent.
		final int trackIds = prefs.getInt("trackId",0);
		final String uid = prefs.getString("uid","");
		final long tsLong = System.currentTimeMillis();  
		new Thread(new Runnable() {
			public void run() {
				final AppatTracker tracker = new AppatTracker();
				try {
					final long firstTime =prefs.getLong("firstVisit", 0);
					final long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count",1);
					tracker.setIdSite(trackIds);
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(aid);
					tracker.setLocalTime(time);
					tracker.setResolution(width,height);
					tracker.setUrl(PageUrl);
					tracker.doTrackPageView(documentTitle);
							// Same counter update as in trackLaunch. Each successful page view
							// counts as a visit, so count grows with hits and not only with
							// launches.
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("lastVisit", tsLong);
							count++;
							editor.putInt("count", count).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
		      }
		    })
			.start();
	}
	public static void trackAction(final Context context,final String ActionName,final String actionType){
		final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		final String packageName =  context.getPackageName();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = deviceId(telephonyManager);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String PageUrl ="http://"+packageName+"/"+ActionName;
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics",Context.MODE_PRIVATE );
		final int trackIds = prefs.getInt("trackId",0);
		final String uid = prefs.getString("uid","");
		final long tsLong = System.currentTimeMillis();  
		new Thread(new Runnable() {
			public void run() {
				final AppatTracker tracker = new AppatTracker();
				try {
					final long firstTime =prefs.getLong("firstVisit", 0);
					final long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count",1);
					tracker.setIdSite(trackIds);
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(aid);
				    tracker.setLocalTime(time);
					tracker.setResolution(width,height);
					tracker.setUrl(PageUrl);
					// lastVisit and count are updated only after this returns.
					tracker.doTrackAction(PageUrl,actionType);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putLong("lastVisit", tsLong);
							count++;
							editor.putInt("count", count).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
		      }
		    })
			.start();
	}
	/**
	 * Sends a page view for "<package>/<category>" carrying the search keyword and result count passed
	 * to setSearch.
	 */
	public static void trackSearch(final Context context,final String category,final String searchKwd,final int searchCount){
		final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = deviceId(telephonyManager);
		final String packageName =  context.getPackageName();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String PageUrl ="http://"+packageName+"/"+category;
		// The page title: category "books" gives com.example.app/books, and the same category also
		// goes to setSearch with the keyword and result count.
		final String Search =packageName+"/"+category;
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics",Context.MODE_PRIVATE );
		final int trackIds = prefs.getInt("trackId",0);
		final String uid = prefs.getString("uid","");
		final long tsLong = System.currentTimeMillis();  
		new Thread(new Runnable() {
			public void run() {
				final AppatTracker tracker = new AppatTracker();
				try {
					final long firstTime =prefs.getLong("firstVisit", 0);
					final long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count",1);
					tracker.setIdSite(trackIds);
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					// searchCount is passed through as given; this method does not check it.
					tracker.setSearch(category,searchKwd,searchCount);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(aid);
					tracker.setLocalTime(time);
					tracker.setResolution(width,height);
					tracker.setUrl(PageUrl);
					tracker.doTrackPageView(Search);
					// Runs only after the page view returns, as in the other hit methods.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();
					} catch (Exception e) {
						 e.printStackTrace();
					}
		      }
		    })
			.start();
	}
	
	/**
	 * Sends an event with category, action, name and an integer value. Unlike the page hits it
	 * sets no URL, and after a successful send it updates lastVisit and count in the same way.
	 */
	public static void doEvent(final Context context,final String ev_cat,final String ev_act , final String ev_name ,final int ev_val){
		final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = deviceId(telephonyManager);
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics",Context.MODE_PRIVATE );
		final int trackIds = prefs.getInt("trackId",0);
		final String uid = prefs.getString("uid","");
		final long tsLong = System.currentTimeMillis();  
		new Thread(new Runnable() {
			public void run() {
				final AppatTracker tracker = new AppatTracker();
				try {
					final long firstTime =prefs.getLong("firstVisit", 0);
					final long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count",1);
					tracker.setIdSite(trackIds);
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(aid);
					tracker.setLocalTime(time);
					tracker.setResolution(width,height);
					// The worker passes all four event arguments through unchanged.
					tracker.doTrackEvent(ev_cat,ev_act,ev_name,ev_val);	
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();
				} catch (Exception e) {
			  e.printStackTrace();
					}
		      }
		    })
			.start();
	}
	/**
	 * Same flow as doEvent, but it calls doTrackEventName, which takes no numeric value.
	 */
	public static void doEventName(final Context context,final String ev_cat,final String ev_act , final String ev_name ){
		final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		final String imei = deviceId(telephonyManager);
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics",Context.MODE_PRIVATE );
		final int trackIds = prefs.getInt("trackId",0);
		final String uid = prefs.getString("uid","");
		final long tsLong = System.currentTimeMillis();  
		new Thread(new Runnable() {
			public void run() {
				final AppatTracker tracker = new AppatTracker();
				try {
					final long firstTime =prefs.getLong("firstVisit", 0);
					final long lastTime = prefs.getLong("lastVisit", 0);
					int count = prefs.getInt("count",1);
					tracker.setIdSite(trackIds);
					tracker.setTokenAuth(uid);
					tracker.setFirstTime(firstTime);
					tracker.setLastTime(lastTime);
					tracker.setAcceptLanguage(language);
					tracker.setCountVisit(count);
					tracker.setUserId(imei);
					tracker.setVisitorId(aid);
					tracker.setLocalTime(time);
					tracker.setResolution(width,height);
					// An exception here skips the counter update below, since the update follows
					// the send inside the same try block.
					tracker.doTrackEventName(ev_cat,ev_act,ev_name);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putLong("lastVisit", tsLong);
					count++;
					editor.putInt("count", count).commit();
				} catch (Exception e) {
					e.printStackTrace();
					}
		      }
		    })
			.start();
			
	}

	/**
	 * Records an install-referrer conversion as goal "2","1". Unlike trackLaunch, the first-run
	 * branch writes firstrun = true and never sets "converted". The first trackLaunch after this
	 * still takes its own first-run path, without campaign data.
	 */
	public static void trackReferrer(final Context context,final String source,final String medium,final String content ,final int trackId,final String uid){
		// This is the same preferences file the hit methods read, so values stored here give them
		// their trackId and uid.
		final SharedPreferences prefs = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
		// Shares the flag with trackLaunch, so which of the two runs first decides which branch
		// each takes.
		boolean isFirstrun = prefs.getBoolean("firstrun", true);
		 TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
		 // Read on the calling thread, before either branch starts its worker.
		 final String imei = deviceId(telephonyManager);		
		 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (wifiNetwork != null && wifiNetwork.isConnected()) {
	        	net_type = wifiNetwork.getTypeName();
	        	sub_type = wifiNetwork.getSubtypeName();
	               }
	        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (mobileNetwork != null && mobileNetwork.isConnected()) {
	        	net_type = mobileNetwork.getTypeName();
	        	sub_type = mobileNetwork.getSubtypeName();
	               }
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String packageName =  context.getPackageName();
	    final String aid = Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final long tsLong = System.currentTimeMillis();  
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		 final String urlReferer = "http://"+packageName+"?pk_campaign="+source+"&pk_kwd="+medium;
		if(isFirstrun) {
			new Thread(new Runnable() {
				public void run() {
					final AppatTracker tracker = new AppatTracker();
					try {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("firstVisit", tsLong);
						editor.putString("packageName", packageName);
						editor.putLong("lastVisit", tsLong);
						editor.putInt("trackId", trackId);
						editor.putString("uid", uid);
						// Left true on purpose relative to trackLaunch: that method still sees a
						// first run and overwrites firstVisit, trackId and uid.
						editor.putBoolean("firstrun", true);
						// Only this branch stores ANDROID_ID under the key "id".
						editor.putString("id",aid);
						// Committed before the goal is sent, so the stored values survive a failed
						// send.
						editor.putInt("count",1).commit();
						tracker.setUrl(urlReferer);
						tracker.setVisitorId(aid);
						tracker.setUrlReferer(urlReferer);
						tracker.setNetwork(1,net_type,sub_type,"converted",medium,source);
						tracker.setCampaign(source);
						tracker.setUserId(imei);
						tracker.setCampaignKeyword(medium);
						tracker.setIdSite(trackId);
						tracker.setTokenAuth(uid);
						tracker.setLocalTime(time);
						tracker.setAcceptLanguage(language);
						tracker.setResolution(width,height);
						tracker.doTrackGoal("2","1");
						// content is only written to this log line; it is not set on the tracker.
						Log.i("AppatTracker","tracking complete! id : ref:"+source+" ad:"+medium+"user:"+content);
					} catch (Exception e) {
						// Failures are logged under the ReferrerReceiver tag, then the stack trace
						// is printed.
						Log.e("ReferrerReceiver","Error");
						 e.printStackTrace();
					}
			       }
			    })
				.start();
		}else  {
			new Thread(new Runnable() {
				public void run() {
					final AppatTracker tracker = new AppatTracker();
					try {
						// firstVisit and lastVisit are the values a first run stored, or 0 if none
						// did.
						final long firstTime =prefs.getLong("firstVisit", 0);
						final long lastTime = prefs.getLong("lastVisit", 0);
						// Stored trackId and uid replace the arguments, as in the later runs of
						// trackLaunch.
						final int trackIds = prefs.getInt("trackId",0);
						final String uid = prefs.getString("uid","");
						int count = prefs.getInt("count",1);
						tracker.setUrl(urlReferer);
						tracker.setUserId(imei);
						tracker.setVisitorId(aid);
						tracker.setUrlReferer(urlReferer);
						tracker.setCampaign(source);
						tracker.setCampaignKeyword(medium);
						tracker.setIdSite(trackIds);
						tracker.setTokenAuth(uid);
						tracker.setFirstTime(firstTime);
						// Same order as the first-run branch: medium as keyword, then source as
						// campaign.
						tracker.setNetwork(1,net_type,sub_type,"converted",medium,source);
						tracker.setLastTime(lastTime);
						tracker.setAcceptLanguage(language);
						tracker.setCountVisit(count);
						tracker.setLocalTime(time);
						tracker.setResolution(width,height);
						tracker.doTrackGoal("2","1");
						Log.i("AppatTracker","tracking complete! id : ref:"+source+" ad:"+medium+"user:"+content);
								SharedPreferences.Editor editor = prefs.edit();
								// Only the non-first-run branch sets "converted". trackLaunch
								// then sends campaign data from "camp_id" and "ref", which this
								// method does not write.
								editor.putBoolean("converted", true);
								// Written only after doTrackGoal returns, so a failed goal leaves
								// converted, lastVisit and count unchanged.
								editor.putLong("lastVisit", tsLong);
								editor.putString("packageName", packageName);
								count++;
								editor.putInt("count", count).commit();
						} catch (Exception e) {
							 Log.e("ReferrerReceiver","Error");
							 e.printStackTrace();
					}
		      }
		    })
			.start();
		}
		
	}
	/**
	 * Sends the same goal as trackReferrer, but touches no preferences. The content argument is used as
	 * the visitor id instead of ANDROID_ID, and no user id or visit counters are set.
	 */
	public static void trackTestReferrer(final Context context,final String source,final String medium,final String content ,final int trackId,final String uid){
		 // Also updates the shared net_type and sub_type, so later hits from the other methods
		 // carry this detection.
		 ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo wifiNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (wifiNetwork != null && wifiNetwork.isConnected()) {
	        	net_type = wifiNetwork.getTypeName();
	        	sub_type = wifiNetwork.getSubtypeName();
	               }
	        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (mobileNetwork != null && mobileNetwork.isConnected()) {
	        	net_type = mobileNetwork.getTypeName();
	        	sub_type = mobileNetwork.getSubtypeName();
	               }
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		final String packageName =  context.getPackageName();
		Calendar c = Calendar.getInstance();
		int mSec = c.get(java.util.Calendar.SECOND);
		int mMin = c.get(java.util.Calendar.MINUTE);
		int mHou = c.get(java.util.Calendar.HOUR_OF_DAY);
		final String time = mHou+":"+mMin+":"+mSec;
		final String language = Locale.getDefault().toString();
		 // Same unencoded, path-less format as in trackReferrer.
		 final String urlReferer = "http://"+packageName+"?pk_campaign="+source+"&pk_kwd="+medium;
			// Because no preferences are read, trackId and uid come straight from the arguments,
			// and no firstVisit, lastVisit or count is sent.
			new Thread(new Runnable() {
				public void run() {
					final AppatTracker tracker = new AppatTracker();
					try {
						tracker.setUrl(urlReferer);
						tracker.setVisitorId(content);
						tracker.setUrlReferer(urlReferer);
						tracker.setNetwork(1,net_type,sub_type,"converted",medium,source);
						tracker.setCampaign(source);
						tracker.setCampaignKeyword(medium);
						tracker.setIdSite(trackId);
						tracker.setTokenAuth(uid);
						tracker.setLocalTime(time);
						tracker.setAcceptLanguage(language);
						tracker.setResolution(width,height);
						tracker.doTrackGoal("2","1");
						// Logs success under the TestReceiver tag, while failures below use the
						// ReferrerReceiver tag.
						Log.i("TestReceiver","test complete! id : ref:"+source+" ad:"+medium+"id:"+content);
					} catch (Exception e) {
						Log.e("ReferrerReceiver","Error");
						 e.printStackTrace();
					}
			       }
			    })
				.start();		
	}

	/** The phone's device id, or null when the phone-state permission or the platform refuses it. */
	static String deviceId(TelephonyManager telephonyManager) {
		try {
			// Only SecurityException is caught here. Every caller in this class calls deviceId on
			// its own thread before starting a worker, so any other exception reaches that caller
			// directly.
			return telephonyManager.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

}
