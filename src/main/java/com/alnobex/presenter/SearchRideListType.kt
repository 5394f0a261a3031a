/*
 * Gives Gson ArrayList<OfferRideModel> as a full generic type to deserialize into.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferRideModel
import com.google.gson.reflect.TypeToken

class SearchRideListType : TypeToken<ArrayList<OfferRideModel>>()
