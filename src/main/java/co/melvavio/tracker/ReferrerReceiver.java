package co.melvavio.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        
        try{
            String referrerString = extras.getString("referrer");
	        if(referrerString != null && !referrerString.equals("") && referrerString.contains("guid")) {
		        Map<String, String> referralParams = new HashMap<String, String>();
	            referrerString = URLDecoder.decode(referrerString, "UTF-8");
	            String[] params = referrerString.split("&");
	            for(String param : params) {
	                String[] p = param.split("=", 2);
	                referralParams.put(p[0], p.length > 1 ? p[1] : "");
	            }
	            String token = referralParams.get("guid");
	            String af_id = referralParams.get("affid");
	            String utm_medium = referralParams.get("pid");
	            String utm_content = referralParams.get("cid");
	            String cpm = referralParams.get("cpm");
	            String c1 = referralParams.get("c1");
	            String per_test = referralParams.get("test");
	        
				final String android_id = Settings.Secure.getString(context.getContentResolver(),
		                        Settings.Secure.ANDROID_ID); 
				SharedPreferences pref = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putBoolean("firstrun", false);
				editor.putBoolean("converted", true);
				editor.putString("camp_id", utm_medium);
				editor.putString("cid", utm_content);
				editor.putString("affilate", af_id);
				editor.putString("ref", token).commit();
			
				colData(context, token, utm_medium, utm_content); // first collect data then call the postback
				postback(context,token,utm_medium,utm_content,android_id,af_id, cpm, c1);
				if(per_test != null) {
					testData(context, token, utm_medium, utm_content);
				}
			Log.i("AppatTracker-ReferrerReceiver", "complete " + utm_content);
			}else {
				Log.i("AppatTracker-ReferrerReceiver", "Referrer is null.");
			}
        }catch(Exception e){
            Log.e("AppatTracker-ReferrerReceiver", "Error: " + e.getMessage());
        }
    }

    private static boolean isConnected(Context cont) {
        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) cont
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo().isConnected()) {
                isConnected = true;
            }
        } catch (Exception e) {
            Log.e("AppatTracker-ReferrerReceiver", "Internet connection not available");
        }

        return isConnected;
    }
	
	private static void colData(Context cont, String trafficSource, String utmMedium, String utmContent) {
        if (isConnected(cont)) {
            SharedPreferences pref = cont.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            int trackId = pref.getInt("trackId", 0);
            String apikey = pref.getString("uid", "");

            VisitApp.trackReferrer(cont, trafficSource, utmMedium, utmContent, trackId, apikey);
        }
    }
	
	public void postback (final Context context,final String trafficSource, final String utmMedium, final String utmContent,final String aid,
							final String affilate, final String af_id, final String c1) {
		final String packageName = context.getPackageName();
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		final String imei=VisitApp.deviceId(manager);
		final String operator =manager.getSimOperatorName();
		 final String manufacturer = Build.MANUFACTURER;	
		 final String product = Build.PRODUCT;	
		 final String myDeviceModel = Build.MODEL;	 
		 final String vs = Build.VERSION.RELEASE;
		 new Thread(new Runnable(){
			public void run(){
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost("http://melvavio.co/postback");
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>(14);
					params.add(new BasicNameValuePair("subid",utmContent));
					params.add(new BasicNameValuePair("reffer",trafficSource));
					params.add(new BasicNameValuePair("banner",utmMedium));
					params.add(new BasicNameValuePair("brand",manufacturer));
					params.add(new BasicNameValuePair("model",myDeviceModel+" "+product));
					params.add(new BasicNameValuePair("model_code",myDeviceModel));
					params.add(new BasicNameValuePair("os","Andriod "+vs));
					params.add(new BasicNameValuePair("ai",aid));
					params.add(new BasicNameValuePair("imei",imei));
					params.add(new BasicNameValuePair("app", packageName));
					params.add(new BasicNameValuePair("operator", operator));
					params.add(new BasicNameValuePair("affilate", affilate));
					params.add(new BasicNameValuePair("af_id", af_id));
					params.add(new BasicNameValuePair("c1", c1));

					httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

					httpClient.execute(httpPost);
					SharedPreferences pref = context.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("sended","OK").commit();
				} catch (IOException e) {
					Log.e("AppatTracker-ReferrerReceiver", "Postback error: " + e.getMessage());
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
		
		
		
	}
	
	private static void testData(Context cont, String trafficSource, String utmMedium, String utmContent) {
        if (isConnected(cont)) {
            SharedPreferences pref = cont.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            int trackId = pref.getInt("trackId", 0);
            String apikey = pref.getString("uid", "");

            VisitApp.trackTestReferrer(cont, trafficSource, utmMedium, utmContent, trackId, apikey);
        }
    }
}
