/*
 * Carries one integer favid, which is the only field used by equals, hashCode and copy.
 */
package com.mivarex.forum.data

data class Favorite(
    val favid: Int,
) {

}
