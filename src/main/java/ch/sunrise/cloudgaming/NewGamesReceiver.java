/*
 * Fetches the app catalogue with an authenticated Volley GET, selects games whose release status
 * is "new" or "up", and posts one notification that lists those not already flagged on the
 * previous fetch. Flags in SharedPreferences under "ReleaseStatus_" plus the name are renamed to
 * "OldReleaseStatus_" plus the name after each response. A game is therefore announced only on the
 * first fetch in a row that reports it as new. getData overrides the INotificationReceiver hook
 * and uses the inherited baseUrl(), currentContext, locale and queue. The response handler fills
 * newGames, sorts it, and only then calls showNotification, which reads it.
 */
package ch.sunrise.cloudgaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewGamesReceiver
        extends INotificationReceiver
{
    private static final String TAG = "Sunrise Game Cloud";

    /**
     * Orders by ascending priority, then by name: priority 1 "B" sorts before priority 2 "A", and
     * with equal priority "A" sorts before "B".
     */
    protected class Game implements Comparable<Game> {
        public String name;
        public int priority;
        public String assetName;

        public Game(String name, int priority, String assetName) {
            this.name = name;
            this.priority = priority;
            this.assetName = assetName;
        }

        @Override
        public int compareTo(Game game) {
            if (this.priority > game.priority) {
                return 1;
            }
            else if (this.priority < game.priority) {
                return -1;
            }
            return this.name.compareTo(game.name);
        }
    }

    /**
     * Rebuilt on every successful response; showNotification reads the list right after it is
     * filled.
     */
    private ArrayList<Game> newGames = null;

    @Override
    protected void getData(String token) {
        String url = baseUrl() + "/api/front/get_apps2";
        Response.Listener<JSONObject> listenerSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    SharedPreferences sharedPreferences = currentContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    newGames = new ArrayList<>();
                    // The raw response goes through the native readGamesToStringArray, and its
                    // returned text must parse as a JSON array; otherwise the JSONException ends
                    // the handler before any preference is committed.
                    JSONArray jArray = new JSONArray(MainActivity.readGamesToStringArray(response.toString()));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject o = jArray.getJSONObject(i);
                        // Entries with no assets, or no asset block for the current locale, are
                        // skipped silently.
                        JSONObject assets = o.optJSONObject("assets");
                        if (assets != null) {
                            JSONObject obj = assets.optJSONObject(locale);
                            if (obj != null) {
                                // optString yields "" when the title is missing, so the name is
                                // used as a fallback; a missing "name", "release_status" or
                                // "priority" throws and aborts the whole response.
                                String name = obj.optString("title");
                                if (name.isEmpty()) {
                                    name = o.getString("name");
                                }
                                if (!name.isEmpty()) {
                                    String releaseStatus = o.getString("release_status");
                                    String assetName;
                                    // An entry with neither image key is skipped before its flag
                                    // is written, so it is never recorded or announced.
                                    if (obj.has("icon_square"))
                                        assetName = obj.getString("icon_square");
                                    else if (obj.has("cover_square"))
                                        assetName = obj.getString("cover_square");
                                    else
                                        continue;
                                    int priority = o.getInt("priority");

                                    if (releaseStatus.equals("new") || releaseStatus.equals("up")) {
                                        // Written for every new or up game, even one that was
                                        // already announced, so the flag carries on to the next
                                        // fetch's "Old" set.
                                        editor.putBoolean("ReleaseStatus_" + name, true);
                                        Log.i(TAG, "name " + name);
                                        Log.i(TAG, "release_status " + releaseStatus);
                                        // Reads the state committed by the previous response, so
                                        // it is false for a game that was not new then.
                                        boolean oldNew = sharedPreferences.getBoolean("OldReleaseStatus_" + name, false);
                                        Log.i(TAG, "oldNew " + oldNew);
                                        if (!oldNew) {
                                            newGames.add(new Game(name, priority, assetName));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    editor.commit(); // getAll() below sees only committed keys

                    // The removals are only staged in the editor, so the second getAll still sees
                    // the old keys plus the flags just committed.
                    for (String key : sharedPreferences.getAll().keySet()) {
                        if (key.startsWith("OldReleaseStatus_")) {
                            editor.remove(key);
                        }
                    }

                    for (String key : sharedPreferences.getAll().keySet()) {
                        if (key.startsWith("ReleaseStatus_")) {
                            // "Old" plus "ReleaseStatus_X" gives "OldReleaseStatus_X"; this put
                            // comes after the removal staged for the same key, so after the commit
                            // the Old set holds exactly this response's flags.
                            editor.putBoolean("Old" + key, true);
                            editor.remove(key);
                        }
                    }

                    // Sorting must come before showNotification, which takes the image from
                    // element 0 and the names from the first three.
                    Collections.sort(newGames);
                    editor.commit();

                    if (newGames.size() > 0) {
                        // Nothing is shown when every new game was already flagged before.
                        showNotification();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener listenerError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged: there is no retry, and no preference changes.
                Log.e(TAG, "error " + error.toString());
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, listenerSuccess, listenerError)
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                // token is the getData argument, captured by the anonymous request and sent on
                // each header request.
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        queue.add(request);
    }

    /**
     * Requires a non-empty newGames, because the image path uses element 0.
     */
    private void showNotification()
    {
        Log.i(TAG, "showNotification");

        Locale displayLocale = new Locale(locale);

        String newGamesString = "";
        // Lists at most three names: with two games the text is "A, B", and with five it is "A, B,
        // C, ...".
        int stringCount = Math.min(3, newGames.size());
        for (int i = 0; i < stringCount; i++) {
            newGamesString += newGames.get(i).name + (i == stringCount - 1 ? "" : ", ");
        }
        if (newGames.size() > 3) {
            newGamesString += ", ...";
        }

        // Uses the first game in sort order, which has the lowest priority value, and looks for
        // its asset under the app's files directory in "Assets".
        String path = currentContext.getFilesDir() + "/Assets/" + newGames.get(0).assetName;

        Log.i(TAG, "path " + path);

        File imageFile = new File(path);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // decodeFile returns null for a missing or unreadable file; the scaling is then skipped
        // and the notification gets a null large icon.
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);
        if (bitmap != null)
            bitmap = Bitmap.createScaledBitmap(bitmap, 32, 32, true);

        Intent notificationIntent = new Intent(currentContext, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent for
        // every notification.
        PendingIntent contentIntent = PendingIntent.getActivity(currentContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id "TAG" is a literal string and must match the id passed to the builder
        // below.
        NotificationChannel channel = new NotificationChannel("TAG", "News", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager manager = (NotificationManager)(currentContext.getSystemService(Context.NOTIFICATION_SERVICE));
        manager.createNotificationChannel(channel);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(currentContext, "TAG")
            .setSmallIcon(R.drawable.ic_notification) // notification icon
            .setLargeIcon(bitmap) // notification emblem
            .setColor(currentContext.getResources().getColor(R.color.notification_color))
            .setContentTitle(getLocalizedString(currentContext, displayLocale, R.string.new_notification)) // notification title
            .setContentText(newGamesString) // notification text
            .setSound(uri)
            .setContentIntent(contentIntent);

        Notification notification = builder.build();
        // A fixed id, so each new notification replaces the previous one instead of stacking.
        int NOTIFICATION_ID = 0;
        manager.notify(NOTIFICATION_ID, notification);
    }
}
