// Stands in for the configuration store of libCGXLib, the native engine behind com.melbero.cgxlib.Config.
// Every document is kept as a JSONObject in a static map handle -> document (handles start at 1).
// Text documents: `key: value` lines (blank lines and lines starting with # are skipped; a line
// without a colon makes the document unparsable, handle 0). `extra.key` and `extra.<id>.key` go into
// the nested object of an extra (ask-creds, torlalia, camera, micro, sensors). JSON documents: one
// object, extras as nested objects, torlalia holding one object per layout id.
// Key of an enum constant: its kebab-case, word by word (VideoWidth -> video-width, GPSForceFlags ->
// gps-force-flags, BtLTrScale -> bt-l-tr-scale, CameraID -> camera-id), TorlaLia and OpenGL being one
// word each (torlalia, opengl); the names that the Java code writes itself are taken as written (NAMES).
// Values: booleans on/off/true/false (or 1), int arrays `a,b[,c]` or JSON arrays. Absent keys give
// null, except those that callers unbox without a check (UNBOXED, CameraTypeInt, MicroTypeInt),
// which give 0/false.
// The video codec h264 reads back as x264, h265 as hevc.
package stubs.cgxlib;

import com.melbero.cgxlib.Config;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = Config.class, isInAndroidSdk = false)
public class ShadowConfig {

	private static final Map<Long, JSONObject> DOCUMENTS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong();
	private static final Set<String> EXTRAS = Set.of("ask-creds", "torlalia", "camera", "micro", "sensors");
	private static final Map<String, String> NAMES = Map.of(
		"VideoDecoder", "video-codec", "TorlaLiaEnabled", "torlalia-enable", "ForceVideoUseTCP", "force-video-tcp",
		"ExtendInfoInConfig", "extended-info-in-config", "RecordStatsServerPort", "record-stats-serverport",
		"RecordLogsServerPort", "record-logs-serverport", "RecordLogsTag", "record-tag",
		"StorePath", "sgx_extra_store-path", "GamepadManualURL", "sgx_extra_gamepad-manual-url");
	private static final Set<Object> UNBOXED = Set.of(Config.BaseTypeInt.ServerCaptureRate,
		Config.BaseTypeBool.NullSurfaceDisableDecode, Config.BaseTypeBool.VideoUseTCP, Config.BaseTypeBool.AudioUseUDP,
		Config.MicroTypeFloat.VolumeMin, Config.MicroTypeFloat.VolumeMax);

	@RealObject
	private Config self;

	public static String name(Object key) {
		String n = ((Enum<?>) key).name();
		return NAMES.containsKey(n) ? NAMES.get(n) : n.replace("TorlaLia", "Torlalia").replace("OpenGL", "Opengl")
			.replaceAll("([a-z0-9])([A-Z])", "$1-$2").replaceAll("([A-Z])([A-Z][a-z])", "$1-$2").toLowerCase();
	}

	private static long store(JSONObject document) {
		long handle = NEXT.incrementAndGet();
		DOCUMENTS.put(handle, document);
		return handle;
	}

	private static JSONObject child(JSONObject parent, String name) throws JSONException {
		if (parent.optJSONObject(name) == null) parent.put(name, new JSONObject());
		return parent.getJSONObject(name);
	}

	@Implementation
	protected static long CreateConfigC(Config.TypeConfig type, String text) {
		JSONObject document = new JSONObject();
		try {
			for (String line : text.split("\n")) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) continue;
				int colon = line.indexOf(':');
				if (colon <= 0) return 0;
				String key = line.substring(0, colon).trim();
				JSONObject target = document;
				int dot = key.indexOf('.');
				if (dot > 0 && EXTRAS.contains(key.substring(0, dot))) {
					target = child(document, key.substring(0, dot));
					key = key.substring(dot + 1);
					int last = key.lastIndexOf('.');
					if (last > 0) {
						target = child(target, key.substring(0, last));
						key = key.substring(last + 1);
					}
				}
				target.put(key, line.substring(colon + 1).trim());
			}
		} catch (JSONException e) {
			return 0;
		}
		return store(document);
	}

	@Implementation
	protected static long JSONCreateConfigC(Config.TypeConfig type, String json) {
		try {
			return store(new JSONObject(json));
		} catch (JSONException e) {
			return 0;
		}
	}

	private String value(Object key) {
		JSONObject document = DOCUMENTS.get(self.thisC_);
		Object v = document == null ? null : document.opt(name(key));
		return v == null || v == JSONObject.NULL ? null : v.toString().trim();
	}

	private boolean unboxed(Object key) {
		return UNBOXED.contains(key) || key instanceof Config.CameraTypeInt || key instanceof Config.MicroTypeInt;
	}

	private void set(Object key, Object value) {
		try {
			DOCUMENTS.get(self.thisC_).put(name(key), value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Implementation
	public String GetString(Config.StringType key) {
		String v = value(key);
		if (v != null && name(key).equals("video-codec")) {
			v = v.equalsIgnoreCase("h264") ? "x264" : v.equalsIgnoreCase("h265") ? "hevc" : v;
		}
		return v;
	}

	@Implementation
	public Integer GetInt(Config.IntType key) {
		String v = value(key);
		return v == null ? (unboxed(key) ? Integer.valueOf(0) : null) : Integer.valueOf((int) Double.parseDouble(v));
	}

	@Implementation
	public Boolean GetBool(Config.BoolType key) {
		String v = value(key);
		if (v == null) return unboxed(key) ? Boolean.FALSE : null;
		return v.equalsIgnoreCase("on") || v.equalsIgnoreCase("true") || v.equals("1");
	}

	@Implementation
	public Float GetFloat(Config.FloatType key) {
		String v = value(key);
		return v == null ? (unboxed(key) ? Float.valueOf(0) : null) : Float.valueOf(v);
	}

	@Implementation
	public Integer[] GetIntArray(Config.IntArrayType key) {
		String v = value(key);
		if (v == null) return null;
		String[] parts = v.replaceAll("[\\[\\]\\s]", "").split(",");
		Integer[] values = new Integer[parts.length];
		for (int i = 0; i < parts.length; i++) values[i] = Integer.valueOf(parts[i]);
		return values;
	}

	@Implementation
	public Config GetExtraC(Config.ExtraType key, String subKey) {
		JSONObject document = DOCUMENTS.get(self.thisC_);
		JSONObject extra = document == null ? null : document.optJSONObject(name(key));
		if (extra != null && subKey != null && !subKey.isEmpty()) extra = extra.optJSONObject(subKey);
		return extra == null ? null : new Config(store(extra));
	}

	@Implementation
	public void SetInt(Config.IntType key, int value) {
		set(key, value);
	}

	@Implementation
	public void SetBool(Config.BoolType key, boolean value) {
		set(key, value);
	}

	@Implementation
	public void SetString(Config.StringType key, String value) {
		set(key, value);
	}
}
