/*
 * Gives Gson ArrayList<BookRideModel> as a full generic type.
 */
package com.alnobex.presenter

import com.alnobex.models.BookRideModel
import com.google.gson.reflect.TypeToken

class MoreDataBookRideListType : TypeToken<ArrayList<BookRideModel>>()
