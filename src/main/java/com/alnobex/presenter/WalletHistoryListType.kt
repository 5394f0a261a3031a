/*
 * Captures ArrayList<TransactionModel> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.TransactionModel
import com.google.gson.reflect.TypeToken

class WalletHistoryListType : TypeToken<ArrayList<TransactionModel>>()
