/*
 * Uploads binary files to Supabase Storage, with the bucket and object path placed in the URL and
 * the bytes sent as the body. The two methods differ only in the x-upsert header.
 */
package com.app.campusconnect.api;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

// ═══════════════════════════════════════════════════════════════
//  Storage: Upload File (binary)
//  POST /storage/v1/object/{bucket}/{path}
// ═══════════════════════════════════════════════════════════════

public interface SupabaseStorageApi {

    /**
     * encoded = true keeps slashes in pathToSet as folder separators instead of escaping them, so
     * any other special characters must already be percent-encoded.
     */
    @POST("storage/v1/object/{bucket}/{path}")
    Call<ResponseBody> uploadFile(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Header("Content-Type") String fileType,
            @Path("bucket") String bucket,
            @Path(value = "path", encoded = true) String pathToSet,
            @Body RequestBody fileBody
    );

    /**
     * Upload a file, passing the x-upsert header so an existing file can be overwritten.
     */
    @POST("storage/v1/object/{bucket}/{path}")
    Call<ResponseBody> uploadFileWithUpsert(
            @Header("apikey") String apikey,
            @Header("Authorization") String authHeader,
            @Header("Content-Type") String fileType,
            @Header("x-upsert") String upsert,
            @Path("bucket") String bucket,
            @Path(value = "path", encoded = true) String pathToSet,
            @Body RequestBody fileBody
    );
}
