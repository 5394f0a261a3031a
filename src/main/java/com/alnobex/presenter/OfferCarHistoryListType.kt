/*
 * Lets Gson read arrays as ArrayList<OfferCarModel>, keeping element types.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class OfferCarHistoryListType : TypeToken<ArrayList<OfferCarModel>>()
