/*
 * Gives Gson ArrayList<OfferCarModel> as a full generic type to deserialize into.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class SearchCarListType : TypeToken<ArrayList<OfferCarModel>>()
