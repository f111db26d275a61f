// Stand-in for com.mukesh:country-picker (not served by the registry): called when a country is picked.
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
