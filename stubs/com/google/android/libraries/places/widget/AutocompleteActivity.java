// Stand-in for the Places SDK's autocomplete screen: searches a small built-in list of cities by
// the typed text (nearest to the location bias first) and returns the tapped one.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    static final String EXTRA_PLACE = "places_stand_in.place";
    static final String EXTRA_FIELDS = "places_stand_in.fields";
    static final String EXTRA_BIAS = "places_stand_in.bias";

    /** id, name, address, latitude, longitude */
    private static final Object[][] PLACES = {
            {"jnb", "Johannesburg", "Johannesburg, South Africa", -26.2041, 28.0473},
            {"cpt", "Cape Town", "Cape Town, South Africa", -33.9249, 18.4241},
            {"dur", "Durban", "Durban, South Africa", -29.8587, 31.0218},
            {"pry", "Pretoria", "Pretoria, South Africa", -25.7479, 28.2293},
            {"plz", "Gqeberha", "Gqeberha, South Africa", -33.9608, 25.6022},
            {"bfn", "Bloemfontein", "Bloemfontein, South Africa", -29.0852, 26.1596},
            {"els", "East London", "East London, South Africa", -33.0153, 27.9116},
            {"ptg", "Polokwane", "Polokwane, South Africa", -23.9045, 29.4689},
            {"mqp", "Mbombela", "Mbombela, South Africa", -25.4753, 30.9694},
            {"kim", "Kimberley", "Kimberley, South Africa", -28.7282, 24.7499},
            {"pzb", "Pietermaritzburg", "Pietermaritzburg, South Africa", -29.6006, 30.3794},
            {"gbe", "Gaborone", "Gaborone, Botswana", -24.6282, 25.9231},
            {"wdh", "Windhoek", "Windhoek, Namibia", -22.5609, 17.0658},
            {"hre", "Harare", "Harare, Zimbabwe", -17.8252, 31.0335},
            {"mpm", "Maputo", "Maputo, Mozambique", -25.9692, 32.5732},
            {"nbo", "Nairobi", "Nairobi, Kenya", -1.2921, 36.8219},
            {"los", "Lagos", "Lagos, Nigeria", 6.5244, 3.3792},
            {"acc", "Accra", "Accra, Ghana", 5.6037, -0.1870},
            {"lon", "London", "London, United Kingdom", 51.5074, -0.1278},
    };

    private final ArrayList<Object[]> shown = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private double[] bias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bias = getIntent().getDoubleArrayExtra(EXTRA_BIAS);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        EditText query = new EditText(this);
        query.setHint("Search");
        query.setSingleLine(true);
        root.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        list.setOnItemClickListener((parent, view, position, id) -> select(shown.get(position)));
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
    }

    private void search(String text) {
        String q = text.trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Object[] p : PLACES) {
            // Results come only from a substring match on the address in the built-in list, not
            // from the Places service.
            if (((String) p[2]).toLowerCase(Locale.ROOT).contains(q)) shown.add(p);
        }
        // With a bias, cities are strictly ordered by straight-line distance from the bias point,
        // where the Places SDK only weights results toward the area.
        if (bias != null) {
            Collections.sort(shown, (a, b) -> Float.compare(distance(a), distance(b)));
        }
        adapter.clear();
        for (Object[] p : shown) adapter.add((String) p[2]);
    }

    private float distance(Object[] p) {
        float[] result = new float[1];
        Location.distanceBetween(bias[0], bias[1], (Double) p[3], (Double) p[4], result);
        return result[0];
    }

    /** Returns the place with only the fields the caller asked for. */
    private void select(Object[] p) {
        ArrayList<String> fields = getIntent().getStringArrayListExtra(EXTRA_FIELDS);
        Place place = new Place(
                want(fields, Place.Field.ID) ? (String) p[0] : null,
                want(fields, Place.Field.NAME) ? (String) p[1] : null,
                want(fields, Place.Field.ADDRESS) ? (String) p[2] : null,
                want(fields, Place.Field.LAT_LNG) ? new LatLng((Double) p[3], (Double) p[4]) : null);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLACE, place));
        finish();
    }

    private static boolean want(ArrayList<String> fields, Place.Field field) {
        return fields == null || fields.contains(field.name());
    }
}
