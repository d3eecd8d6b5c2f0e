/*
 * Holds the PDF print options as a JSON object, with a lateinit path and untyped callbacks that
 * printPdfByJs wraps.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class PrintPdfOptionsJSONObject: UTSJSONObject() {
	lateinit var path: String

	var maxWidth: Number? = null

	var maxHeight: Number? = null

	var threshold: Number? = null

	var dither: Boolean? = null

	var success: UTSCallback? = null

	var fail: UTSCallback? = null
}
