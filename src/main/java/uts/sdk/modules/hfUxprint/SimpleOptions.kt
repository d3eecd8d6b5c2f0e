/*
 * Holds the typed success and fail callbacks for operations that take no other options.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.UTSObject

open class SimpleOptions (
	var success: ((res: UxResult) -> Unit)? = null,
	var fail: ((err: UxError) -> Unit)? = null,
) : UTSObject()
