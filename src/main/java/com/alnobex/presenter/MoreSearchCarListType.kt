/*
 * Lets Gson read arrays into ArrayList<OfferCarModel> with typed elements.
 */
package com.alnobex.presenter

import com.alnobex.models.OfferCarModel
import com.google.gson.reflect.TypeToken

class MoreSearchCarListType : TypeToken<ArrayList<OfferCarModel>>()
