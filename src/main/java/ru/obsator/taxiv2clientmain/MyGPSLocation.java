/*
 * Tracks the device position for MainActivity. It listens to GPS updates and, when that provider
 * is present and enabled, to network updates. It keeps the latest accepted fix in the static
 * fields of myLocation and returns it as JSON for the web page. startLocationUp must run after
 * location permission is granted, and stopLocation ends all updates.
 */
package ru.obsator.taxiv2clientmain;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGPSLocation implements LocationListener
{
    /**
     * Process-wide last accepted fix; status is "0" before any event, "1" once a provider is
     * enabled, then "3" for a GPS fix or "2" for any other provider.
     */
    public static class myLocation {
        static String status = "0";
        static String time = "0";
        static String[] latlon = {"", ""};
        static long _date = 0;
        static String _lastPROVIDER = "";
    }
    private LocationManager locationManager;
    MainActivity parent;
    public MyGPSLocation(MainActivity parent) {
        this.parent = parent;
        this.locationManager= (LocationManager) parent.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onLocationChanged(Location location) {
        showLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        myLocation.status = "1";
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
        }
        showLocation(location);

    }
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Asks for GPS updates every 5 seconds or 1 metre, and network updates every 10 seconds or 10
     * metres; without permission the SecurityException is only logged.
     */
    public void startLocationUp(){
        try
        {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5 * 1000, 1, this);
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10 * 1000, 10, this);
            }
        }
        catch (SecurityException e)
        {
            Tags.LOG_E("My","startLocationUp " + e.getMessage(),e);
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(this);
    }

    void setLocationLocal(Location location) {
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            myLocation.status = "3";
        }
        else {
            myLocation.status = "2";
        }
        myLocation.latlon[0] = location.getLatitude() + "";
        myLocation.latlon[1] = location.getLongitude() + "";
        myLocation.time = location.getTime() + "";
        myLocation._date = location.getTime();
        myLocation._lastPROVIDER = location.getProvider();
    }

    private void showLocation(Location location) {
        if (location == null)
            return;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
            setLocationLocal(location);
        }
        else
        {
            // GPS fixes are always stored; another provider's fix replaces the stored one only if
            // it is over 20 seconds newer or comes from the same provider as the last stored fix.
            // For example, after a GPS fix at 100000 ms a network fix at 115000 is dropped because
            // 120000 is not less, while one at 125000 is kept.
            if (myLocation._date + TimeUnit.SECONDS.toMillis(20) < location.getTime()
                    || (myLocation._lastPROVIDER.equals(location.getProvider())))
                setLocationLocal(location);
        }
        Tags.LOG_D("My","showLocation " + location.getProvider());
    }

    public String getLocationString() {
        String dataStr = "";
        // Returns an empty string until a fix has been stored; otherwise the result looks like
        // {"latlon":["lat","lon"],"time":"ms"}.
        if (myLocation.latlon[0] == "") return dataStr;
        JSONObject dataJson = new JSONObject();

        try {
            JSONArray latlon = new JSONArray();
            latlon.put(0,myLocation.latlon[0]).put(1,myLocation.latlon[1]);
            dataJson.put("latlon", latlon);
            dataJson.put("time", myLocation.time);
            dataStr = dataJson.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataStr;
    }

}
