/*
 * Prints a PDF by loading its pages as bitmaps on the IO dispatcher, then sending each page to the
 * native printer in order, with a pause between pages. printPdfTask wraps printPdfBlock in a
 * suspend lambda. The result reports page count, page sizes, elapsed time and command count.
 */
package uts.sdk.modules.hfUxprint

import android.graphics.Bitmap
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Only captures the arguments; nothing prints until the returned lambda is invoked.
 */
internal fun printPdfTask(maxWidth: Int, maxHeight: Int, threshold: Int, dither: Boolean, path: String): suspend () -> String =
	{ printPdfBlock(maxWidth, maxHeight, threshold, dither, path) }

/**
 * 打印 PDF 文件
 * 默认宽度 576 个点，默认高度 2400 点，默认阈值 170；多页之间间隔 300 毫秒。
 */
suspend fun printPdfBlock(
	maxWidth: Int,
	maxHeight: Int,
	threshold: Int,
	dither: Boolean,
	path: String
): String {
	UxPrintNative.printer()
	val start = SystemClock.elapsedRealtime()
	// Zero or negative limits fall back to the UxPrintNative page constants.
	val resolvedMaxWidth = if (maxWidth <= 0) UxPrintNative.MAX_PAGE_WIDTH else maxWidth
	val resolvedMaxHeight = if (maxHeight <= 0) UxPrintNative.MAX_PAGE_HEIGHT else maxHeight
	val pages: List<Bitmap> = withContext(Dispatchers.IO) { loadPages(path, resolvedMaxWidth, resolvedMaxHeight) }
	val widthParts = StringBuilder()
	try {
		val imageOptions = UxPrintNative.imageOptions(if (threshold <= 0) UxPrintNative.DEFAULT_THRESHOLD else threshold, dither)
		pages.forEachIndexed { index, page ->
			// 多页之间等待 300 毫秒。
			if (index > 0) {
				delay(300)
			}
			val printer = UxPrintNative.printer()
			// The print area height follows each page's bitmap height.
			UxPrintNative.checked(printer.setPrintArea(0, 200, 200, page.height, 1), "\u8bbe\u7f6e\u6253\u5370\u533a\u57df")
			UxPrintNative.checked(printer.printImage(
				page,
				0,
				0,
				imageOptions
			), "位图")
			UxPrintNative.checked(printer.print(), "PRINT")
			// Sizes are joined with "、", e.g. "576x1200、576x800".
			if (index > 0) {
				widthParts.append("、")
			}
			widthParts.append("${page.width}x${page.height}")
		}
		return "0面单已发送(${pages.size} 页，${widthParts} 点，用时 ${SystemClock.elapsedRealtime() - start} 毫秒)，共 ${UxPrintNative.commands} 条指令"
	} finally {
		// Recycles every loaded bitmap even when a print step throws partway through.
		pages.forEach { page ->
			if (!page.isRecycled) {
				page.recycle()
			}
		}
	}
}
