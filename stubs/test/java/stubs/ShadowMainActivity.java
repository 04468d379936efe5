// Stands in for the natives of ch.sunrise.cloudgaming.MainActivity, which live in the Qt launcher program.
// benchResult(text) logs the text and keeps it in `benchResults` for a caller to read (the Qt UI showed it);
// readGamesToStringArray(json) takes a get_apps2 response and returns its `apps` array as JSON text
// (NewGamesReceiver builds a JSONArray from it), null when the response has no such array.
package stubs;

import android.util.Log;

import ch.sunrise.cloudgaming.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

@Implements(value = MainActivity.class, isInAndroidSdk = false)
public class ShadowMainActivity extends ShadowActivity {

	private static final String TAG = "QtLauncher";
	public static final List<String> benchResults = Collections.synchronizedList(new ArrayList<>());

	@Implementation
	public static void benchResult(String result) {
		Log.i(TAG, "benchResult: " + result);
		benchResults.add(result);
	}

	@Implementation
	public static String readGamesToStringArray(String json) {
		try {
			return new JSONObject(json).getJSONArray("apps").toString();
		} catch (JSONException e) {
			Log.e(TAG, "readGamesToStringArray: " + e.getMessage());
			return null;
		}
	}
}
