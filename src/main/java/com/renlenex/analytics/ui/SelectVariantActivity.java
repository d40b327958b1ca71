/*
 * Single-choice picker for one experiment's variants. It reads the JSON variant list, the
 * preselected position and a row index from its launching intent, and on a tap returns the chosen
 * variant string together with that unchanged index as an OK result, then closes.
 */
package com.renlenex.analytics.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.renlenex.analytics.ResourceIds;

import java.util.List;

import garteto.analytics.GsonFactory;

public class SelectVariantActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutIds.activity_select_variant);
        if (getActionBar() != null) {
            getActionBar().setTitle("Variants");
        }
        // Expects "variants" as a JSON array of strings, the format ExperimentsActivity sends.
        final List<String> variants = GsonFactory.getGson().fromJson(getIntent().getStringExtra("variants"), new TypeToken<List<String>>() {
        }.getType());
        // Defaults to position 0, which is the "none" entry in lists built by ExperimentsActivity.
        int selected = getIntent().getIntExtra("selected", 0);
        ListView list = (ListView) findViewById(ResourceIds.ViewIds.variants_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, variants));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setItemChecked(selected, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Returns the variant text rather than its position, so the caller does not need
                // to map indexes back.
                intent.putExtra("variant", variants.get(position));
                // Echoed unchanged so the caller knows which experiment row this choice belongs
                // to.
                intent.putExtra("index", getIntent().getIntExtra("index", 0));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        list.setItemsCanFocus(true);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setContentView(list);
    }
}
