/*
 * Captures ArrayList<OfferCarModel> for Gson, which erasure would otherwise lose.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class OfferCarListType : TypeToken<ArrayList<OfferCarModel>>()
