// Stand-in for the Places SDK's Autocomplete: intents to the stand-in search screen and its results.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    private static final int SUCCESS = 0;
    private static final int CANCELED = 16;

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        intent.setExtrasClassLoader(Place.class.getClassLoader());
        return intent.getParcelableExtra(AutocompleteActivity.EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent != null && intent.hasExtra(AutocompleteActivity.EXTRA_PLACE) ? SUCCESS : CANCELED);
    }

    public static final class IntentBuilder {
        private final ArrayList<String> fields = new ArrayList<>();
        private LocationBias locationBias;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            // The mode is ignored, so both modes open the same screen, unlike the Places SDK.
            for (Place.Field field : fields) this.fields.add(field.name());
        }

        /** The stand-in's places are all cities, so the filter narrows nothing. */
        public IntentBuilder setTypeFilter(TypeFilter typeFilter) {
            return this;
        }

        public IntentBuilder setLocationBias(LocationBias locationBias) {
            this.locationBias = locationBias;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            intent.putStringArrayListExtra(AutocompleteActivity.EXTRA_FIELDS, fields);
            if (locationBias instanceof RectangularBounds) {
                RectangularBounds b = (RectangularBounds) locationBias;
                // Keeps only the centre of the bounds, which the search screen uses to sort
                // results nearest first.
                intent.putExtra(AutocompleteActivity.EXTRA_BIAS, new double[]{
                        (b.getSouthwest().latitude + b.getNortheast().latitude) / 2,
                        (b.getSouthwest().longitude + b.getNortheast().longitude) / 2});
            }
            return intent;
        }
    }
}
