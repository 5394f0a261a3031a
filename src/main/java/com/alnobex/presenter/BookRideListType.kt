/*
 * Gives Gson the ArrayList<BookRideModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.BookRideModel
import com.google.gson.reflect.TypeToken

class BookRideListType : TypeToken<ArrayList<BookRideModel>>()
