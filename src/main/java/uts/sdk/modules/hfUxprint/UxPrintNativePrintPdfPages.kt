/*
 * Thin wrapper that passes PDF rendering straight to UxPrintNative.renderPages.
 */
package uts.sdk.modules.hfUxprint

import android.graphics.Bitmap

/**
 * 按给定宽高把 PDF 文件渲染成位图列表（见 renderPages）。
 */
internal fun loadPages(path: String, width: Int, height: Int): List<Bitmap> {
	return UxPrintNative.renderPages(path, width, height)
}
