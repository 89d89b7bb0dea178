/*
 * Gathers app, device, locale, display, telephony, network and identifier details and flattens
 * them into one key–value map, which appendInfo writes into a StringBuilder through CommonUtils.
 * The constructor reads package data and display metrics once and keeps them in final fields.
 * toMap rebuilds the map on each call and re-reads build constants, locale, telephony,
 * connectivity and the manager's current config, so those values reflect the moment of the call.
 * Several entries are added only when their value is non-null, so the set of keys can vary between
 * devices and calls.
 */
package com.dortevia.sdk.datatypes;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dortevia.sdk.managers.DorteviaManager;
import com.dortevia.sdk.utils.CommonUtils;
import com.dortevia.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	/**
	 * The four package-derived fields are set once in the constructor and stay null if the package
	 * lookup fails.
	 */
	private final String versionName;
	private final Integer versionCode;
	private final String appName;
	private final String processName;
	/**
	 * Filled once in the constructor, so toMap reports the display size and density captured at
	 * construction.
	 */
	private final DisplayMetrics displayMetrics;
	/**
	 * Kept for later permission checks and system-service and settings lookups.
	 */
	private final Context context;

	public DeviceInfo(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// get String info
		String pkgName = context.getPackageName();
		String vName = null;
		String aName = null;
		String pName = null;
		Integer vCode = null;

		try {
			// Looks up this app's own package with no extra flags; a NameNotFoundException leaves
			// all four values null and is only logged.
			PackageInfo pInfo = packageManager.getPackageInfo(pkgName, 0);
			ApplicationInfo ai = packageManager.getApplicationInfo(pkgName, 0);
			aName = String.valueOf(ai != null ? packageManager
					.getApplicationLabel(ai) : ai.processName);

			pName = ai.processName;
			vName = pInfo.versionName;
			// Boxed into an Integer so that null can stand for unknown.
			vCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(StringDecryptor.decrypt(""),
					StringDecryptor.decrypt("") + e.toString());
		}

		// initialize strings
		this.appName = aName;
		this.processName = pName;
		this.versionName = vName;
		this.versionCode = vCode;

		this.context = context;

		// initialize displaymetrics
		this.displayMetrics = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(StringDecryptor.decrypt("")))
				.getDefaultDisplay().getMetrics(this.displayMetrics);
	}

	public void appendInfo(StringBuilder sb) {
		CommonUtils.appendParams(this.toMap(), sb);
	}

	/**
	 * Returns a new HashMap on every call, with no key order. Values are Strings, except
	 * versionCode, the display density and the pixel sizes, which are Integers.
	 */
	public Map<String, Object> toMap() {
		Map<String, Object> info = new HashMap<String, Object>();
		DorteviaManager dorteviaManager = DorteviaManager.getInstance();

		String debugMode = dorteviaManager.isDebugMode() ? StringDecryptor
				.decrypt("") : StringDecryptor.decrypt("");
		info.put(StringDecryptor.decrypt(""), debugMode);

		if (dorteviaManager.getAppToken() != null) {
			info.put(StringDecryptor.decrypt(""), DorteviaManager
					.getInstance().getAppToken());
		}
		if (appName != null) {
			info.put(StringDecryptor.decrypt(""), appName);
		}
		if (versionName != null) {
			info.put(StringDecryptor.decrypt(""), versionName);
		}
		if (versionCode != null) {
			info.put(StringDecryptor.decrypt(""), versionCode);
		}
		info.put(StringDecryptor.decrypt(""),
				StringDecryptor.decrypt(""));
		info.put(StringDecryptor.decrypt(""),
				StringDecryptor.decrypt(""));
		// The build fields fall back to fixed default strings when null, so these keys are always
		// present.
		String vRelease = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE
				: StringDecryptor.decrypt("");
		info.put(StringDecryptor.decrypt(""), vRelease);

		String manufacturer = Build.MANUFACTURER == null ? StringDecryptor
				.decrypt("") : Build.MANUFACTURER;
		info.put(StringDecryptor.decrypt(""), manufacturer);

		String brand = Build.BRAND == null ? StringDecryptor.decrypt("")
				: Build.BRAND;
		info.put(StringDecryptor.decrypt(""), brand);

		String model = Build.MODEL == null ? StringDecryptor.decrypt("")
				: Build.MODEL;
		info.put(StringDecryptor.decrypt(""), model);
		// Language and country are each reported in both their two-letter and three-letter ISO
		// forms from the default locale.
		info.put(StringDecryptor.decrypt(""), Locale.getDefault()
				.getLanguage());
		info.put(StringDecryptor.decrypt(""), Locale.getDefault()
				.getISO3Language());
		info.put(StringDecryptor.decrypt(""), Locale.getDefault().getCountry());
		info.put(StringDecryptor.decrypt(""), Locale.getDefault()
				.getISO3Country());
		info.put(StringDecryptor.decrypt(""), this.displayMetrics.densityDpi);
		info.put(StringDecryptor.decrypt(""), this.displayMetrics.heightPixels);
		info.put(StringDecryptor.decrypt(""), this.displayMetrics.widthPixels);

		String cName = getCarrierName();
		if (cName != null) {
			info.put(StringDecryptor.decrypt(""), cName);
		}

		String pType = getPhoneType();
		if (pType != null) {
			info.put(StringDecryptor.decrypt(""), pType);
		}

		// A null result from getDeviceIds omits both identifier entries.
		Map<String, String> dIds = getDeviceIds();
		if (dIds != null) {
			info.put(StringDecryptor.decrypt(""), dIds.get(StringDecryptor
					.decrypt("")));
			info.put(StringDecryptor.decrypt(""), dIds.get(StringDecryptor
					.decrypt("")));
		}

		info.put(StringDecryptor.decrypt(""), this.getNetworkType());

		// Variation details are added only when a config exists. The primary field is copied only
		// if present, and a JSONException is logged with that entry left out.
		VariationConfig config = dorteviaManager.getConfig();
		if (config != null) {
			JSONObject primary = config.getPrimary();
			String variationName = config.getName();
			if (primary.has(StringDecryptor.decrypt(""))) {
				try {
					info.put(StringDecryptor.decrypt(""),
							primary.getString(StringDecryptor.decrypt("")));
				} catch (JSONException e) {
					Logger.logError(StringDecryptor.decrypt(""), e);
				}
			}
			if (variationName != null) {
				info.put(StringDecryptor.decrypt(""), variationName);
			}
		}

		return info;
	}

	/**
	 * Tries sources in order: the telephony device id if the permission is granted, then the build
	 * serial on GINGERBREAD or later, then a Settings.Secure value. The first non-null one wins
	 * and type records its source. Returns a two-entry map, or null when every source is null.
	 */
	public Map<String, String> getDeviceIds(){
		Map<String, String> deviceIds = new HashMap<String, String>();

		String deviceId = null;
		String type = null;

		if (CommonUtils
				.hasPermission(
						context,
						StringDecryptor
								.decrypt(""))) {
			deviceId = ((TelephonyManager) context
					.getSystemService(StringDecryptor
							.decrypt(""))).getDeviceId();
			type = StringDecryptor.decrypt("");
		}

		// A serial equal, ignoring case, to a fixed string is discarded so the settings fallback
		// is used instead.
		if (deviceId == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			deviceId = getSerial();
			type = StringDecryptor.decrypt("");

			if (deviceId.equalsIgnoreCase(StringDecryptor.decrypt(""))) {
				deviceId = null;
			}
		}
		if (deviceId == null) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					StringDecryptor.decrypt(""));
			type = StringDecryptor.decrypt("");
		}

		if (deviceId != null) {
			deviceIds.put(StringDecryptor.decrypt(""), deviceId);
			deviceIds.put(StringDecryptor.decrypt(""), type);
			return deviceIds;
		}
		return null;
	}

	/**
	 * Reads Build.SERIAL inside a method marked with TargetApi, so the SDK check in getDeviceIds
	 * guards the access.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public String getSerial(){
		return Build.SERIAL;
	}

	/**
	 * Maps the four known phone-type constants to labels; any other value, or a missing telephony
	 * service, returns null, and toMap then omits the key.
	 */
	public String getPhoneType() {
		String phoneType = null;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(StringDecryptor.decrypt(""));
		if (null != telephonyManager) {
			switch (telephonyManager.getPhoneType()) {
				case TelephonyManager.PHONE_TYPE_NONE :
					phoneType = StringDecryptor.decrypt("");
					break;

				case TelephonyManager.PHONE_TYPE_GSM :
					phoneType = StringDecryptor.decrypt("");
					break;

				case TelephonyManager.PHONE_TYPE_CDMA :
					phoneType = StringDecryptor.decrypt("");
					break;

				case TelephonyManager.PHONE_TYPE_SIP :
					phoneType = StringDecryptor.decrypt("");
					break;
			}
		}

		return phoneType;
	}

	/**
	 * Returns null only when the telephony service is unavailable; otherwise it returns the
	 * operator name the service reports.
	 */
	public String getCarrierName() {
		String carrierName = null;

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(StringDecryptor.decrypt(""));
		if (null != telephonyManager) {
			carrierName = telephonyManager.getNetworkOperatorName();
		}

		return carrierName;
	}

	/**
	 * Starts with a default label and returns it unchanged when the permission is missing
	 * (logged), when no network is active or connecting, or when the active network is neither
	 * Wi-Fi nor mobile.
	 */
	public String getNetworkType(){
		String networkType = StringDecryptor.decrypt("");
		if (CommonUtils
				.hasPermission(
						context,
						StringDecryptor
								.decrypt(""))) {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(StringDecryptor
							.decrypt(""));
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = StringDecryptor.decrypt("");
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					networkType = StringDecryptor.decrypt("");
				}
			}
		} else {
			Log.e(StringDecryptor.decrypt(""),
					StringDecryptor.decrypt(""));
		}

		return networkType;
	}
}
