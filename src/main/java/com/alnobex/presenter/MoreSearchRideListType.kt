/*
 * Lets Gson read arrays into ArrayList<OfferRideModel> with typed elements.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferRideModel
import com.google.gson.reflect.TypeToken

class MoreSearchRideListType : TypeToken<ArrayList<OfferRideModel>>()
