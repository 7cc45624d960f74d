/*
 * Wraps a single clientUuid string as the body that names the script to delete.
 */
package com.brivario.zidongdianji.data.remote.dto

data class CloudScriptDeleteRequest(val clientUuid: String)
