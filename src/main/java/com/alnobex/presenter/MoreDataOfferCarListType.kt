/*
 * Lets Gson read JSON arrays as ArrayList<OfferCarModel> with typed elements.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class MoreDataOfferCarListType : TypeToken<ArrayList<OfferCarModel>>()
