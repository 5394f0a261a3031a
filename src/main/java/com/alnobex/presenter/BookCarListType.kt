/*
 * Gives Gson the ArrayList<OfferCarModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class BookCarListType : TypeToken<ArrayList<OfferCarModel>>()
