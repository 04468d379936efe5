/*
 * Once the base class supplies an access token, fetches the app catalogue and warns the user about
 * discovery offers nearing their end date. For each discovery offer that offers_available lists
 * with an end date, and that has a pack alias matching a pack, it counts whole days between now
 * and that date and tests the count against the thresholds 1, 7 and 13. A counter stored in shared
 * preferences for each user and offer holds the last count that caused a notification, so a
 * threshold does not fire again once the stored count is below it.
 */
package ch.sunrise.cloudgaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExpiratingDiscoveryOfferReceiver extends INotificationReceiver{
    
    /**
     * Thresholds in days, tried in ascending order; the loop stops at the first that fires, so one
     * pack match yields at most one notification.
     */
    public int[] expiratingDiscoveryOffersDays = { 1, 7, 13 };
    
    @Override
    protected void getData(final String token)
    {
        final String GET_APPS = baseUrl() + "/api/front/get_apps2";
        Response.Listener<JSONObject> listener_response =
                new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Counters sit in the app's private preferences file, shared by all users;
                        // the key includes the username.
                        SharedPreferences preferences = currentContext.getSharedPreferences("Sunrise Game Cloud", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        
                        JSONArray offers = response.getJSONArray("offers");
                        JSONArray offers_available = response.getJSONArray("offers_available");
                        JSONArray packs = response.getJSONArray("packs");
                        for(int i = 0; i < offers.length(); i++)
                        {
                            JSONObject obj = offers.getJSONObject(i);
                            String offerAlias = obj.optString("alias");
                            Log.i(TAG, i + " offerAlias " + offerAlias);
                            
                            Log.i(TAG, i + " is_discovery_offer " + obj.optBoolean("is_discovery_offer") );
                            // optBoolean yields false when the flag is missing, so such offers are
                            // skipped.
                            if(obj.optBoolean("is_discovery_offer"))
                            {
                                boolean availableOffer = false;
                                String endDateStr = null;
                                if(offerAlias != null)
                                {
                                    for (int j = 0; j < offers_available.length(); j++)
                                    {
                                        // The first available entry with the same alias is used;
                                        // its endDate is the expiry, or an empty string if it has
                                        // none.
                                        if(offers_available.getJSONObject(j).optString("alias").equals(offerAlias))
                                        {
                                            availableOffer = true;
                                            endDateStr = offers_available.getJSONObject(j).optString("endDate");
                                            break;
                                        }
                                    }
                                }
                                Log.i(TAG, i + " availableOffer " + availableOffer);
                                Log.i(TAG, i + " endDateStr " + endDateStr);
                                
                                // Requires a match, a non-empty end date and a packs_aliases
                                // array; endDateStr is non-null here because it is only set
                                // together with availableOffer.
                                if(availableOffer && !endDateStr.isEmpty() && obj.optJSONArray("packs_aliases") != null)
                                {
                                    for(int p = 0; p < packs.length(); p++)
                                    {
                                        JSONObject pack = packs.getJSONObject(p);
                                        // Only the first alias in packs_aliases is compared with
                                        // each pack's alias.
                                        if(pack.optString("alias").equals(obj.optJSONArray("packs_aliases").optString(0)))
                                        {
                                            Log.i(TAG, i + " pack " + pack.optString("alias"));
                                            
                                            long daysBeforeExpired = -1;
    
                                            if(endDateStr != null)
                                            {
                                               // Turns the ISO 'T' separator into a space to fit
                                               // the pattern below; XXX accepts an offset such as
                                               // +01:00 or Z.
                                               endDateStr = endDateStr.replace('T', ' ');
        
                                               SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX", Locale.ENGLISH);
                                               // A value in another form throws ParseException,
                                               // which leaves the whole loop through the outer
                                               // catch before commit.
                                               Date endDate = formatter.parse(endDateStr);
                                               if(endDate != null)
                                               {
                                                   // Math.abs makes the count positive on both sides of
                                                   // the end date.
                                                   long diffInMillies = Math.abs(endDate.getTime() - new Date().getTime());
                                                   // The conversion truncates: 36 hours left gives 1
                                                   // and 23 hours gives 0.
                                                   daysBeforeExpired = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);
                                               }
                                            }
                                            
                                            Log.i(TAG, i + " daysBeforeExpired " + daysBeforeExpired);
                                            
                                            String key = "counter/" + username + "/" + obj.optString("alias");
                                            // The default of 999, used when no counter is stored,
                                            // is above every threshold, so the first qualifying
                                            // count fires.
                                            long previousCounter = preferences.getLong(key, 999);
                                            
                                            for(int day : expiratingDiscoveryOffersDays)
                                            {
                                                // With a stored 999 and 10 days left, 13 fires and
                                                // stores 10; at 9 days nothing fires because 13 >
                                                // 10; at 6 days 7 fires and stores 6; at 0 days 1
                                                // fires.
                                                if(day > daysBeforeExpired && day <= previousCounter)
                                                {
                                                    editor.putLong(key, daysBeforeExpired);
                                                    showNotification(obj.optString("name"), daysBeforeExpired);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // commit writes synchronously and is reached only if every offer was
                        // handled without an exception.
                        editor.commit();
                    } catch (Exception e) {
                       e.printStackTrace();
                    }
                }
            };
    
        Response.ErrorListener listener_errorResponse =
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "error " + error.toString());
                }
            };
    
        JsonObjectRequest jsObjRequest =
            new JsonObjectRequest(Request.Method.GET, GET_APPS, null,
                                  listener_response, listener_errorResponse) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    headers.put("Authorization", "Bearer " + token);
                    return headers;
                }
            };
    
        queue.add(jsObjRequest);
    }
    
    private void showNotification(String name, long daysBeforeExpired)
    {
        Log.i(TAG, "showNotification");
        Locale userLocale = new Locale(locale);
        // Text is taken in the locale read from settings, not the device locale, and then the
        // {name} and {days} placeholders are filled in.
        String notification_offer_discovery_text = getLocalizedString(currentContext, userLocale, R.string.discovery_offer_text);
        notification_offer_discovery_text = notification_offer_discovery_text.replace("{name}", name);
        notification_offer_discovery_text = notification_offer_discovery_text.replace("{days}", String.valueOf(daysBeforeExpired));

        // Create an intent to start MainActivity when the notification is selected
        Intent intent = new Intent(currentContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent to MainActivity.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(currentContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        CharSequence channelName = "Offers";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = "TAG";

        // The channel id is the literal 'TAG'; creating a channel that already exists does not add
        // a second one.
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        
        NotificationManager notificationManager = (NotificationManager) currentContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        
        // Notification sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        int id = 1;
        Notification not = new NotificationCompat.Builder(currentContext, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(currentContext.getResources().getColor(R.color.notification_color))
            .setContentTitle(getLocalizedString(currentContext, userLocale, R.string.discovery_offer_notification))
            .setContentText(notification_offer_discovery_text)
            .setSound(soundUri)
            .setContentIntent(resultPendingIntent)
            .build();
        // The offer name is the tag with a fixed id of 1, so a later notice for the same offer
        // replaces the earlier one while different offers stay separate.
        notificationManager.notify(name, id, not);
    }
}
