// Stand-in for com.mukesh:country-picker (not served by the registry): countries from java.util.Locale, dialling codes from libphonenumber.
package com.mukesh.countrypicker;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class Country {

    private final String code;
    private final String name;
    private String dialCode;

    Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    public static List<Country> getAllCountries() {
        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        Set<String> supported = phoneNumberUtil.getSupportedRegions();
        for (String code : Locale.getISOCountries()) {
            if (!supported.contains(code)) continue;
            int callingCode = phoneNumberUtil.getCountryCodeForRegion(code);
            String name = new Locale("", code).getDisplayCountry();
            countries.add(new Country(code, name, "+" + callingCode));
        }
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, (a, b) -> collator.compare(a.name, b.name));
        return countries;
    }

    public static Country getCountryFromSIM(Context context) {
        if (context == null) return null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return null;
        String iso = telephonyManager.getSimCountryIso();
        if (iso == null || iso.trim().isEmpty()) return null;
        for (Country country : getAllCountries()) {
            if (country.code.equalsIgnoreCase(iso.trim())) return country;
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setDialCode(String dialCode) {
        this.dialCode = dialCode;
    }
}
