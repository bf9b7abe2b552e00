/*
 * Static helpers that report app and device identity for the rest of the program. These cover
 * signing-certificate digests, a per-install id kept in shared preferences, the version code,
 * locale, user and device model. GetAppVersion and GetPID read AppActivity.instance, so they need
 * that activity to be set. GetPID prefers AnalyticsAPI.serial when it is non-null.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class ProductionServices {
	
	/**
	 * Public and set from outside; GetAppID returns null until something assigns it.
	 */
	public static String appId;
	
	/**
	 * Maps the signed byte onto 0..255 and appends two uppercase hex digits. For example, -1
	 * becomes 255, giving "FF", and 10 gives "0A".
	 */
	static void appendHexByte(StringBuilder sb, byte b) {
	    int v = b;
	    if (v < 0) {
	        v += 256;
	    }

	    int hi = v / 16;
	    int lo = v % 16;

	    sb.append("0123456789ABCDEF".substring(hi, hi+1));
	    sb.append("0123456789ABCDEF".substring(lo, lo+1));
	}

	/**
	 * Returns the Base64 SHA digest of the first signing certificate only, because it returns
	 * inside the loop. Base64.DEFAULT ends the text with a newline. Returns "" when there
	 * is no signature or on error.
	 */
	public static String GetKeyHashes(Context context) {
	    try {
	    	
	        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	        for (int i = 0; i < info.signatures.length; i++) {
	            Signature signature = info.signatures[i];
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            return Base64.encodeToString(md.digest(), Base64.DEFAULT);
	        }
	    } catch (NameNotFoundException e) {
	        Log.e("name not found", e.toString());
	    } catch (NoSuchAlgorithmException e) {
	        Log.e("no such an algorithm", e.toString());
	    }
	    return "";
	}

	/**
	 * Requires exactly one signing certificate and returns its SHA-1 as colon-separated uppercase
	 * hex. The 20 bytes give 59 characters in the form "AB:01:...". Failures come back as readable
	 * error text instead of exceptions.
	 */
	public static String GetSHA1CertFingerprint(Context context) {
		String result;
		try {
	        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
	        
			Signature[] sigs = info.signatures;
			if (sigs.length == 0) {
				result = "ERROR: NO SIGNATURE.";

			} else if (sigs.length > 1) {
				result = "ERROR: MULTIPLE SIGNATURES";
				
			} else {
				byte [] digest = MessageDigest.getInstance("SHA1").digest(sigs[0].toByteArray());
				StringBuilder hexString = new StringBuilder();
				for (int i = 0; i < digest.length; i++) {
				    if (i > 0){
				        hexString.append(":");
				    }
				    appendHexByte(hexString, digest[i]);
				}

				result = hexString.toString();
			}
        	
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			result = "(ERROR: package not found)";
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			result = "(ERROR: SHA1 algorithm not found)";
		}
		
		return result;
	}

	/**
	 * A fresh UUID is made on every call but used only when nothing is stored yet. The value is
	 * written back with a synchronous commit, so it stays the same until the app's data is
	 * cleared.
	 */
	public static String getUniqueIndentifier(Context context) {
		
	    final String randomId = UUID.randomUUID().toString();
		String uniqueId;
	    
	    SharedPreferences sharedPrefs = context.getSharedPreferences("UUID", Context.MODE_PRIVATE);  
	    uniqueId = sharedPrefs.getString("Value", randomId);
	    SharedPreferences.Editor editor = sharedPrefs.edit();
	    editor.putString("Value", uniqueId);
	    editor.commit();
	    
        return uniqueId;
	}
	
	public static String GetAppID() {
        return appId;
	}
	
	public static String GetAppVersion() {
        // "1" is returned if the package lookup fails.
        String res = "1";
        try {
        	res = "" + AppActivity.instance.getPackageManager().getPackageInfo(AppActivity.instance.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        return res;
	}
	
	public static String GetAlias() {
		return Build.USER;
	}
	
	public static String GetLocale() {
		Locale currentLocale = Locale.getDefault();
		// Three-letter language code of the default locale, for example "eng" for English.
		return(currentLocale.getISO3Language());
	}

	public static String GetPID() {
		// Falls back to the stored per-install UUID while AnalyticsAPI.serial is null.
		return AnalyticsAPI.serial == null ? ProductionServices.getUniqueIndentifier(AppActivity.instance) : AnalyticsAPI.serial;
	}
	
	public static String GetDeviceModel() {
        return android.os.Build.MODEL;
	}
}
