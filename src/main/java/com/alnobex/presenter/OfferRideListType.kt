/*
 * Lets Gson read arrays as ArrayList<OfferRideModel>, keeping element types.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferRideModel
import com.google.gson.reflect.TypeToken

class OfferRideListType : TypeToken<ArrayList<OfferRideModel>>()
