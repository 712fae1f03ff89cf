/*
 * Looks up a two-letter country code for the device and reports whether it is in a fixed set of
 * countries covered by the GDPR.
 */
package com.lordavia.userdatacollection.core.permission;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells whether the device is in a region where the GDPR applies.
 */
public class RegionUtils {
    /**
     * The EU members, the other EEA states (Iceland, Liechtenstein, Norway), the UK and
     * Switzerland, as ISO 3166 country codes.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO",
            "GB", "CH"));

    /**
     * The country is the SIM's, else the network's, else the locale's.
     */
    public static boolean isInGdprRegion(Context context) {
        String country = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager, only the locale is tried.
        if (tm != null) {
            country = tm.getSimCountryIso();
            // An empty SIM code falls through to the network's code.
            if (TextUtils.isEmpty(country)) {
                country = tm.getNetworkCountryIso();
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // An empty code from all three sources counts as outside the region.
        if (TextUtils.isEmpty(country)) {
            return false;
        }
        // Telephony codes come in lowercase, so "de" becomes "DE" and matches, while "us" gives
        // false.
        return GDPR_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
