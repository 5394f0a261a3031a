package com.alnobex.utility

import android.app.Activity
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode
import java.util.Arrays

/**
 * Opens the Places search screen for a result. The caller reads the chosen place in its
 * onActivityResult with Autocomplete.getPlaceFromIntent when the request code is
 * PLACE_PICKER_REQUEST; the place carries its id, name, address and coordinates.
 */
class GooglePlacePicker {

    val PLACE_PICKER_REQUEST = 1

    fun fetchLocation(activity: Activity) {
        val fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG)
        val intent = Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields)
            .build(activity)
        activity.startActivityForResult(intent, PLACE_PICKER_REQUEST)
    }
}
