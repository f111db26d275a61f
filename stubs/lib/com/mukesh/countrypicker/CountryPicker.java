// Stand-in for com.mukesh:country-picker (not served by the registry): a dialog listing country names with their dialling codes.
package com.mukesh.countrypicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CountryPicker extends DialogFragment {

    private static final String ARG_TITLE = "dialogTitle";

    private List<Country> countries;
    private CountryPickerListener listener;

    public CountryPicker() {
    }

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setCountriesList(List<Country> countries) {
        this.countries = countries;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Country> shown = countries != null ? countries : Country.getAllCountries();
        List<String> labels = new ArrayList<>();
        for (Country country : shown) labels.add(country.getName() + " (" + country.getDialCode() + ")");

        ListView listView = new ListView(requireContext());
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Country country = shown.get(position);
            if (listener != null) {
                // The library passes the country's flag drawable id here; this stub has no flags
                // and always passes 0, which is not a valid resource id, so a listener must not
                // load it.
                listener.onSelectCountry(country.getName(), country.getCode(), country.getDialCode(), 0);
            }
        });

        Bundle args = getArguments();
        return new AlertDialog.Builder(requireContext())
                .setTitle(args != null ? args.getString(ARG_TITLE) : null)
                .setView(listView)
                .create();
    }
}
