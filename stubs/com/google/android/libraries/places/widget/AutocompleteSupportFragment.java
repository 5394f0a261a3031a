// Stand-in for the Places SDK's AutocompleteSupportFragment: a search box that opens the
// stand-in search screen and reports the chosen place to the listener.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

public class AutocompleteSupportFragment extends Fragment {
    private final ActivityResultLauncher<Intent> launcher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onResult);
    private List<Place.Field> placeFields = Arrays.asList(Place.Field.values());
    private TypeFilter typeFilter;
    private LocationBias locationBias;
    private PlaceSelectionListener listener;
    private EditText input;

    public AutocompleteSupportFragment() {
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    public AutocompleteSupportFragment setTypeFilter(TypeFilter typeFilter) {
        this.typeFilter = typeFilter;
        return this;
    }

    public AutocompleteSupportFragment setLocationBias(LocationBias locationBias) {
        this.locationBias = locationBias;
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare text box, with no search icon or clear button as the Places SDK fragment shows.
        input = new EditText(inflater.getContext());
        input.setHint("Search");
        input.setSingleLine(true);
        input.setFocusable(false);
        input.setOnClickListener(v -> launcher.launch(
                new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, placeFields)
                        .setTypeFilter(typeFilter)
                        .setLocationBias(locationBias)
                        .build(requireContext())));
        return input;
    }

    private void onResult(ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() == Activity.RESULT_OK && data != null) {
            Place place = Autocomplete.getPlaceFromIntent(data);
            if (input != null && place.getName() != null) input.setText(place.getName());
            if (listener != null) listener.onPlaceSelected(place);
        } else if (result.getResultCode() == AutocompleteActivity.RESULT_ERROR && listener != null) {
            listener.onError(Autocomplete.getStatusFromIntent(data));
        }
    }
}
