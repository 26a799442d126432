/*
 * Provides file-system helpers built on java.io and NIO channels: existence and size queries,
 * copying and moving, recursive deletion, and parent-directory creation. Each method works only
 * from the path or File it is given and shares nothing else but a log tag. ApkCheckUtils uses
 * getFileSize1 and deleteFile to measure a package and remove a rejected one. copyFile reports
 * success as a Boolean, while writeFiles only logs its failures.
 */
package com.mivarex.appupdate.utils

import android.text.TextUtils
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel

/**
 * description : 文件操作工具类
 */
object FileUtil {
    private var TAG = "FileUtil"

    /**
     * 判断文件是否存在
     *
     * @param strFile
     * @return
     */
    fun fileIsExists(strFile: String): Boolean {
        // Any exception thrown while building or probing the File is mapped to false, the same as
        // a missing file.
        try {
            val f = File(strFile)
            if (!f.exists()) {
                return false
            }
        } catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * 获取指定文件的大小
     * Gets the size of the file, return the number of bytes
     *
     * @param path
     * @return
     */
    fun getFileSize1(path: String): Long {
        var size: Long = 0
        val file = File(path)
        // A missing path and a directory both give 0, so a result of 0 does not tell an empty file
        // from an absent one.
        if (file.exists() && file.isFile) {
            size = file.length()
        }
        return size
    }

    /**
     * 将数据写入文件中
     *
     * @param outFile 文件来源
     * @param inFile  文件目标
     */
    fun shearFile(outFile: String, inFile: String) {
        // Works as a move: outFile is the source and inFile the destination, and the source is
        // deleted only when copyFile returned true, so a failed copy leaves the original in place.
        if (copyFile(File(outFile), File(inFile))) {
            deleteFile(outFile)
        }
    }
    fun copyFile(src: File, destPath: File): Boolean {
        // An existing destination is removed and recreated empty before copying. createNewFile
        // errors are only printed, so an unusable path shows up when FileOutputStream opens it
        // below.
        if (destPath.exists()) {//如果存在则删除
            destPath.delete()
        }
        try {
            destPath.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        var source: FileChannel? = null
        var destination: FileChannel? = null
        try {
            source = FileInputStream(src).channel
            destination = FileOutputStream(destPath).channel
            // Copies from position 0 up to the source's current size into the destination channel.
            source!!.transferTo(0, source!!.size(), destination)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return false
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } finally {
            try {
                source?.close()
                destination?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return true
    }

    /**
     * 递归删除目录下的所有文件及子目录下所有文件
     * Delete a directory, if there is a subdirectory recursively empty
     *
     * @param dir Files need to be deleted/
     * @return
     */
    fun deleteDir(dir: File): Boolean {
        // A path that does not exist returns false, so deleting a directory that is already gone
        // counts as a failure.
        if (!dir.exists()) {
            return false
        }
        if (dir.isDirectory) {
            val children = dir.list()
            // Depth-first: children are removed before their parent, because File.delete() fails
            // on a non-empty directory. The first child that cannot be deleted stops the walk and
            // returns false.
            for (s in children!!) {
                val del = deleteDir(File(dir, s))
                if (!del) {
                    return false
                }
            }
        }
        return dir.delete()
    }

    /**
     * Deletes files, recurses into subdirectories, then deletes the directory itself. It returns
     * true whatever the individual deletions did.
     */
    fun deleteAllFile(delpath: String): Boolean {
        val filenames: Array<String>
        try {
            val file = File(delpath)
            if (!file.isDirectory) {
                file.delete()
            } else if (file.isDirectory) {
                filenames = file.list()!!

                for (filename in filenames) {
                    val childFile = File(delpath + File.separator + filename)
                    if (!childFile.isDirectory) {
                        childFile.delete()
                        println(childFile.absolutePath + "删除文件成功")
                    } else if (childFile.isDirectory) {
                        deleteAllFile(delpath + File.separator + filename)
                    }
                }
                println(file.absolutePath + "删除成功")
                file.delete()
            }

        } catch (e: FileNotFoundException) {
            println("deletefile() Exception:" + e.message)
        }

        return true
    }


    /**
     * An empty path returns at once. For a directory, only the files inside it (at any depth) are
     * deleted and the directories themselves remain. A plain file is deleted if it exists.
     */
    fun deleteFile(filePath: String) {
        if (TextUtils.isEmpty(filePath)) {
            return
        }
        val file = File(filePath)
        if (file.isDirectory) {
            val files = file.listFiles()
            if (files != null) {
                for (tempFile in files) {
                    deleteFile(tempFile.absolutePath)
                }
            }
        } else if (file.exists()) {
            file.delete()
        }
    }

    /**
     * 创建指定文件的父目录
     * @param dirPath
     * @return
     */
    fun mkdirsForFile(dirPath: String): Boolean {
        if (TextUtils.isEmpty(dirPath)) {
            return false
        }
        // Example: for "/a/b/c.apk", the last "/" is at index 4, so "/a/b" is created. A path with
        // no "/" returns false, and a path that already exists returns true without touching any
        // directories.
        val separaterIndex = dirPath.lastIndexOf("/")
        if (separaterIndex == -1) {
            return false
        }
        // 判断文件是否存在
        if (File(dirPath).exists()) {
            return true
        }
        val dir = dirPath.substring(0, separaterIndex)
        return File(dir).mkdirs()
    }

    /**
     * Lists the entries of the directory at path and reports whether there are none.
     */
    fun isFileEmpty(path: String): Boolean {
        val file = File(path)
        return file.listFiles().isEmpty()
    }



    /**
     * Copies from one path to another through channels that use closes on exit. Any exception is
     * logged under the tag "FileUtilcopyNio" and swallowed, so the caller gets no signal of
     * success or failure.
     */
    fun writeFiles(from: String, to: String) {
        try {
            FileInputStream(File(from)).channel.use { fromChannel ->
                FileOutputStream(File(to)).channel.use { toChannel ->
                    toChannel.transferFrom(fromChannel, 0, fromChannel!!.size())
                }
            }

        } catch (e: Exception) {
            Log.w(TAG + "copyNio", "error occur while copy", e)
        }

    }
}
