/*
 * Sends usage reports to an HTTPS endpoint on a background thread, keyed by a random id kept in
 * SharedPreferences, and sets the ph_old flag whenever a report may not have arrived so
 * migrateOldFlag can resend later. A 969 response to a DA or R report with a context opens
 * UnlicensedErrorActivity in a fresh task.
 */
package com.syrovik.sunnytrack.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.syrovik.sunnytrack.ui.main.UnlicensedErrorActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

public class Telemetry {
	public static final byte[] payloadBytes = new byte[] {
			0x16, (byte)0xFE, 0x6F, (byte)0xDF, (byte)0xAB, (byte)0x9C, 0x0B, (byte)0xC3, 0x16,
			0x21, 0x37, (byte)0xF5, (byte)0x8B, (byte)0xA8, 0x20, 0x1A, (byte)0xFE, (byte)0x9B,
			0x25
	};

	/**
	 * Clears the flag before resending with command "OLD" and no context, so a retry never opens
	 * the error screen; a new failure sets the flag again.
	 */
	public static void migrateOldFlag(final SharedPreferences sp){
		if (sp.getBoolean("ph_old", false)){
			sp.edit().putBoolean("ph_old", false).apply();
			sendUsageReport(null, sp, "OLD");
		}
	}

	public static void sendUsageReport(final Context c, final SharedPreferences sp, final String cmd){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The id is a UUID with dashes removed, 32 hex characters, created on first use
				// and reused afterwards; only its first 12 characters go into the URL.
				String stuid = sp.getString("ph_stuid", null);
				if (stuid == null){
					stuid = UUID.randomUUID().toString().replace("-", "");
					sp.edit().putString("ph_stuid", stuid).apply();
				}

				URL u;
				try {
					u = new URL("https://"+System.getProperty("sunnytrack.telemetry.host", "www.telemetry-server.example")+"/sunnytrack/telem_nonlic/?stuid="+stuid.substring(0, 12)+"&ov="+Build.VERSION.SDK_INT+"&av=100&s="+cmd);
				}catch (MalformedURLException e){
					e.printStackTrace();
					return;
				}

				HttpsURLConnection conn;
				try {
					conn = (HttpsURLConnection)u.openConnection();
				}catch (IOException e){
					/* Set pending, so that migrateOldFlag sends the report again */
					sp.edit().putBoolean("ph_old", true).apply();
					e.printStackTrace();
					return;
				}

				try {
					conn.connect();
					int responseCode = conn.getResponseCode();
					// Only 200 counts as delivered; 969 neither sets the pending flag nor retries,
					// and any other code or IO failure marks the report pending.
					if (responseCode == 969){
						/* Unlicensed -> Show error screen */
						if ((cmd.equals("DA") || cmd.equals("R")) && c != null){
							Intent intent = new Intent(c, UnlicensedErrorActivity.class);
							// NEW_TASK lets a non-activity context start the screen and CLEAR_TASK
							// drops the existing task so the error screen stands alone; extra_r
							// records whether the command was R.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.putExtra("extra_r", cmd.equals("R"));
							c.startActivity(intent);
						}
					}
					else if (responseCode == 200){
						/* OK */
					}
					else {
						/* Something else -> Set pending */
						sp.edit().putBoolean("ph_old", true).apply();
					}
				}catch (IOException e){
					/* Unknown -> Set pending */
					sp.edit().putBoolean("ph_old", true).apply();
					e.printStackTrace();
				}
			}
		}).start();
	}
}
