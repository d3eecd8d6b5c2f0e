// Stand-in for the uni-app runtime's io.dcloud.uts API, which is not available here: only the
// members that the hfUxprint plug-in calls. The host (the example, or a test) plays the runtime's
// part and hands over the app context.
package io.dcloud.uts

import android.content.Context

/** Marks a field that the runtime's JSON binding requires. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY, AnnotationTarget.VALUE_PARAMETER)
annotation class JsonNotNull

/** Base of the plug-in's typed option and result objects. */
open class UTSObject

/** Base of the option objects that a script passes as plain JSON. */
open class UTSJSONObject

/** A script function handed to the plug-in; the host supplies the body. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

object UTSAndroid {
    private var appContext: Context? = null

    /** Called by the host once its application context exists. */
    fun setAppContext(context: Context?) {
        appContext = context
    }

    fun getAppContext(): Context? = appContext
}

object console {
    fun log(vararg args: Any?) {
        println(args.joinToString(" "))
    }
}

/** The script form of substring, which takes a JavaScript number. */
fun String.substring(startIndex: Number): String = subSequence(startIndex.toInt(), length).toString()
