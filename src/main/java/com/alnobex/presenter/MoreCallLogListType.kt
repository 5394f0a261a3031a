/*
 * Gives Gson the ArrayList<CallLogModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.CallLogModel
import com.google.gson.reflect.TypeToken

class MoreCallLogListType : TypeToken<ArrayList<CallLogModel>>()
