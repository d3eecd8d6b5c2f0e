/*
 * Sends the printer's self-test command and reports success with a "0"-prefixed status.
 */
package uts.sdk.modules.hfUxprint

internal fun selfTestTask(): suspend () -> String = ::selfTestBlock

private suspend fun selfTestBlock(): String {
  val printer = UxPrintNative.printer()
  UxPrintNative.checked(printer.selfTest(), "自检")
  return "0自检页已发送"
}
