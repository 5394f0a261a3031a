/*
 * Lets an Activity or a Fragment get a local file path for an image from the gallery or the
 * camera. The host calls pickImage or pickImageFromCamera and must forward its onActivityResult
 * and onRequestPermissionsResult calls to this helper. If storage permission is missing, the
 * action requests it and stops, then runs again from onRequestPermissionsResult once it is
 * granted. A camera capture is written to a temp file tracked in currentImagePath. Large captures
 * and every handled gallery pick go through ImageCompression, whose listener deletes the
 * superseded capture and reports the final path through OnImagePickListener.
 */
package com.alnobex.utility

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.alnobex.R
import com.alnobex.customView.TextViewRobotoMedium
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * When forActivity is true, context must be an Activity. Otherwise requestContext, an
 * android.app.Fragment, must be non-null, or the !! calls throw.
 */
class PickImageHelper
    (
    val context: Context,
    private val requestContext: Fragment?,
    private val forActivity: Boolean,
    val imageWidth: Int = 800,
    val imageHeight: Int = 800,
    val onImagePickListener: OnImagePickListener) {
    // currentImagePath starts as the capture file and is replaced by the compressed result.
    // tempPath holds the original capture only while compression runs, so it can be deleted
    // afterwards.
    private var currentImagePath: String? = null
    var tempPath: String? = null

    // These request codes route both result callbacks, and results with any other code are
    // ignored.
    private val WRITE_EXTERNAL_REQUEST_CAMERA = 11111
    private val WRITE_EXTERNAL_REQUEST_GALLERY = 11112
    private val GET_IMAGE_REQUEST = 1112
    private val IMAGE_CAPTURE_REQUEST = 1113


    // true opens the camera/gallery choice sheet, and false goes straight to the gallery picker.
    fun pickImage(camera: Boolean = false) {
        if (camera)
            showOptionDialog()
        else
            galleryAction()
    }

    fun pickImageFromCamera() {
        cameraAction()
    }

    private fun showOptionDialog() {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.image_option_dialog_layout, null, false)
        val mDialog = BottomSheetDialog(context)
        mDialog.setContentView(dialogView)
        (dialogView.parent as View).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        dialogView.findViewById<TextViewRobotoMedium>(R.id.camera_btn).setOnClickListener {
            mDialog.cancel()
            cameraAction()
        }
        dialogView.findViewById<TextViewRobotoMedium>(R.id.gallery_btn).setOnClickListener {
            mDialog.cancel()
            galleryAction()
        }
        dialogView.findViewById<TextViewRobotoMedium>(R.id.cancel_btn).setOnClickListener {
            mDialog.cancel()
        }
        mDialog.show()
    }

    // Returns true only if WRITE_EXTERNAL_STORAGE is already granted. Otherwise it starts a
    // request, using the camera or gallery request code so the right action can be retried, and
    // returns false.
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun askPermission(camera: Boolean = true): Boolean {

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (camera) {
                if (forActivity)
                    ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_REQUEST_CAMERA)
                else
                    requestContext!!.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_REQUEST_CAMERA)

                return false
            }
            if (forActivity)
                ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_REQUEST_GALLERY)
            else
                requestContext!!.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_REQUEST_GALLERY)

            return false
        }
        return true
    }

    private fun cameraAction() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!askPermission(true))
                    return
            }

            // createTempFile adds random digits between this prefix and ".jpg", so captures in the
            // same second still get distinct files.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + "_JPEG"
            val storageDir = File(Constants.tempImageLocation)
            storageDir.mkdirs()
            val image = File.createTempFile(
                    timeStamp,
                    ".jpg",
                    storageDir.absoluteFile
            )
            currentImagePath = image.absolutePath
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws. The catch block then only logs, and the listener is never called.
            val photoURI = FileProvider.getUriForFile(context,
                    "com.alnobex.provider",
                    image)
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            // On Lollipop and earlier, the URI is also placed in ClipData with grant flags so the
            // camera app gets read and write access to it.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                takePictureIntent.clipData = ClipData.newRawUri("", photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            MyApplication.mAppInstance.isFirstTime = true
            if (forActivity) {
                (context as Activity).startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST)
            } else {
                requestContext!!.startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST)
            }
        } catch (e: Exception) {
            Log.e("PickImageHelper", "Error : " + e.message)
            e.printStackTrace()
        }

    }

    private fun galleryAction() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!askPermission(false))
                return
        }
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        MyApplication.mAppInstance.isFirstTime = true
        if (forActivity)
            (context as Activity).startActivityForResult(Intent.createChooser(intent, "Select Picture"), GET_IMAGE_REQUEST)
        else
            requestContext!!.startActivityForResult(Intent.createChooser(intent, "Select Picture"), GET_IMAGE_REQUEST)
    }

    // Gallery URIs containing "com.google.android" are skipped, and no callback fires. tempPath is
    // cleared so compression never deletes the user's original gallery file.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == GET_IMAGE_REQUEST && resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            if (!uri.toString().contains("com.google.android")) {
                val photoPath2 = FileUtils.getPath(context, uri!!)
                tempPath = null
                ImageCompression(context, CompressCompleteListener()).resizeImageFile(File(photoPath2), imageWidth, imageHeight)
            }
        } else if (requestCode == IMAGE_CAPTURE_REQUEST && currentImagePath != null) {

            if (resultCode == Activity.RESULT_OK) {
                val imgPath = currentImagePath
                val size_1 = SizeFromImage(imgPath)
                Log.e("TAG", "IMAGE SIZE : " + File(imgPath).length() + "   -->  " + size_1.width() + " : " + size_1.height())
                // Compression runs only when both sides exceed the limits. With the 800 defaults,
                // a 1200x900 capture is resized, while a 1200x600 one is reported unchanged.
                if (size_1.width() > imageWidth && size_1.height() > imageHeight) {
                    tempPath = imgPath
                    ImageCompression(context, CompressCompleteListener()).resizeImageFile(File(currentImagePath!!), imageWidth, imageHeight)
                } else {
                    onImagePickListener.onImagePicked(currentImagePath!!)
                }
            } else {

                // A cancelled capture leaves an empty temp file, which is removed here. No
                // callback fires.
                val filePhoto = File(currentImagePath)
                if (filePhoto.exists())
                    filePhoto.delete()
            }

        }
    }

    // The original action is retried only if the first permission was granted. A denial or an
    // empty result, as with a cancelled request, does nothing.
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == WRITE_EXTERNAL_REQUEST_CAMERA) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted,
                cameraAction()
            }
        } else if (requestCode == WRITE_EXTERNAL_REQUEST_GALLERY) {
            if (grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission was granted,
                galleryAction()
            }

        }
    }

    // If compression produced a different file, the original capture is deleted. In every case,
    // the listener receives the resulting path, which may be null.
    private inner class CompressCompleteListener : ImageCompression.CompleteListener {
        override fun onComplete(filePath: String?) {
            currentImagePath = filePath
            if (tempPath != null) {
                if (tempPath != currentImagePath) {
                    val file = File(tempPath)
                    if (file.exists())
                        file.delete()
                }
                tempPath = null
            }
            onImagePickListener.onImagePicked(currentImagePath)
        }
    }

    interface OnImagePickListener {
        fun onImagePicked(imagePath: String?)
    }

}
