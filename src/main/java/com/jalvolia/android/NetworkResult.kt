package com.jalvolia.android

/**
 * Utility class to handle network responses and errors.
 */
sealed class NetworkResult<out T> {
    /**
     * Successful response with data.
     */
    data class Success<T>(val data: T) : NetworkResult<T>()
    
    /**
     * Error response with status code and optional error details.
     */
    data class Error(
        val code: Int,
        val errorResponse: ErrorResponse? = null
    ) : NetworkResult<Nothing>() {
        /**
         * Gets a user-friendly message based on the error code and server response.
         */
        fun getUserFriendlyMessage(): String {
            // First check if the server provided a message
            errorResponse?.message?.let { message ->
                // If the server sent a user-friendly message, use it
                if (!message.contains("exception", ignoreCase = true) &&
                    !message.contains("null pointer", ignoreCase = true) &&
                    !message.contains("SQL", ignoreCase = true)) {
                    // A server message is shown only if it mentions none of these internal-error
                    // words, compared case-insensitively. A null errorResponse or null message
                    // skips straight to the code table.
                    return message
                }
            }

            // Otherwise, provide a standard message based on the error code
            return when (code) {
                // Any code not listed, such as 501, falls through to the generic message at the
                // end.
                400 -> "The request could not be processed. Please check your input and try again."
                401 -> "Your session has expired. Please log in again."
                403 -> "You don't have permission to access this resource."
                404 -> "The requested information could not be found. It may have been removed or is no longer available."
                408 -> "The request took too long. Please check your internet connection and try again."
                429 -> "Too many requests. Please wait a moment and try again."
                500 -> "The server is experiencing issues. Please try again later."
                // 502 and 503 deliberately share one message.
                502, 503 -> "The service is temporarily unavailable. Please try again in a few moments."
                504 -> "The server is taking too long to respond. Please try again later."
                else -> "There was an unexpected problem with the network connection. Please try again."
            }
        }
    }
    
    /**
     * Exception during network request.
     */
    data class Exception(val e: java.lang.Exception) : NetworkResult<Nothing>() {
        /**
         * Gets a user-friendly message for the exception.
         */
        fun getUserFriendlyMessage(): String {
            // Every exception gets the same text as the generic Error fallback. The wrapped
            // exception is not read here.
            return "There was an unexpected problem with the network connection. Please try again."
        }
    }
}
