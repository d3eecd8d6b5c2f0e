/*
 * Builds a fixed sample label on the shared printer: it sets a print area, places text, a CODE128
 * barcode, a QR code, a line, a box and a bitmap at rising y positions, then calls print. Every
 * printer call is passed with a label to UxPrintNative.checked. printSampleTask hands out the
 * routine as a suspend lambda, matching the block parameter of runTask.
 */
package uts.sdk.modules.hfUxprint

import com.printer.sdk.model.BarcodeOptions
import com.printer.sdk.model.BarcodeTextPosition
import com.printer.sdk.model.BarcodeType
import com.printer.sdk.model.CpclTextOptions
import com.printer.sdk.model.QRCodeOptions
import com.printer.sdk.model.QRErrorCorrection
import com.printer.sdk.model.TextAlign

internal fun printSampleTask(): suspend () -> String = ::printSampleBlock

// 试打印：覆盖打印区域 + 文字（中心/左）+ 条码 + 二维码 + 直线 + 方框 + 位图
private suspend fun printSampleBlock(): String {
  val printer = UxPrintNative.printer()
  UxPrintNative.checked(printer.setPrintArea(0, 200, 200, 800, 1), "设置打印区域")
  // Only the title is centred; alignment returns to LEFT before the rest.
  UxPrintNative.checked(printer.setAlign(TextAlign.CENTER), "居中")
  UxPrintNative.checked(printer.printText("TEST_PAGE", 50, 5, CpclTextOptions(24, 0)), "文字")
  UxPrintNative.checked(printer.setAlign(TextAlign.LEFT), "左对齐")
  UxPrintNative.checked(printer.printText("CODE128", 0, 66, CpclTextOptions(24, 0)), "文字")
  UxPrintNative.checked(
    printer.printBarcode(
      "123456789", BarcodeType.CODE128, 0, 100,
      BarcodeOptions(50, 2, BarcodeTextPosition.BELOW, 0)
    ),
    "条码"
  )
  UxPrintNative.checked(printer.printText("QRCode", 0, 200, CpclTextOptions(24, 0)), "文字")
  UxPrintNative.checked(printer.printQRCode("ABC123", 0, 230, QRCodeOptions(6, QRErrorCorrection.M, 0)), "二维码")
  UxPrintNative.checked(printer.printText("Line", 0, 370, CpclTextOptions(24, 0)), "文字")
  UxPrintNative.checked(printer.drawLine(0, 410, 400, 410, 1), "横线")
  UxPrintNative.checked(printer.printText("Box", 0, 450, CpclTextOptions(24, 0)), "文字")
  UxPrintNative.checked(printer.drawBox(10, 480, 400, 700, 1), "方框")
  UxPrintNative.checked(printer.printImage(UxPrintNative.sampleStrip(), 0, 720, UxPrintNative.imageOptions(UxPrintNative.DEFAULT_THRESHOLD, false)), "位图")
  // print is called after every element has been placed.
  UxPrintNative.checked(printer.print(), "PRINT")
  // A leading "0" marks success, as opposed to runTask's "1" error prefix.
  return "0测试页已发送，共 ${UxPrintNative.commands} 条指令"
}
