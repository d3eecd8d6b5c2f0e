package com.printer.sdk.connection

/**
 * 打印完成回调接口
 *
 * 用于通知调用方打印任务的完成状态
 */
interface PrintCompletionCallback {
    /**
     * 打印完成
     *
     * @param success true 表示打印成功，false 表示失败
     * @param error 错误信息（如果 success == false）
     */
    fun onPrintCompleted(success: Boolean, error: String? = null)

    /**
     * 打印超时
     */
    fun onPrintTimeout()
}
