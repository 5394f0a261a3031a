/*
 * Captures ArrayList<CallLogModel> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.CallLogModel
import com.google.gson.reflect.TypeToken

class CallLogListType : TypeToken<ArrayList<CallLogModel>>()
