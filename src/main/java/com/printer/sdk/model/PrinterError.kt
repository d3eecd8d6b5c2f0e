/*
 * Models printer failures as a closed set of kinds, so a `when` over `PrinterError` can cover
 * every case without an else branch. Each subclass is a data class that overrides the base
 * message, cause and errorCode, passes them up to the base constructor, and defaults errorCode to
 * a matching `UXPErrorCode` value. `UnknownResponseFormat` builds its default message from its own
 * fields, so response "XYZ" with reason "bad header" gives "Unknown response format (bad header):
 * XYZ". Callers that need to throw turn any of these into a `PrinterException` through
 * `toException`.
 */
package com.printer.sdk.model

/**
 * Sealed class representing printer errors
 */
sealed class PrinterError(
    open val message: String,
    open val cause: Throwable? = null,
    open val errorCode: Int? = null
) {
    /**
     * Convert error to exception
     */
    fun toException(): PrinterException {
        // Only the message and cause reach the exception, and the errorCode is not carried over.
        // Because the subclasses override these properties, the values used here are the ones the
        // subclass holds, including its defaults.
        return PrinterException(message, cause)
    }
    
    /**
     * Connection error
     */
    data class ConnectionError(
        override val message: String, 
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.ConnectionError.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * Communication error
     */
    data class CommunicationError(
        override val message: String, 
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.CommunicationError.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * Invalid parameter error
     */
    data class InvalidParameterError(
        override val message: String, 
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.InvalidParameterError.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * Timeout error
     */
    data class TimeoutError(
        override val message: String, 
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.TimeoutError.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * Not connected error
     */
    data class NotConnectedError(
        override val message: String = "Printer not connected",
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.PrinterNotConnected.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * Unsupported operation error
     */
    data class UnsupportedOperationError(
        override val message: String,
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.UnsupportedOperationError.value
    ) : PrinterError(message, cause, errorCode)
    
    /**
     * A printer reply that could not be parsed
     */
    data class UnknownResponseFormat(
        val response: String,
        val reason: String,
        override val errorCode: Int? = UXPErrorCode.ResponseFormatParseError411.value,
        override val message: String = "Unknown response format ($reason): $response",
        override val cause: Throwable? = null
    ) : PrinterError(message, cause, errorCode)

    /**
     * Unknown error
     */
    data class UnknownError(
        override val message: String, 
        override val cause: Throwable? = null,
        override val errorCode: Int? = UXPErrorCode.UnknownError.value
    ) : PrinterError(message, cause, errorCode)
}
