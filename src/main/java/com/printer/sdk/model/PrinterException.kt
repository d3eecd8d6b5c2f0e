package com.printer.sdk.model

/**
 * Exception class for printer operations
 */
class PrinterException(message: String, cause: Throwable? = null) : 
    Exception(message, cause)
