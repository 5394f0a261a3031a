/*
 * Sends each kind of attachment from one side of a chat and checks how the other side opens it.
 * The first test sends two gallery files, a camera photo, a document and an audio note. It counts
 * the store's uploaded files against a baseline and then, as Ben, downloads the picture, plays the
 * video and the note, and opens the document. The second test sends a contact, the current
 * location and a live location, then checks the dial and map intents on Ben's side. Each test
 * first sends a text and waits for its row, so later rows sit at fixed indexes.
 */
package com.alnobex.chat

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import com.alnobex.R
import com.alnobex.activities.LocationPickerActivity
import com.alnobex.activities.chat.VideoActivity
import com.alnobex.support.*
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.android.exoplayer2.ui.SimpleExoPlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import com.alnobex.locationUpdates.LocationRequestHelper
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatMediaTest {
    private val app get() = MyApplication.mAppInstance

    @Before
    fun setUp() {
        useBackend()
        resetChat()
    }

    @Test
    fun galleryCameraDocumentAndAudioAreUploadedAndOpenOnTheOtherSide() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val chat = chatWith(ada, ben)
        chat.send("Look")
        waitFor { chat.rows.count() == 1 }
        // This is the baseline of uploaded files. Five more are awaited later: two gallery files,
        // the camera photo, the document and the audio note.
        val uploads = TestBackend.server.store.files.size

        // a photo and a video from the gallery, a camera photo
        val dir = app.getExternalFilesDir(null)!!
        // Each byte is its index cast to Byte, so the values wrap every 256 and the file has
        // nonempty content of a fixed size.
        TestMedia.add(File(dir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) })
        TestMedia.add(photoFile(File(dir, "beach.jpg")))
        // 2 is the number of gallery items sent, matching the two files queued just above.
        chat.sendFromGallery(2)
        chat.click(R.id.mCamera)
        chat.takePhoto()

        // a document, after the confirmation
        chat.click(R.id.mAdd)
        chat.click(R.id.mDocument)
        // askedFor returns the started intent matching GET_CONTENT. receiveResult then answers it
        // with the document's file Uri as the picker's result.
        val pick = chat.askedFor { it.action == Intent.ACTION_GET_CONTENT }
        val doc = File(dir, "notes.pdf").apply { writeText("%PDF-1.4 notes") }
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(doc)))
        // This confirms sending the picked document.
        okDialog()

        // an audio note of 5 seconds; the recorder stand-in writes no sound, so its file is filled here
        chat.click(R.id.mAdd)
        chat.click(R.id.mAudio)
        chat.click(R.id.mAudioStart)
        // The clock is moved in two steps while recording. The shown length is asserted below as
        // "00:05 sec".
        advanceClock(1000)
        advanceClock(5000)
        chat.click(R.id.mAudioStop)
        // audioFileName is read by reflection from the activity. The file at that path gets 512
        // bytes so the note has content to upload.
        File(chat.javaClass.getDeclaredField("audioFileName").apply { isAccessible = true }.get(chat) as String).writeBytes(ByteArray(512) { 1 })
        chat.click(R.id.mOk)

        // the video uploads once its row is shown
        waitFor { (0 until chat.rows.count()).forEach { chat.rows.row(it) }; TestBackend.server.store.files.size == uploads + 5 }
        // The rows run: 0 the text, 1 and 2 the gallery picture and video, 3 the camera photo, 4
        // the document, 5 the audio note.
        assertEquals("00:05 sec", chat.rows.row(5).text(R.id.mAudioTime))

        // Ben's side: the picture downloads, the video and the note play, the document opens
        val bens = openChat(ben, ada.name)
        waitFor { bens.rows.count() == 6 && (1..5).all { bens.rows.row(it).findViewById<View>(R.id.mDeleteForEveryOne) != null } }
        bens.rows.row(1).v<View>(R.id.mDownload).performClick()
        // The download is expected to land as a .jpg under the Receive folder of
        // Constants.fileLocation.
        waitFor { File(Constants.fileLocation, "Receive").listFiles()?.any { it.name.endsWith(".jpg") } == true }
        bens.rows.row(2).v<View>(R.id.mPlay).performClick()
        val video = nextActivity(VideoActivity::class.java)
        assertTrue(video.v<SimpleExoPlayerView>(R.id.mExoView).player!!.playWhenReady && !video.isFinishing)
        bens.rows.row(4).v<View>(R.id.mDocumentName).performClick()
        // The viewer is started from the application context, so it is read from the application's
        // shadow rather than the activity's, and the PDF type is checked on that intent.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("application/pdf", shadowOf(app).nextStartedActivity.type)
        assertEquals("00:05 sec", bens.rows.row(5).text(R.id.mAudioTime))
        bens.rows.row(5).v<View>(R.id.mPlay).performClick()
        val note = nextActivity(VideoActivity::class.java).intent.getStringExtra(Constants.NOTIFI_URL)!!
        // The note's URL must sit under the files/ path of the backend's base URL with the
        // trailing api/ removed, and end in .mp3.
        assertTrue(note, note.startsWith(TestBackend.baseUrl.removeSuffix("api/") + "files/") && note.endsWith(".mp3"))
    }

    @Test
    fun contactAndCurrentLocationReachTheFriend() {
        val ada = chatMember("Ada")
        val ben = chatMember("Ben")
        val chat = chatWith(ada, ben)
        chat.send("Here")
        waitFor { chat.rows.count() == 1 }

        // a contact from the phone's contacts, after the confirmation
        val carol = TestContacts.add("Carol", "+27 82 555 0199")
        chat.click(R.id.mAdd)
        chat.click(R.id.mContact)
        shadowOf(chat).receiveResult(chat.askedFor { it.action == Intent.ACTION_PICK }.intent, Activity.RESULT_OK, Intent().setData(carol))
        okDialog()
        waitFor { chat.rows.count() == 2 }
        assertEquals("Carol", chat.rows.row(1).text(R.id.mContactName))

        // the current location, from the location picker
        val lm = app.getSystemService(LocationManager::class.java)
        // The fix carries the current wall time and elapsed-realtime, so it reads as a fresh GPS
        // location when the picker asks for one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -33.9249; longitude = 18.4241; time = System.currentTimeMillis()
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
        chat.click(R.id.mAdd)
        chat.click(R.id.mLocation)
        val picker = chat.childForResult(LocationPickerActivity::class.java)
        // Send is clicked on each check until the picker finishes, because it can only send once
        // it has a location.
        waitFor { picker.click(R.id.mSendThis); picker.isFinishing }
        chat.takeResult(picker)
        waitFor { chat.rows.count() == 3 }

        // a live location for 15 minutes: one row, and the chat keeps the message and room its updates go to
        chat.click(R.id.mAdd)
        chat.click(R.id.mLocation)
        val live = chat.childForResult(LocationPickerActivity::class.java)
        live.click(R.id.mShareLive)
        live.click(R.id.m15)
        live.click(R.id.mSend)
        okDialog()
        waitFor { live.isFinishing }
        chat.takeResult(live)
        waitFor { chat.rows.count() == 4 }
        // The live share records the chat's room id and the message id that later location updates
        // go to.
        assertEquals(chat.mRoomId, LocationRequestHelper.getChatId(app))
        assertTrue(LocationRequestHelper.getMessageId(app) != null)

        // Ben's side: call the contact, open the place on a map
        val bens = openChat(ben, ada.name)
        waitFor { bens.rows.count() == 4 }
        assertEquals("Carol", bens.rows.row(1).text(R.id.mContactName))
        bens.rows.row(1).v<View>(R.id.mCall).performClick()
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)
        bens.rows.row(2).v<View>(R.id.mMapView).performClick()
        // The stored latitude and longitude show up in the geo URI with six decimals: -33.9249
        // becomes -33.924900.
        assertEquals("geo:-33.924900,18.424100", shadowOf(app).nextStartedActivity.dataString)
    }
}
