/*
 * Gives Gson the ArrayList<OfferRideModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferRideModel
import com.google.gson.reflect.TypeToken

class MoreDataOfferRideListType : TypeToken<ArrayList<OfferRideModel>>()
