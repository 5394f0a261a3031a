/*
 * Gives Gson ArrayList<OfferCarModel> as a full generic type.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class MoreDataBookCarListType : TypeToken<ArrayList<OfferCarModel>>()
