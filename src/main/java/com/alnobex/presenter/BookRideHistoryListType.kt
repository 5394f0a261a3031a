/*
 * Captures ArrayList<BookRideModel> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.BookRideModel
import com.google.gson.reflect.TypeToken

class BookRideHistoryListType : TypeToken<ArrayList<BookRideModel>>()
