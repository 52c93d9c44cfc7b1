/*
 * Builds an alphabetically ordered list of "Country Name (+code)" labels from region codes and
 * translates between a label's list position and its region code. Each region becomes a
 * CountryCallingCode whose label is the key of a TreeMap, so the keys come out in natural String
 * order, and that order is copied into the list the getters use. The no-argument constructor feeds
 * in every region libphonenumber supports, using reflection to call the older
 * getSupportedCountries method when getSupportedRegions is missing.
 */
package me.blip.registration;

import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A list of strings in the form "Country Name (+1)"
 * sorted in alphabetical order.
 */
public class CountryCallingCodeList {
    private static final String LOG_PREFIX = "CountryCallingCodeList";

    /**
     * Keys are the display labels, so two regions with the same label keep only the last one put.
     */
    private final SortedMap<String, CountryCallingCode> callingCodes =
            new TreeMap<String, CountryCallingCode>();
    private List<String> countryStrings;


    public CountryCallingCodeList(String[] regions) {
        // Make a sorted list of "Country Name (+1)" strings
        for (String r : regions) {
            CountryCallingCode cc = new CountryCallingCode(r);
            // If no country name is available for this region, don't show it
            if (!r.equals(cc.countryName)) {
                callingCodes.put(cc.toString(), cc);
            }
        }
        // Filled from the sorted keys, so a list position equals the spinner position built from
        // getDisplayNames.
        countryStrings = new ArrayList<String>(callingCodes.size());
        for (String cc : callingCodes.keySet()) {
            countryStrings.add(cc);
        }
    }

    public CountryCallingCodeList() {
        this(getSupportedRegions());
    }

    private static String[] getSupportedRegions() {
        PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
        Set<String> regions = null;
        try {
            regions = pnu.getSupportedRegions();
        } catch (NoSuchMethodError e) {
            // In old versions of libphonenumber, the getSupportedRegions
            // method was called getSupportedCountries.
            Log.e(LOG_PREFIX, "Unable to find libphonenumber method."+
                    " Trying old method name.");
            try {
                Method getSupportedCountries =
                        PhoneNumberUtil.class.
                        getDeclaredMethod("getSupportedCountries");

                @SuppressWarnings("unchecked") // Legacy libphonenumber.
                Set<String> supportedCountries =
                        (Set<String>)getSupportedCountries.invoke(pnu);

                regions = supportedCountries;
            } catch (IllegalArgumentException e1) {
                Log.wtf(LOG_PREFIX, "PhoneNumberUtil isn't working.", e1);
            } catch (SecurityException e1) {
                Log.wtf(LOG_PREFIX, "PhoneNumberUtil isn't working.", e1);
            } catch (IllegalAccessException e1) {
                Log.wtf(LOG_PREFIX, "PhoneNumberUtil isn't working.", e1);
            } catch (InvocationTargetException e1) {
                Log.wtf(LOG_PREFIX, "PhoneNumberUtil isn't working.", e1);
            } catch (NoSuchMethodException e1) {
                Log.wtf(LOG_PREFIX, "PhoneNumberUtil isn't working.", e1);
            }
        }
        String[] regions_array = new String[regions.size()];
        int i = 0;
        for (String region : regions) {
            regions_array[i++] = region;
        }
        return regions_array;
    }

    public List<String> getDisplayNames() {
        return countryStrings;
    }

    public int getRegionIndex(String region) {
        List<String> countries = getDisplayNames();
        // Rebuilds the label for the region and searches for it, giving -1 when the region was
        // filtered out or never given.
        return countries.indexOf(new CountryCallingCode(region).toString());
    }

    public String getRegion(int index) {
        List<String> countries = getDisplayNames();
        // The index must lie within the list, or List.get throws.
        return callingCodes.get(countries.get(index)).region;
    }

    /**
     * A pair consisting of a country calling code and name.
     */
    private class CountryCallingCode {
        public final int countryCode;
        public final String countryName;
        public final String region;

        /**
         * Create a new CountryCallingCode.
         *
         * @param region The region code
         *
         */
        public CountryCallingCode(String region) {
            PhoneNumberUtil pnu = PhoneNumberUtil.getInstance();
            countryCode = pnu.getCountryCodeForRegion(region);
            // The user's language with the given region names the country in that language, e.g.
            // language "en" and region "DE" give "Germany", and toString gives "Germany (+49)".
            Locale loc = new Locale(Locale.getDefault().getLanguage(), region);
            countryName = loc.getDisplayCountry();
            this.region = region;
        }

        @Override
        public String toString() {
            return String.format("%s (+%s)", countryName,
                    Integer.toString(countryCode));
        }
    }

}
