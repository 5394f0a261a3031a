/*
 * Captures ArrayList<FireUser> as a full generic type so Gson keeps element types.
 */
package com.alnobex.presenter

import com.alnobex.models.FireUser
import com.google.gson.reflect.TypeToken

class ChatUserListType : TypeToken<ArrayList<FireUser>>()
