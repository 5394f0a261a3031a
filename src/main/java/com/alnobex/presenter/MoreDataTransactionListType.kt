/*
 * Gives Gson the ArrayList<TransactionModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.TransactionModel
import com.google.gson.reflect.TypeToken

class MoreDataTransactionListType : TypeToken<ArrayList<TransactionModel>>()
