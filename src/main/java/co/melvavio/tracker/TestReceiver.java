package co.melvavio.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class TestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();

        try{
            String referrerString = extras.getString("referrer");
            if(referrerString != null && !referrerString.equals("") && referrerString.contains("test")) {
		        Map<String, String> referralParams = new HashMap<String, String>();
	            referrerString = URLDecoder.decode(referrerString, "UTF-8");
	            String[] params = referrerString.split("&");
	            for(String param : params) {
	                String[] p = param.split("=", 2);
	                referralParams.put(p[0], p.length > 1 ? p[1] : "");
	            }
	            String trafficSource = referralParams.get("test");
	            String utmMedium = referralParams.get("utm_medium");
	            String utmContent = referralParams.get("utm_content");
	            
				
				colData(context, trafficSource, utmMedium, utmContent);
				
				Log.i("Test App@ Receiver", "" + trafficSource + "-" + utmMedium + "-" + referrerString);
			}else {
				Log.i("TestReceiver", "Referrer is null.");
			}
        }catch(Exception e){
            Log.e("TestReceiver", "Error: " + e.getMessage());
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
            Log.e("TestReceiver", "Internet connection not available");
        }

        return isConnected;
    }
	
	private static void colData(Context cont, String trafficSource, String utmMedium, String utmContent) {
        if (isConnected(cont)) {
            SharedPreferences pref = cont.getSharedPreferences("appat-analytics", Context.MODE_PRIVATE);
            int trackId = pref.getInt("trackId", 0);
            String apikey = pref.getString("uid", "");

            VisitApp.trackTestReferrer(cont, trafficSource, utmMedium, utmContent, trackId, apikey);
        }
    }
}
