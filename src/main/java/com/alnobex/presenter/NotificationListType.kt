/*
 * Gives Gson the ArrayList<NotificationModel> type despite generic erasure.
 */
package com.alnobex.presenter

import com.alnobex.models.NotificationModel
import com.google.gson.reflect.TypeToken

class NotificationListType : TypeToken<ArrayList<NotificationModel>>()
