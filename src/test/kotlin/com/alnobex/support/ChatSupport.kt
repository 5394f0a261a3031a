package com.alnobex.support

import android.Manifest.permission.*
import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import android.provider.ContactsContract
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.alnobex.R
import com.alnobex.activities.LoginActivity
import com.alnobex.activities.TabBarActivity
import com.alnobex.activities.chat.ChatActivity
import com.alnobex.activities.chat.CreateGroupActivity
import com.alnobex.activities.chat.UsersActivity
import com.alnobex.activities.settings.ChatListActivity
import com.alnobex.models.FireUser
import com.alnobex.utility.Constants
import com.alnobex.utility.MyApplication
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A member after sign-up: on the backend, in the Auth stand-in, and with the Users/<id> record SignUp3 writes. */
class ChatMember(val member: Member, val fireId: String, val serverId: String, val name: String)

fun chatMember(first: String = "Member"): ChatMember {
    val m = seedMember()
    val u = TestBackend.server.store.users.values.first { it.email == m.email }
    u.firstName = first
    // as SignUp3Activity.createFirebaseUser writes it
    FirebaseDatabase.getInstance().reference.child(Constants.FIRE_USER).child(u.fireId).setValue(FireUser().apply {
        id = u.fireId; server_id = u.id.toString(); first_name = first; last_name = u.lastName; email = m.email
        phone_code = m.phoneCode; phone = m.phone; device = Constants.DEVICE_ANDROID; create_at = System.currentTimeMillis(); gender = "Male"
    })
    return ChatMember(m, u.fireId, u.id.toString(), "$first ${u.lastName}")
}

/** Puts [who] in the phone's contacts by number. */
fun addContact(who: ChatMember) = TestContacts.add(who.name, "+${who.member.phoneCode}${who.member.phone}")

/** Logs in on the log-in screen and lands on the tabs. */
fun logInAs(who: ChatMember): TabBarActivity {
    shadowOf(MyApplication.mAppInstance).clearNextStartedActivities()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.v<EditText>(R.id.etUserName).setText(who.member.email)
    login.v<EditText>(R.id.etPassword).setText(who.member.password)
    login.click(R.id.bt_login)
    waitFor { MyApplication.mAppInstance.prefManager.firebaseUserId == who.fireId && shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null }
    return nextActivity(TabBarActivity::class.java)
}

/** Logs in and opens the chat list from the home tab's recent-chat entry. */
fun openChatList(who: ChatMember): ChatListActivity {
    val tabs = logInAs(who)
    shadowOf(Looper.getMainLooper()).idle()
    tabs.click(R.id.mRecentChat)
    waitFor { shadowOf(MyApplication.mAppInstance).peekNextStartedActivity() != null || shadowOf(tabs).peekNextStartedActivity() != null }
    val intent = shadowOf(MyApplication.mAppInstance).nextStartedActivity ?: shadowOf(tabs).nextStartedActivity
    return Robolectric.buildActivity(ChatListActivity::class.java, intent).setup().get()
}

/** A read-only provider of rows kept by the test. */
abstract class TestProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The phone's address book: contacts with one number each, as the contacts provider gives them. */
class TestContacts : TestProvider() {
    companion object {
        val rows = ArrayList<Pair<String, String>>()

        /** Adds a contact; returns the Uri of its phone row, as a contact picker returns it. */
        fun add(name: String, number: String): Uri {
            Robolectric.setupContentProvider(TestContacts::class.java, ContactsContract.AUTHORITY)
            rows.add(name to number)
            return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows.size.toString())
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val c = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        val n = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        if (uri == ContactsContract.Contacts.CONTENT_URI) return MatrixCursor(arrayOf(ContactsContract.Contacts._ID, n, ContactsContract.Contacts.HAS_PHONE_NUMBER))
            .apply { rows.forEachIndexed { i, r -> addRow(arrayOf<Any>("${i + 1}", r.first, 1)) } }
        val id = args?.firstOrNull() ?: uri.lastPathSegment.takeIf { uri != ContactsContract.CommonDataKinds.Phone.CONTENT_URI }
        return MatrixCursor(arrayOf(c, n, ContactsContract.CommonDataKinds.Phone.NUMBER))
            .apply { rows.forEachIndexed { i, r -> if (id == null || id == "${i + 1}") addRow(arrayOf<Any>("${i + 1}", r.first, r.second)) } }
    }
}

