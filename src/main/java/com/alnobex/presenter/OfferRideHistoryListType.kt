/*
 * Captures ArrayList<OfferRideModel> for Gson, which erasure would otherwise lose.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferRideModel
import com.google.gson.reflect.TypeToken

class OfferRideHistoryListType : TypeToken<ArrayList<OfferRideModel>>()
