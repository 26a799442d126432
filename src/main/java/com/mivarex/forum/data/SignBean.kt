/*
 * Carries an error number and message, both strings, plus a required SignDataBean payload.
 */
package com.mivarex.forum.data

data class SignBean(val errornum: String, val errormsg: String, val data: SignDataBean)
