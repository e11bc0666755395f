/*
 * Fills a home-screen weather widget from the device's location through a chain of three HTTP
 * lookups. For each widget of this provider, onUpdate takes the last cached network location, or
 * fixed default coordinates, and starts a reverse-geocoding download. Each stage's onPostExecute
 * parses its reply and starts the next stage with the same RemoteViews and widget id. The address
 * stage leads to a place lookup for a woeid, and that leads to a weather script whose
 * pipe-separated reply sets the temperature, place and icon. The fields res and selPro carry
 * values between stages: checkname sets selPro during the address stage, and the final stage reads
 * it.
 */
package com.NorviRen.imn2;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class MyWidgetProvider extends  AppWidgetProvider {
	private static final String DEBUG_TAG = "HttpExample";
	private static final String ACTION_CLICK="ACTION_CLICK";
	/**
	 * Holds the parsed result of whichever stage ran last: the address query, then the woeid, then
	 * the raw weather reply; it also holds the no-network message.
	 */
	public String res = "";
	/**
	 * Province picked by checkname during the address stage and appended to the place name in the
	 * final stage; an empty string means no province has been picked.
	 */
	public String selPro = "";
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
	    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
	    // Loops over every id this provider owns, not only the appWidgetIds passed in, so each
	    // instance starts its own download chain.
	    for (int widgetId : allWidgetIds) {
	    	LocationManager mlocManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	        LocationListener mlocListener = new MyLocationListener();
	        // A single update asks the network provider for one fix; the request ends once it comes.
	        mlocManager.requestSingleUpdate( LocationManager.NETWORK_PROVIDER, mlocListener, null);
	        // The fix requested above arrives later through the listener, so the coordinates used
	        // now come from the cached last known network location.
	        Location lastLoc= mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        // Default coordinates used when no cached location exists.
	        double lon=-84.054169;
	        double lat  =10.011445;
	        if(lastLoc != null){
	        	Log.w("DEBUG_TAG","GPS");
	        	lon=lastLoc.getLongitude();
	        	lat=lastLoc.getLatitude();
	        }else{
	        	Log.w("DEBUG_TAG","NO GPS");
	        	mlocManager.requestSingleUpdate( LocationManager.NETWORK_PROVIDER, mlocListener, null);
	        }
	        Log.d(DEBUG_TAG, lat + "/" + lon);
	        
	        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
	        // Concatenating the doubles gives a query such as latlng=10.011445,-84.054169.
	        String stringUrl = "http://maps.google.com/maps/api/geocode/xml?sensor=false&latlng="+lat+","+lon;
	        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();  
	        // Without a connection, the message goes to update2 and the views are pushed below; no
	        // download starts.
	        if (networkInfo != null && networkInfo.isConnected()) {
	            new DownloadWebpageTask(remoteViews,appWidgetManager,widgetId,"Loc").execute(stringUrl);
	        } else {
	            res = "No network connection available.";
	            remoteViews.setTextViewText(R.id.update2, res);
	        }
	        
	        
	   
	        
	        // Tapping the update view broadcasts ACTION_APPWIDGET_UPDATE back to this provider
	        // with this call's ids. With request code 0 and FLAG_UPDATE_CURRENT, the same
	        // PendingIntent is reused and its extras are replaced.
	        Intent active = new Intent(context,
	        		MyWidgetProvider.class);
			active.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
			PendingIntent actionPendingIntent = PendingIntent.getBroadcast(
					context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.update, actionPendingIntent);
			// Pushes the layout now, before any download ends; the final stage writes into this
			// same RemoteViews object and pushes it again.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
	        

		}
	}
	
    
    /**
     * Runs one network stage. stage decides how onPostExecute parses the reply: "Loc" means an
     * address, "WOEID" means a place lookup, and any other value means the final weather reply.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        private RemoteViews remoteviews;
        private AppWidgetManager appwidgetmanager;
        private int widgetId;
        private String stage;
        public DownloadWebpageTask(RemoteViews remoteviews,AppWidgetManager appwidgetmanager,int widgetId, String stage){
        	this.remoteviews = remoteviews;
        	this.appwidgetmanager = appwidgetmanager;
        	this.widgetId = widgetId;
        	this.stage = stage;
        }
        @Override
        protected String doInBackground(String... urls) {
              
            // urls comes from the execute() call: urls[0] is the url.
            try {
                return downloadUrl(urls[0]);
            } catch (IOException e) {
                // Returning the error text as the result lets onPostExecute's content checks end
                // the chain.
                return "Unable to retrieve web page. URL may be invalid.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
        	if(stage=="Loc"){
        		// A failed download or a reply with no address ends the chain; the widget keeps its layout.
        		if(!result.contains("</formatted_address>")){
        			return;
        		}
        		// Takes the text between the first formatted_address tags; 19 is the length of the
        		// opening tag. Commas are then dropped and spaces become plus signs, so "Calle 5,
        		// Heredia, Costa Rica" becomes "Calle+5+Heredia+Costa+Rica".
        		res = result.substring((result.indexOf("<formatted_address>")+19),result.indexOf("</formatted_address>"));
        		res=res.replace(",","");
        		res=res.replace(" ","+");
        		Log.d(DEBUG_TAG, "The response is: " + res);
        		res = checkname(res,result);
        		
        		// Place query with the address as quoted text (%22); the reply is XML that holds a
        		// woeid element.
        		String stringUrl = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20geo.places%20where%20text%3D%22"+res+"%22&format=xml";
        		new DownloadWebpageTask(remoteviews,appwidgetmanager,widgetId,"WOEID").execute(stringUrl);
        	}else if(stage=="WOEID"){
        		if(!result.contains("</woeid>")){
        			return;
        		}
        		// Takes the first woeid value; 7 is the length of "<woeid>".
        		res = result.substring((result.indexOf("<woeid>")+7),result.indexOf("</woeid>"));
        		Log.d(DEBUG_TAG, "The response is: " + res);
        		
        		String stringUrl ="http://weather-service.example/imn/gettemp2.php?woeid="+res+"&grados=c";
        		new DownloadWebpageTask(remoteviews,appwidgetmanager,widgetId,"Final").execute(stringUrl);
        	}else{
        		res=result;
        		// The pipe is quoted because split takes a regex, where | means alternation.
        		String[] all = res.split(Pattern.quote("|"));
        		// A reply with fewer than five pipe-separated fields, such as the download error text,
        		// is not shown; only fields 0, 1 and 4 are read.
        		if(all.length<5){
        			return;
        		}
        		String temp = all[0];
        		String text = all[1];
    			// Icon kept when the condition text matches none of the cases below.
    			int img =R.drawable.icono_01;
        		String placePos = all[4];
        		// Only the first matching case applies, and it adds accents to the known names.
        		if(placePos.contains("San Jose")){
        			placePos = placePos.replace("San Jose", "San José");
        		}else if(placePos.contains("Limon")){
        			placePos = placePos.replace("Limon", "Limón");
        		}else if(placePos.equals("Costa Rica, Costa Rica")){
        			placePos="Costa Rica";
        		}
        		
        		// Adds the province when the place lacks it, so "Barva" with selPro "Heredia"
        		// becomes "Barva, Heredia".
        		if(selPro!=""){
        			if(!placePos.contains(selPro)){
        				placePos+=", "+selPro;
        			}
        		}
        		
        		

        		// Conditions match exactly and case-sensitively; any other text keeps the default
        		// icon.
        		if(text.equals("Sunny") || text.equals("Fair")){
        			img = R.drawable.icono_01;
        		}else if(text.equals("Mostly Cloudy") || text.equals("Partly Cloudy")){
        			img = R.drawable.icono_02;
        		}else if( text.equals("Cloudy")){
        			img= R.drawable.icono_06;
        		}else if( text.equals("Rainy") || text.equals("Rain")||text.equals("Light Rain")||text.equals("Drizzle")){
        			img= R.drawable.icono_07;
        		}else if( text.equals("Thunderstorm")||text.equals("Thunder")){
        			img= R.drawable.icono_09;
        		}
        		
        		
        		
        		Log.d(DEBUG_TAG, "The response is: " + res);
        		// update shows the temperature, update2 shows the place and imageView1 shows the
        		// condition icon.
        		remoteviews.setTextViewText(R.id.update,temp );
        		remoteviews.setTextViewText(R.id.update2,placePos );
        		remoteviews.setImageViewResource(R.id.imageView1,img);

                appwidgetmanager.updateAppWidget(widgetId, remoteviews);
        	}
        }
    }
    
    /**
     * Returns the query unchanged unless the geocoder reply mentions Costa Rica. Otherwise it
     * drops query parts that parse as integers and picks a province into selPro. For
     * "Calle+5+Heredia+Costa+Rica", the 5 is dropped, which gives "Calle+Heredia+Costa+Rica+", and
     * "Heredia" matches, so selPro becomes "Heredia".
     */
    String checkname(String query, String geocoderReply){
    	Log.d(DEBUG_TAG, "The response is: " + geocoderReply);
		// pro and pro2 are parallel: the same index names the same province, and pro2 uses plus
		// signs in place of spaces to match the URL-form query.
		ArrayList<String> pro =new ArrayList<String>();
		ArrayList<String> pro2 =new ArrayList<String>();
		pro.add("San Jose");
		pro.add("Heredia");
		pro.add("Alajuela");
		pro.add("Cartago");
		pro.add("Puntarenas");
		pro.add("Guanacaste");
		pro.add("Limon");
		pro.add("San José");
		pro.add("Limón");
		pro2.add("San+Jose");
		pro2.add("Heredia");
		pro2.add("Alajuela");
		pro2.add("Cartago");
		pro2.add("Puntarenas");
		pro2.add("Guanacaste");
		pro2.add("Limon");
		pro2.add("San+José");
		pro2.add("Limón");

		
		if(geocoderReply.contains("Costa Rica")||geocoderReply.contains("Costa_Rica")){
			// Splitting on "+" keeps every non-numeric part, each followed by a "+", so the
			// rebuilt query ends with a plus sign.
			String[] all = query.split(Pattern.quote("+"));
			String newQuery="";
			for(String val: all){
				if(tryParseInt(val)){
				// numeric parts are dropped
				}else{
				newQuery+=val+"+";
				}
			}
			query=newQuery;
			Log.d(DEBUG_TAG, "The response is: " + query);
			boolean has=false;
			int ind=0;
			// There is no break, so when several provinces match, the last one in list order wins.
			for(int i=0;i<pro2.size();i++){
				if(query.contains(pro2.get(i))){
					selPro=pro.get(i);
					Log.d(DEBUG_TAG, "has");
					has=true;
					ind=i;
				}
			}
			// Falls back to searching the raw reply for a province name and appends its plus-form
			// to the query. If none matches, ind stays 0, "San+Jose" is appended and selPro keeps
			// its previous value.
			if(!has){
				for(int i=0;i<pro.size();i++){
					if(geocoderReply.contains(pro.get(i))){
						selPro=pro.get(i);
						Log.d(DEBUG_TAG, "Pro ID: "+i);
						ind=i;
					}
				}
				query+="+"+pro2.get(ind);
			}

		}
    	return query;
    	
    }
    
    /**
     * True only when the whole string parses as an int: "12" is true, while "12a", "" and
     * "99999999999" (out of int range) are false.
     */
    boolean tryParseInt(String value)  
    {  
         try  
         {  
             Integer.parseInt(value);  
             return true;  
          } catch(NumberFormatException nfe)  
          {  
              return false;  
          }  
    }
    
    /**
     * Performs a GET with a 15-second connect timeout and a 10-second read timeout, and returns at
     * most the first 2000 characters. The status code is only logged; for error statuses
     * getInputStream throws an IOException, which doInBackground turns into the error text.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;
        // Only read the first 2000 characters of the retrieved
        // web page content.
        int len = 2000;
            
        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            Log.d(DEBUG_TAG, "The response is: " + response);
            is = conn.getInputStream();

            // Convert the InputStream into a string
            return readIt(is, len);
            
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } finally {
            if (is != null) {
                is.close();
            } 
        }
    }
    
 // Reads an InputStream and converts it to a String.
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        // The reply is decoded as UTF-8 whatever charset the server declares.
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        // A reply may come in several pieces, so reading goes on until len characters or its end.
        int read = 0;
        int piece;
        while (read < len && (piece = reader.read(buffer, read, len - read)) != -1) {
            read += piece;
        }
        // Only the characters actually read are kept; an empty stream gives an empty string.
        return new String(buffer, 0, read);
        
    }
	


	/**
	 * Passed to requestSingleUpdate; every callback is empty, so the delivered fix is ignored
	 * here.
	 */
	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc) {
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
		

	}
	
	
}
