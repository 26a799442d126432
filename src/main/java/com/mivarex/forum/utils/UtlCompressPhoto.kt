/*
 * Prepares photos for upload as JPEG data. getUploadContent reads an image from a content Uri and
 * takes its EXIF orientation. It downsamples the image when large, rotates it upright and returns
 * JPEG bytes. compressPhoto(Bitmap) instead lowers JPEG quality in steps until the output fits
 * PHOTO_MAX_SIZE, then writes it to a private file. The fields compress_ratio, compress_range and
 * PHOTO_MAX_SIZE are settings read by several of these methods, and the Context is used only when
 * writing a file.
 */
package com.mivarex.forum.utils

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.media.ExifInterface
import android.net.Uri
import android.util.Log

import com.mivarex.forum.Util
import com.mivarex.forum.fullEditor.SEImageLoader

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

class UtlCompressPhoto {
    private val TAG = "UtlCompressPhoto"
    private val QUALITY_FULL = -1
    private val QUALITY_MEDIUM = 1
    private val QUALITY_HIGH = 2
    /**
     * Byte limit used three ways: the size test in chkPhotoIfNeedCompress, the threshold above
     * which getUploadContent downsamples, and the target of the quality loop in
     * compressPhoto(Bitmap).
     */
    private val PHOTO_MAX_SIZE = 500000
    /**
     * Starting JPEG quality, 0 to 100, for compressBitmapQuality and for the first pass of the
     * quality loop.
     */
    private var compress_ratio = 50
    private var compress_range = PointF(1080f, 1920f)
    private val mImageProcessor: SEImageLoader

    private val mContext: Context?
    private val mCompressLevel: Int

