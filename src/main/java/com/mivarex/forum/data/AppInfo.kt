/*
 * An immutable record of an app release: its url, description, md5 checksum, version name, version
 * code and dateline.
 */
package com.mivarex.forum.data

data class AppInfo(val id:Int, val url:String, val description:String, val md5:String, val version:String, val versioncode: Int,val dateline:String) {
}
