/*
 * Captures ArrayList<CountryModel> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.CountryModel
import com.google.gson.reflect.TypeToken

class CountryListType : TypeToken<ArrayList<CountryModel>>()
