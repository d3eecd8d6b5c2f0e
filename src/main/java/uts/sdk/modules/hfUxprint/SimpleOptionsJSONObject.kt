/*
 * Holds the untyped success and fail callbacks that the ByJs wrappers adapt.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SimpleOptionsJSONObject: UTSJSONObject() {
	var success: UTSCallback? = null

	var fail: UTSCallback? = null
}
