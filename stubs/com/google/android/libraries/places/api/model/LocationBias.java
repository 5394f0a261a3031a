// Stand-in for the Places SDK's LocationBias.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
