package com.jalvolia.android

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.jalvolia.android.utils.AuthManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class NetworkLayer(private val context: Context) {

    /**
     * Each timeout applies to its own phase (connect, read, write), not to the call as a whole.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * header() replaces any same-named header already on the builder, so these values win over any
     * set earlier.
     */
    private fun addCommonHeaders(requestBuilder: Request.Builder): Request.Builder {
        // Add the X-Tenant header
        requestBuilder.header("X-Tenant", NetworkConstants.TENANT_VALUE)
        
        // Accept JSON responses
        requestBuilder.header("Accept", "application/json")
        
        // Add the Authorization header if a token exists
        val authToken = AuthManager.getAuthToken(context)
        // Authorization is omitted when the stored token is null or empty. The token is read on
        // every request, so a new login applies to the next call.
        if (!authToken.isNullOrEmpty()) {
            Log.d("NetworkLayer", "Adding Authorization header")
            requestBuilder.header("Authorization", "Bearer $authToken")
        }
        
        return requestBuilder
    }

    fun <T> get(endpoint: String, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        // The endpoint is appended to BASE_URL by plain concatenation, so its leading slash must
        // match how BASE_URL ends.
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .get()
            
        Log.d("NetworkLayer", "Sending GET request to $endpoint")
            
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    fun <T> post(endpoint: String, body: Any, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        val json = gson.toJson(body)
        // The charset is stated explicitly so the server decodes the Gson output as UTF-8.
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        
        // The body is left out of the log: it may hold a password or personal data.
        Log.d("NetworkLayer", "Sending POST request to $endpoint")
        
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .post(requestBody)
            
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    fun <T> put(endpoint: String, body: Any, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        val json = gson.toJson(body)
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .put(requestBody)
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    fun <T> patch(endpoint: String, body: Any, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        val json = gson.toJson(body)
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .patch(requestBody)
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    fun <T> delete(endpoint: String, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .delete()
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    fun <T> uploadFiles(endpoint: String, fileParts: List<Pair<String, File>>, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
        // An empty fileParts list leaves the builder without parts, and build() then throws
        // IllegalStateException.
        val multipartBuilder = okhttp3.MultipartBody.Builder()
        fileParts.forEach { (name, file) ->
            multipartBuilder.addFormDataPart(name, file.name, file.asRequestBody())
        }
        requestBuilder.post(multipartBuilder.setType(okhttp3.MultipartBody.FORM).build())
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }
    
    fun <T> postMultipart(
        endpoint: String, 
        file: File, 
        fileParamName: String, 
        additionalParams: Map<String, String> = emptyMap(),
        responseType: Class<T>, 
        callback: (NetworkResult<T>) -> Unit
    ) {
        val requestBodyBuilder = okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)
        
        // Add the file part
        val fileRequestBody = file.asRequestBody("image/*".toMediaType())
        // The file part is added before the additional fields, so it comes first in the body.
        requestBodyBuilder.addFormDataPart(fileParamName, file.name, fileRequestBody)
        
        // Add any additional parameters
        for ((key, value) in additionalParams) {
            requestBodyBuilder.addFormDataPart(key, value)
        }
        
        val requestBody = requestBodyBuilder.build()
        
        Log.d("NetworkLayer", "Sending multipart POST request to $endpoint with file: ${file.name}")
        
        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .post(requestBody)
        
        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }
    
    /**
     * Make a POST request with multipart form data that includes both JSON data and file uploads.
     * This is particularly useful for APIs that expect form fields rather than a JSON body.
     * 
     * @param endpoint The API endpoint
     * @param body The object to convert to form fields
     * @param files Optional list of files to upload (field name to File mapping)
     * @param responseType The expected response type
     * @param callback Callback to handle the result
     */
    fun <T> postMultipartWithJson(
        endpoint: String,
        body: Any,
        files: List<Pair<String, File>> = emptyList(),
        responseType: Class<T>,
        callback: (NetworkResult<T>) -> Unit
    ) {
        val multipartBuilder = okhttp3.MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)

        // Convert the object to a JSON map
        val jsonString = gson.toJson(body)
        
        // Log only the JSON's size: its fields may hold personal data
        Log.d("NetworkLayer", "JSON body: ${jsonString.length} characters")
        
        // Reading back as a Map throws JsonSyntaxException unless body serializes to a JSON
        // object, for example if it is a list or a bare string.
        @Suppress("UNCHECKED_CAST")
        val jsonMap = gson.fromJson(jsonString, Map::class.java) as Map<String, Any?>

        // Recursively add fields, deeply flattening any maps
        addFields(multipartBuilder, jsonMap)
        
        // Add the file parts
        for ((fieldName, file) in files) {
            // Every file is labeled image/jpeg whatever its actual content.
            val mediaType = "image/jpeg".toMediaType()
            val fileRequestBody = file.asRequestBody(mediaType)
            multipartBuilder.addFormDataPart(fieldName, file.name, fileRequestBody)
            Log.d("NetworkLayer", "Adding file part: $fieldName = ${file.name} (${file.length()} bytes)")
        }

        // OkHttp's build() throws IllegalStateException when no part was added. That happens here
        // if body yields no non-null fields and files is empty.
        val requestBody = multipartBuilder.build()

        Log.d("NetworkLayer", "Sending multipart POST request to $endpoint with ${files.size} file(s)")

        val requestBuilder = Request.Builder()
            .url(NetworkConstants.BASE_URL + endpoint)
            .post(requestBody)

        val request = addCommonHeaders(requestBuilder).build()
        enqueueRequest(request, responseType, callback)
    }

    /**
     * Recursively adds fields from a map to a multipart builder, handling nested maps and lists.
     * @param builder The MultipartBody.Builder to add form parts to.
     * @param data The map of data to add.
     * @param parentKey The prefix for nested keys (e.g., "order" for nested fields).
     */
    private fun addFields(builder: okhttp3.MultipartBody.Builder, data: Map<String, Any?>, parentKey: String = "") {
        // Gson parses a JSON object into a Map, so nested objects arrive as maps and every number
        // arrives as a Double. This walk flattens that tree into form fields.
        data.forEach { (key, value) ->
            val currentKey = if (parentKey.isEmpty()) key else "${parentKey}[$key]"
            when (value) {
                is Map<*, *> -> {
                    // If value is a map, recursively add fields
                    @Suppress("UNCHECKED_CAST")
                    addFields(builder, value as Map<String, Any?>, currentKey)
                }
                is List<*> -> {
                    // If value is a list, convert to JSON string (e.g., for arrays of objects)
                    builder.addFormDataPart(currentKey, gson.toJson(value))
                }
                is Double -> {
                    // Handle Doubles, removing decimal if it's a whole number
                    if (value % 1.0 == 0.0) {
                        // A whole-number Double is sent without its fraction, so 3.0 becomes "3"
                        // while 2.5 stays "2.5"; as a Long, numbers past the Int range keep their value.
                        builder.addFormDataPart(currentKey, value.toLong().toString())
                    } else {
                        builder.addFormDataPart(currentKey, value.toString())
                    }
                }
                // A null entry produces no field at all, so the server sees the key as absent
                // rather than empty.
                null -> {
                    // Skip null values
                }
                else -> {
                    // For primitives (String, Int, etc.), add as string
                    builder.addFormDataPart(currentKey, value.toString())
                }
            }
        }
    }

    private fun <T> enqueueRequest(request: Request, responseType: Class<T>, callback: (NetworkResult<T>) -> Unit) {
        // OkHttp runs these callbacks on its own worker thread. Each result is posted to the main
        // looper, so callers always receive it on the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("NetworkLayer", "Request failed", e)
                val mainHandler = Handler(Looper.getMainLooper())
                mainHandler.post {
                    Log.e("NetworkLayer", "Request failed with exception: ${e.message}")
                    callback(NetworkResult.Exception(e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // string() reads the whole body into memory and closes it, so the body is read
                // only once and the same text is reused by every branch below.
                // A connection lost while the body is read is reported like any other failure.
                val responseBody = try {
                    response.body?.string()
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                }
                val responseCode = response.code
                val mainHandler = Handler(Looper.getMainLooper())
                // A success code with a null body falls through to the error branch and is
                // reported as Error carrying that success code.
                if (response.isSuccessful && responseBody != null) {
                    try {
                        Log.d("NetworkLayer", "Response body: $responseBody")
                        
                        // An empty body is not null, so it reaches Gson, which returns null for
                        // empty input and yields Success(null).
                        val data = gson.fromJson(responseBody, responseType)
                        mainHandler.post {
                            Log.d("NetworkLayer", "Request successful: $data")
                            callback(NetworkResult.Success(data))
                        }
                    } catch (e: JsonSyntaxException) {
                        // Log the error and the problematic JSON
                        Log.e("NetworkLayer", "JSON parsing failed for type: ${responseType.simpleName}", e)
                        Log.e("NetworkLayer", "Raw response causing parsing issue: $responseBody")
                        
                        // Log the part of the response around form_data
                        if (responseBody.contains("form_data")) {
                            // This logs up to 100 characters starting at "form_data". With the key
                            // at index 40 of a 90-character body, the snippet covers indices 40 to
                            // 90.
                            val formDataIndex = responseBody.indexOf("form_data")
                            val formDataSnippet = responseBody.substring(
                                formDataIndex, 
                                Math.min(formDataIndex + 100, responseBody.length)
                            )
                            Log.e("NetworkLayer", "form_data snippet: $formDataSnippet")
                        }
                        
                        mainHandler.post {
                            Log.e("NetworkLayer", "Request failed with code: ${responseCode}")
                            callback(NetworkResult.Exception(e))
                        }
                    }
                } else {
                    // Handle 401 Unauthorized (token expired or invalid)
                    if (responseCode == 401) {
                        // Every 401 logs the user out, even for a request sent without a token.
                        // The early return skips the generic error path, so the callback gets only
                        // the session-expired error.
                        Log.w("NetworkLayer", "401 Unauthorized - logging out user")
                        // Toast needs a looper thread, so clearing auth, the message and
                        // navigation all run in the posted block.
                        mainHandler.post {
                            // Clear authentication
                            AuthManager.clearAuth(context)
                            
                            // Show user-friendly message
                            Toast.makeText(
                                context,
                                "Your session has timed out. Please login again.",
                                Toast.LENGTH_SHORT
                            ).show()
                            
                            // Navigate to login screen
                            val intent = Intent(context, MainActivity::class.java)
                            // NEW_TASK is required when context is not an Activity. CLEAR_TASK
                            // drops the existing back stack so the user cannot return to screens
                            // from the ended session.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            intent.putExtra("navigate_to_login", true)
                            context.startActivity(intent)
                            
                            callback(NetworkResult.Error(responseCode, ErrorResponse("Session expired. Please login again.")))
                        }
                        return
                    }
                    
                    // Try to parse the error response
                    var errorResponse: ErrorResponse?
                    var friendlyErrorMessage = "There was an unexpected problem with the network connection. Please try again."
                    
                    if (responseBody != null) {
                        Log.e("NetworkLayer", "Error response body: $responseBody")
                        try {
                            // A parsable body replaces the friendly message entirely. An empty
                            // body makes Gson return null, so errorResponse can reach the callback
                            // as null.
                            errorResponse = gson.fromJson(responseBody, ErrorResponse::class.java)
                        } catch (e: JsonSyntaxException) {
                            Log.e("NetworkLayer", "Error JSON parsing failed", e)
                            // Create a fallback error response with a user-friendly message
                            when (responseCode) {
                                404 -> {
                                    friendlyErrorMessage = "The requested information could not be found. It may have been removed or is no longer available."
                                }
                                500, 502, 503, 504 -> {
                                    friendlyErrorMessage = "The server is experiencing issues. Please try again later."
                                }
                            }
                            errorResponse = ErrorResponse(friendlyErrorMessage)
                        }
                    } else {
                        // Provide user-friendly message based on status code
                        when (responseCode) {
                            404 -> {
                                friendlyErrorMessage = "The requested information could not be found. It may have been removed or is no longer available."
                            }
                            500, 502, 503, 504 -> {
                                friendlyErrorMessage = "The server is experiencing issues. Please try again later."
                            }
                        }
                        errorResponse = ErrorResponse(friendlyErrorMessage)
                    }
                    
                    mainHandler.post {
                        Log.e("NetworkLayer", "Request failed with code: ${responseCode}")
                        callback(NetworkResult.Error(responseCode, errorResponse))
                    }
                }
            }
        })
    }
}
