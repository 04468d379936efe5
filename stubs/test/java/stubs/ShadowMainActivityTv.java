// Stands in for the natives of ch.sunrise.cloudgaming.MainActivityTv, which live in the Qt launcher program.
// Same behaviour as ShadowMainActivity: results go to ShadowMainActivity.benchResults.
package stubs;

import ch.sunrise.cloudgaming.MainActivityTv;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(value = MainActivityTv.class, isInAndroidSdk = false)
public class ShadowMainActivityTv extends ShadowActivity {

	@Implementation
	public static void benchResult(String result) {
		ShadowMainActivity.benchResult(result);
	}

	@Implementation
	public static String readGamesToStringArray(String json) {
		return ShadowMainActivity.readGamesToStringArray(json);
	}
}
