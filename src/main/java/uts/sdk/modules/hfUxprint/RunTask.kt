/*
 * Runs one routine under the shared job lock, then logs the status string and reports it.
 */
package uts.sdk.modules.hfUxprint

import android.util.Log
import kotlinx.coroutines.sync.withLock

// 串行执行一项打印任务：独占 jobLock，返回的状态码经 [callback] 报告；
// 出错时锁也会释放，错误转为 "1" 开头的状态码。
internal suspend fun runTask(title: String, callback: (String) -> Unit, block: suspend () -> String) {
  val answer = try {
    UxPrintNative.jobLock.withLock { block() }
  } catch (e: Throwable) {
    Log.e(UxPrintNative.TAG, "$title 失败", e)
    "1" + title + "失败: " + UxPrintNative.describe(e)
  }
  UxPrintNative.log("$title → $answer")
  // Callback errors are only logged, so they never escape runTask.
  try {
    callback(answer)
  } catch (e: Throwable) {
    Log.e(UxPrintNative.TAG, "$title 回调出错", e)
  }
}
