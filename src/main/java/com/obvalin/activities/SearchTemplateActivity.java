/*
 * Lists the template strings passed in the intent and narrows them as the user types in the search
 * view. templateList keeps every template, while searchList, the list handed to the adapter, is
 * cleared and refilled from it on each query change before the adapter is notified. The back
 * control closes the screen and hides the keyboard.
 */
package com.obvalin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.supervisorapp.agent.R;
import com.obvalin.adapter.TemplatesAdapter;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class SearchTemplateActivity extends BaseActivity implements SearchView.OnQueryTextListener, View.OnClickListener {
    private TemplatesAdapter templatesAdapter;
    /**
     * searchList starts as a full copy of the templates; the same instance passed to the adapter
     * in onCreate is refilled in place rather than replaced.
     */
    private ArrayList<String> searchList = new ArrayList<>();
    private ArrayList<String> templateList = new ArrayList<>();
    private int iBack = R.id.llBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.obvalin.R.layout.activity_search_template);
        Intent intent = getIntent();
        // The templates_array extra is read as a String array, and when it is absent both lists
        // stay empty.
        String[] arrayList = (String[]) intent.getExtras().get("templates_array");
        if (arrayList != null) {
            for (String string : arrayList) {
                searchList.add(string);
                templateList.add(string);
            }
        }
        SearchView searchView = (SearchView) findViewById(com.obvalin.R.id.searchView);
        searchView.setQueryHint(Restring.getString(this, com.obvalin.R.string.search_template));
        searchView.findViewById(com.obvalin.R.id.search_plate).setBackgroundResource(com.obvalin.R.color.transparent);
        RecyclerView recyclerView = (RecyclerView) findViewById(com.obvalin.R.id.rvTemplate);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        templatesAdapter = new TemplatesAdapter(this, searchList);
        recyclerView.setAdapter(templatesAdapter);
        searchView.setOnQueryTextListener(this);
        Utils.setOnClickListener(this, findViewById(iBack));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Matching is a case-insensitive substring test, so an empty query restores every template
        // and "rep" matches "Report".
        searchList.clear();
        for (String base : templateList) {
            if (base.toLowerCase().contains(newText.toLowerCase())) {
                searchList.add(base);
            }
        }
        templatesAdapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onClick(View v) {
        // Any registered click closes the screen, and only the back control is registered.
        finish();
        Utils.hideSoftKeyboard(this, v);
    }
}