    constructor(context: Context?, compress_level: Int = -1) {
        mContext = context
        mCompressLevel = compress_level
        mImageProcessor = SEImageLoader.getInstance(3, SEImageLoader.Type.LIFO)
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, so an unreadable buffer returns
     * null without allocating pixels. The second decodes with a sample size taken from the smaller
     * of the width and height ratios to maxSize, rounded to the nearest integer and raised to at
     * least 2.
     */
    private fun scaleBitmap(buf: ByteArray, maxSize: PointF): Bitmap? {
        var photoBitmap: Bitmap? = null
        var bitmapOption = BitmapFactory.Options()
        bitmapOption.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(buf, 0, buf.size, bitmapOption)
        if (bitmapOption.mCancel || bitmapOption.outWidth == -1 || bitmapOption.outHeight == -1) {
            return null
        }
        // For a 4000x3000 image and 1080x1920 bounds, the ratios are 3.70 and 1.56; 1.56 plus 0.5
        // truncates to 2, so the image decodes at 2000x1500.
        val i = Math.min(bitmapOption.outWidth / maxSize.x, bitmapOption.outHeight / maxSize.y)
        val ratios = i + 0.5f
        bitmapOption.inJustDecodeBounds = false
        bitmapOption.inSampleSize = ratios.toInt()
        bitmapOption.inSampleSize = if (bitmapOption.inSampleSize >= 2) bitmapOption.inSampleSize else 2
        photoBitmap =  BitmapFactory.decodeByteArray(buf, 0, buf.size, bitmapOption)
        return photoBitmap
    }

    /**
     * True only when the file is strictly longer than size bytes; a missing file reports length 0
     * and so gives false.
     */
    fun chkPhotoIfNeedCompress(photoFile: File, size: Int = PHOTO_MAX_SIZE): Boolean {
        if (photoFile.length() > size) {
            return true
        }
        return false
    }

    /**
     * Encodes at compress_ratio quality and decodes the JPEG back, so the result keeps its pixel
     * size but carries the JPEG loss; null input or any failure returns null.
     */
    fun compressBitmapQuality(bitmap: Bitmap?): Bitmap? {
        if(bitmap == null) {
            return null
        }
        try {
            val baos =  ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress_ratio, baos)
            val isBm =  ByteArrayInputStream(baos.toByteArray())
            return BitmapFactory.decodeStream(isBm, null, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun compressPhoto(photoPath: String): File {
        val bitmap = BitmapFactory.decodeFile(photoPath)
        val bw = bitmap.width.toFloat()
        val bh = bitmap.height.toFloat()
        val compress_range = PointF(bw, bh)
        var bm = mImageProcessor.compressBitmap(photoPath, compress_range)
        return compressPhoto(bm)
    }

    fun getUploadContent(cr: ContentResolver, uri: Uri): ByteArray? {
        Log.d(TAG, "getUploadContent")

        // Stays 0 when the EXIF read fails, which matches no rotation case below, so the image is
        // then used as decoded.
        var o = 0
        try {
            val parcelFileDescriptor = cr.openFileDescriptor(uri, "r")!!
            val fileDescriptor = parcelFileDescriptor.getFileDescriptor()
            try {
                val ei = ExifInterface(fileDescriptor)
                o = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                Log.d(TAG, "o=" + o)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            parcelFileDescriptor.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        val boarding = cr.openInputStream(uri)
        try {
            val fis = boarding
            val inByte = fis.readBytes()
            val lenbytes = inByte.size
            // Sources under PHOTO_MAX_SIZE bytes decode at full size; larger ones go through
            // scaleBitmap with compress_range as bounds.
            var bitmap = if (lenbytes < PHOTO_MAX_SIZE)
                BitmapFactory.decodeByteArray(inByte, 0, inByte.size)
            else
                scaleBitmap(inByte, compress_range)
            if (bitmap == null) {
                return null
            }
            try {
                // Only the three pure rotations are undone; flipped or transposed orientations
                // pass through unchanged.
                when (o) {

                    ExifInterface.ORIENTATION_ROTATE_90 -> {
                        bitmap = Util.rotateImage(bitmap!!, 90)
                    }

                    ExifInterface.ORIENTATION_ROTATE_180 -> {
                        bitmap = Util.rotateImage(bitmap!!, 180)
                    }

                    ExifInterface.ORIENTATION_ROTATE_270 -> {
                        bitmap = Util.rotateImage(bitmap!!, 270)
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // PHOTO_MAX_SIZE is only the starting buffer capacity; the quality-75 output is not
            // limited to it.
            val baos =  ByteArrayOutputStream(PHOTO_MAX_SIZE)
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 75, baos)
            return baos.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
        }finally {
            boarding.close()
        }
        return null
    }

    fun compressPhoto(photo: Bitmap): File {
        val sf =  SimpleDateFormat("yyyyMMddHHmmssSSS")
        val date =  Date(System.currentTimeMillis())
        val random =  Random()
        // The name is the time to the millisecond plus a random number below 10000, so repeated
        // calls get distinct names in the app-private "pic" directory.
        val filename = sf.format(date) + random.nextInt(10000) + ".jpg"
        val dir = mContext!!.getDir("pic", Context.MODE_PRIVATE)
        val photoFile =  File(dir.absolutePath, filename)
        val fos =  FileOutputStream(photoFile)
        var compressRatio = compress_ratio
        var baos =  ByteArrayOutputStream()
        // Tries qualities 50, 40, 30, 20, 10 and 0 at most, stopping at the first output within
        // PHOTO_MAX_SIZE; if even quality 0 is too large, that last output is written anyway.
        do {
            baos =  ByteArrayOutputStream()
            photo.compress(Bitmap.CompressFormat.JPEG, compressRatio, baos)
            compressRatio -= 10
        } while (baos.toByteArray().size > PHOTO_MAX_SIZE && compressRatio >= 0)
        // compressRatio is 10 below the quality actually used, because it drops after every pass;
        // a first pass that fits logs 40.
        Log.i(TAG, "compressRatio = " + compressRatio + " ============> ")
        fos.write(baos.toByteArray())
        fos.flush()
        fos.close()
        return photoFile
    }

    fun compressPhoto(photoFile: File): File {
        return photoFile
    }
}