/** Lays the list out on a tall screen and returns the row view at [pos]. */
fun RecyclerView.row(pos: Int): View {
    shadowOf(Looper.getMainLooper()).idle()
    repeat(2) {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 6000)
        scrollToPosition(pos)
    }
    return findViewHolderForAdapterPosition(pos)?.itemView ?: throw AssertionError("no row $pos of ${adapter?.itemCount}")
}

/** The row whose name reads [name], once the list shows it. */
fun RecyclerView.rowNamed(name: String): View {
    waitFor { (0 until count()).any { row(it).text(R.id.mUsername) == name } }
    return row((0 until count()).first { row(it).text(R.id.mUsername) == name })
}

fun View.text(id: Int): String = v<android.widget.TextView>(id).text.toString()
fun Activity.label(id: Int): String = v<android.widget.TextView>(id).text.toString()

/** The latest start for a result that [matches] (earlier starts still queued are passed over). */
fun Activity.askedFor(matches: (Intent) -> Boolean): org.robolectric.shadows.ShadowActivity.IntentForResult {
    while (true) {
        val asked = shadowOf(this).nextStartedActivityForResult ?: throw AssertionError("nothing started for a result")
        if (matches(asked.intent)) return asked
    }
}

/** The activity this one started for a result, created and shown. */
fun <T : Activity> Activity.childForResult(type: Class<T>): T {
    val asked = askedFor { it.component?.className == type.name }
    while (true) {
        val started = shadowOf(this).nextStartedActivity ?: break
        if (started.filterEquals(asked.intent)) break
    }
    if (asked.intent.component?.className != type.name) throw AssertionError("started ${asked.intent.component?.className}, not ${type.name}")
    return Robolectric.buildActivity(type, asked.intent).setup().get()
}

