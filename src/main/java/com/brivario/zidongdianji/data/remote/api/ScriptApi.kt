/*
 * Declares Retrofit calls that list, upsert and delete cloud-stored auto-clicker scripts, each
 * returning the raw Response for the caller to check and parse.
 */
package com.brivario.zidongdianji.data.remote.api

import com.brivario.zidongdianji.data.remote.dto.CloudScriptDeleteRequest
import com.brivario.zidongdianji.data.remote.dto.CloudScriptUpsertRequest
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ScriptApi {
    @GET("api/auto-clicker/scripts")
    suspend fun listScripts(): Response<ResponseBody>

    /**
     * Upsert covers both create and update in one POST.
     */
    @POST("api/auto-clicker/scripts/upsert")
    suspend fun upsertScript(
        @Body body: CloudScriptUpsertRequest
    ): Response<ResponseBody>

    @POST("api/auto-clicker/scripts/delete")
    suspend fun deleteScript(
        @Body body: CloudScriptDeleteRequest
    ): Response<ResponseBody>
}
