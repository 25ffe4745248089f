/*
 * Checks that the device id is built from the hash codes of the Android id and the telephony
 * device id. The expected value pads each hash to eight hex digits and splits each into two groups
 * of four.
 */
package com.evdadex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;

public class DeviceIdTest extends AppTest {

	@Test
	public void deviceIdIsTheHashesOfTheAndroidIdAndTheTelephonyIdInHexGroups() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("123");
		// "abc".hashCode() is 0x17862 and "123".hashCode() is 0xbe32
		assertEquals("0001-7862-0000-be32", app().getDeviceId2());
	}
}
