package com.printer.sdk.model

/**
 * Callback interface for printer events
 */
fun interface MissPrintListener {
    /**
     * taskId may be null, so handlers must accept events without a task.
     */
    fun onEvent(event: MissPrintEvent, taskId: Int?)
}
