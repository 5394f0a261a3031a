/*
 * Builds its layout in code: a title, a multiple-choice list of file names, and a Done button that
 * counts the ticks. Media is loaded only once a needed read permission is held, either at once or
 * after the permission answer. mPaths and mNames are filled in step, so a list position indexes
 * both. A tick over the limit is undone as soon as it is made, and Done turns the ticked positions
 * back into paths.
 */
package com.alnobex.activities.chat.galleryPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Lets the user tick images and videos from the device's media store and returns their absolute
 * paths.
 *
 * In: "title" (String, shown at the top), "mode" (Int: 2 images only, 3 videos only, anything else
 * both), "maxSelection" (Int, how many items may be ticked; 1 when absent).
 * Out: RESULT_OK with "result", an ArrayList<String> of the ticked paths in list order (newest
 * first). Done with nothing ticked, or Back, returns RESULT_CANCELED.
 */
class Gallery : AppCompatActivity() {

    /**
     * Request code checked in onRequestPermissionsResult so only this request's answer triggers
     * loading.
     */
    private val READ_MEDIA_REQUEST = 2001

    /**
     * Parallel to mNames: index i of each list is the same media row, and list position i points
     * at both.
     */
    private val mPaths = ArrayList<String>()
    private val mNames = ArrayList<String>()
    private lateinit var mAdapter: ArrayAdapter<String>
    private lateinit var mList: ListView
    private lateinit var mDone: Button
    /**
     * 1 falls into the "both kinds" branch, since only 2 and 3 narrow the query.
     */
    private var mMode = 1
    private var mMaxSelection = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMode = intent.getIntExtra("mode", 1)
        mMaxSelection = intent.getIntExtra("maxSelection", 1)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // 16dp in pixels: at density 2.0 this gives 32.
        val padding = (16 * resources.displayMetrics.density).toInt()

        val title = TextView(this)
        title.text = intent.getStringExtra("title") ?: "Gallery"
        title.textSize = 18f
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setPadding(padding, padding, padding, padding)
        root.addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        mList = ListView(this)
        mList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // The adapter is built on mNames itself, so loadMedia refills that list and then only has
        // to call notifyDataSetChanged.
        mAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, mNames)
        mList.adapter = mAdapter
        // By the time this runs the click has already toggled the row, so the count includes it.
        // With a limit of 3, a fourth tick makes the count 4, and that row is unticked again,
        // leaving 3.
        mList.setOnItemClickListener { _, _, position, _ ->
            if (mList.isItemChecked(position) && mList.checkedItemCount > mMaxSelection) {
                mList.setItemChecked(position, false)
                Toast.makeText(this, "You can select up to $mMaxSelection items", Toast.LENGTH_SHORT).show()
            }
            // Runs on every click, tick or untick, so the button's count follows the list.
            updateDone()
        }
        root.addView(mList, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        mDone = Button(this)
        mDone.setOnClickListener { returnSelection() }
        root.addView(mDone, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        setContentView(root)
        // Shows "Done (0/N)" before any media is listed.
        updateDone()

        val permissions = readPermissions()
        // If any permission is missing, the whole set is requested; loadMedia runs now only when
        // all are already held.
        if (permissions.any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, READ_MEDIA_REQUEST)
        } else {
            loadMedia()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Whatever was granted is listed; with nothing granted the list stays empty.
        if (requestCode == READ_MEDIA_REQUEST && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) loadMedia()
    }

    // Android 13 split the storage read permission into one per media kind.
    private fun readPermissions(): Array<String> {
        if (Build.VERSION.SDK_INT >= 33) {
            return when (mMode) {
                2 -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                3 -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
                else -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            }
        }
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    // Images and/or videos from external storage, newest first, skipping entries without a path.
    private fun loadMedia() {
        val types = when (mMode) {
            // MEDIA_TYPE values are turned into strings because query selection arguments are
            // strings.
            2 -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString())
            3 -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
            else -> arrayOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE.toString(),
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO.toString())
        }
        // One "MEDIA_TYPE=?" per type, joined with OR, so the placeholders match the types array
        // one to one; in both-kinds mode this gives two terms.
        val selection = types.joinToString(" OR ") { MediaStore.Files.FileColumns.MEDIA_TYPE + "=?" }
        // Cleared first, so each call rebuilds the lists instead of appending to them.
        mPaths.clear()
        mNames.clear()
        val cursor = contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns.DATA),
                selection, types,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")
        cursor?.use {
            val dataColumn = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
            while (it.moveToNext()) {
                // A row with a null path is skipped in both lists, so they stay parallel.
                val path = it.getString(dataColumn) ?: continue
                mPaths.add(path)
                mNames.add(File(path).name)
            }
        }
        // Old ticks are cleared because their positions would now point at the newly loaded rows.
        mList.clearChoices()
        mAdapter.notifyDataSetChanged()
        updateDone()
    }

    private fun updateDone() {
        // Two ticks with a limit of 5 read "Done (2/5)".
        mDone.text = String.format("Done (%d/%d)", mList.checkedItemCount, mMaxSelection)
    }

    private fun returnSelection() {
        val result = ArrayList<String>()
        // Holds the ticked state by position, and get is false for rows never touched; walking
        // mPaths in order keeps the result in list order.
        val checked = mList.checkedItemPositions
        for (i in mPaths.indices) {
            if (checked.get(i)) result.add(mPaths[i])
        }
        if (result.isEmpty()) {
            setResult(Activity.RESULT_CANCELED)
        } else {
            setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra("result", result))
        }
        finish()
    }
}