/** Hands the finished [child]'s result back to this activity, as the platform does. */
fun Activity.takeResult(child: Activity) {
    val c = shadowOf(child)
    shadowOf(this).receiveResult(child.intent, c.resultCode, c.resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

fun <T : View> Activity.v(id: Int): T = findViewById<T>(id) ?: throw AssertionError("no view ${resources.getResourceEntryName(id)}")

/** From the app's start: logs in, opens the chat list and starts a chat with [friend] from the contacts. */
fun chatWith(me: ChatMember, friend: ChatMember): ChatActivity {
    addContact(friend)
    val list = openChatList(me)
    list.click(R.id.mUserSingle)
    val users = list.childForResult(UsersActivity::class.java)
    users.v<RecyclerView>(R.id.mRecyclerView).rowNamed(friend.name).performClick()
    list.takeResult(users)
    return nextActivity(ChatActivity::class.java)
}

/** From the app's start: logs in and opens the chat listed under [title] in the chat list. */
fun openChat(me: ChatMember, title: String): ChatActivity {
    openChatList(me).v<RecyclerView>(R.id.mRecyclerView).rowNamed(title).performClick()
    return nextActivity(ChatActivity::class.java)
}

fun ChatActivity.send(text: String) {
    v<EditText>(R.id.mMsgFiled).setText(text)
    click(R.id.mSend)
}

/** The chat's rows as the list shows them. */
val ChatActivity.rows: RecyclerView get() = v(R.id.recyclerView)

fun RecyclerView.count() = adapter!!.itemCount

fun <T : View> View.v(id: Int): T = findViewById<T>(id) ?: throw AssertionError("no view ${resources.getResourceEntryName(id)}")

/** The phone's media store: the files listed by path, as the gallery queries them. */
class TestMedia : TestProvider() {
    companion object {
        val paths = ArrayList<String>()

        fun add(file: File) {
            Robolectric.setupContentProvider(TestMedia::class.java, android.provider.MediaStore.AUTHORITY)
            paths.add(0, file.absolutePath)
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(android.provider.MediaStore.MediaColumns.DATA)).apply { paths.forEach { addRow(arrayOf<Any>(it)) } }
}

/** A small picture file, as a camera or the gallery leaves one. */
fun photoFile(file: File): File {
    file.parentFile?.mkdirs()
    file.outputStream().use { android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/** Clicks the OK button of the dialog on top. */
fun okDialog(id: Int = R.id.mOk) {
    org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView.v<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Long-presses a row and picks [option] from the menu it shows. */
fun View.choose(option: String) {
    performLongClick()
    pick(option)
}

/** Picks [option] from the list dialog on top (platform or AppCompat). */
fun pick(option: String) {
    val list = when (val d = org.robolectric.shadows.ShadowDialog.getLatestDialog()) {
        is android.app.AlertDialog -> d.listView
        is androidx.appcompat.app.AlertDialog -> d.listView
        else -> throw AssertionError("no list dialog: $d")
    }
    val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    if (option !in items) throw AssertionError("$option not in $items")
    list.performItemClick(null, items.indexOf(option), items.indexOf(option).toLong())
    shadowOf(Looper.getMainLooper()).idle()
}

/** From the app's start: [admin] makes a group of [members] from the chat list and lands in its chat. */
fun createGroup(admin: ChatMember, members: List<ChatMember>, name: String): ChatActivity {
    members.forEach { addContact(it) }
    val list = openChatList(admin)
    list.click(R.id.mUserMultiple)
    val users = list.childForResult(UsersActivity::class.java)
    members.forEach { users.v<RecyclerView>(R.id.mRecyclerView).rowNamed(it.name).performClick() }
    users.click(R.id.mFloatingButton)
    list.takeResult(users)
    val form = nextActivity(CreateGroupActivity::class.java)
    form.v<EditText>(R.id.mGroupName).setText(name)
    form.v<EditText>(R.id.mGroupDescription).setText("About $name")
    form.click(R.id.mFloatingButton)
    waitFor { form.isFinishing }
    return nextActivity(ChatActivity::class.java)
}

/**
 * A clean phone and chat store for each test, with the permissions the chat asks for granted: the screens of earlier tests in this sandbox still
 * listen to the database they used, so each test starts on a fresh one.
 */
fun resetChat() {
    shadowOf(MyApplication.mAppInstance).grantPermissions(*listOf(READ_CONTACTS, CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION).toTypedArray())
    FirebaseDatabase.resetForTest()
    TestContacts.rows.clear()
    TestMedia.paths.clear()
    // each test has its own external storage; the app reads its folder once per sandbox
    val storage = android.os.Environment.getExternalStorageDirectory()
    Constants.fileLocation = "$storage/AlnoBex/Chat"
    Constants.audioFileLocation = "$storage/AlnoBex/Chat/audios"
    Constants.tempImageLocation = "$storage/AlnoBex/Images"
    // FileProvider keeps the folders of the first test it served
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Picks the first [count] files of the gallery for the chat. */
fun ChatActivity.sendFromGallery(count: Int) {
    click(R.id.mAdd)
    click(R.id.mPhotos)
    val gallery = childForResult(com.alnobex.activities.chat.galleryPicker.Gallery::class.java)
    val screen = gallery.v<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
    repeat(count) { (screen.getChildAt(1) as android.widget.ListView).performItemClick(null, it, it.toLong()) }
    screen.getChildAt(2).performClick()
    takeResult(gallery)
}

/** The camera app takes a photo into the file it was given; the crop screen returns it. */
fun Activity.takePhoto() {
    val camera = askedFor { it.action == android.provider.MediaStore.ACTION_IMAGE_CAPTURE }
    if (!camera.intent.getParcelableExtra<Uri>(android.provider.MediaStore.EXTRA_OUTPUT).toString().startsWith("content://com.alnobex.provider/")) throw AssertionError()
    photoFile(File(Constants.tempImageLocation).listFiles()!!.single())
    shadowOf(this).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    takeResult(childForResult(com.theartofdev.edmodo.cropper.CropImageActivity::class.java))
}
