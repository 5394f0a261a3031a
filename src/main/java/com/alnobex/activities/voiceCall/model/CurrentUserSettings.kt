package com.alnobex.activities.voiceCall.model

/**
 * Settings of the voice call in progress; the incoming call screen stores the room it answers.
 */
class CurrentUserSettings {

    var mChannelName: String? = null
}
