/*
 * Result object with a success flag and a message, both marked JsonNotNull.
 */
package uts.sdk.modules.hfUxprint

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class UxResult(@JsonNotNull var ok: Boolean = false, @JsonNotNull var message: String) : UTSObject() {}
