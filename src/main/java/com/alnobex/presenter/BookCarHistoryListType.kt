/*
 * Captures ArrayList<OfferCarModel> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class BookCarHistoryListType : TypeToken<ArrayList<OfferCarModel>>()
