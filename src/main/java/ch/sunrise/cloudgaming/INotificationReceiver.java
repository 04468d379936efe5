/*
 * Base for alarm-driven receivers. On each broadcast it reads a refresh token, locale and username
 * from the app's settings.ini, exchanges the refresh token for an access token on the backend, and
 * passes that token to the subclass through getData. The file read is posted to a Handler and the
 * requests go through a Volley queue created per broadcast, so the work runs after onReceive has
 * returned. currentContext, queue, locale and username are set here and read by subclasses.
 */
package ch.sunrise.cloudgaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class INotificationReceiver extends BroadcastReceiver
{
    protected static final String TAG = "Example Arcade";
    
    /**
     * Created with the receiver object, so it posts to the looper of the thread that constructed
     * it.
     */
    protected final Handler handler = new Handler();
    protected RequestQueue queue = null;
    protected Context currentContext = null;
    
    protected abstract void getData(final String token);
    
    protected String locale = "en";
    protected String username = "";
    
    /**
     * Copies the current configuration with the given locale and reads the resource through a
     * context built from it, leaving the app's own locale unchanged.
     */
    public static String getLocalizedString(Context context, Locale desiredLocale, int resId)
    {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(desiredLocale);
        Context localizedContext = context.createConfigurationContext(config);
        return localizedContext.getText(resId).toString();
    }
        
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.i(TAG, getClass().getSimpleName() + " onReceive");
        
        currentContext = context;
        // A new request queue per broadcast, which subclasses use in getData.
        queue = Volley.newRequestQueue(context);
  
        // Get refresh_token from settings file and perform request
        Runnable runnableCode = new Runnable() {

            @Override
            public void run()
            {
                getRefreshToken();
            }
        };
        // getRefreshToken runs from the handler's queue after onReceive returns, not inside it.
        handler.post(runnableCode);
    }
    
    private void getRefreshToken()
    {
        String refreshToken = "";
        String settingsFilePath = currentContext.getFilesDir() + "/settings/settings.ini";
        File settingsFile = new File(settingsFilePath);
        
        try {
            BufferedReader in = new BufferedReader(new FileReader(settingsFile));
            String line;
            // Later matching lines overwrite earlier ones; a file without refresh_token still
            // leads to a token request with an empty value.
            while((line = in.readLine()) != null)
            {
                if(line.contains("refresh_token="))
                {
                    // 14 is the length of 'refresh_token='; these offsets expect each key to start
                    // its line.
                    refreshToken = line.substring(14);
                }
                if(line.contains("Locale="))
                {
                    // Keeps the two characters after 'Locale=', so 'Locale=fr_CH' gives 'fr'.
                    locale = line.substring(7, 9);
                }
                if(line.contains("username="))
                {
                    username = line.substring(9);
                }
            }
            in.close();
        } catch (IOException e) {
            Log.e(TAG, "Error getting refresh_token");
            // A missing or unreadable file ends the chain here, and no request is made.
            return;
        }
        
        getToken(refreshToken);
    }
    
    private void getToken(String refreshToken)
    {
        // The refresh token travels in the query string of a POST with no body.
        final String GET_TOKEN = baseUrl() + "/api/front/token/refresh?refresh_token=" + refreshToken;
        Response.Listener<JSONObject> listener_response =
                new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.i(TAG, "response " + response.toString());
                    String token = null;
                    try {
                        token = response.getString("token");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // getData runs only when the response holds a string token; otherwise the
                    // chain ends after logging.
                    if(token != null)
                    {
                        getData(token);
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
            new JsonObjectRequest(Request.Method.POST, GET_TOKEN, null,
                                  listener_response, listener_errorResponse) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
    
        queue.add(jsObjRequest);
    }

    public String baseUrl()
    {
        // The backend.url system property overrides the default base for both the token request
        // and subclass requests.
        return System.getProperty("backend.url", "https://backend.arcade.example");
    }
}
