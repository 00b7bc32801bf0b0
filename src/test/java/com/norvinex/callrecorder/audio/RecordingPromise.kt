/*
 * Records how trimAudio settled its promise so that tests can assert on it afterward. resolve
 * stores the value, and every reject overload forwards to the four-argument form, which keeps only
 * the code and the message.
 */
package com.norvinex.callrecorder.audio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/** The Promise a host hands to trimAudio, keeping what it was resolved or rejected with. */
class RecordingPromise : Promise {
    /**
     * Stays null until resolve is called; the example class takes a null value to mean a
     * rejection.
     */
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
    }

    /**
     * The throwable and userInfo are dropped, and a later call overwrites what an earlier one
     * stored.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        this.message = message
    }

    override fun reject(code: String?, message: String?) = reject(code, message, null, null)
    /**
     * Overloads that get a throwable but no message use the throwable's message, so rejecting with
     * an exception whose message is "x" records "x".
     */
    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message, throwable, null)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable?) = reject(null, throwable?.message, throwable, null)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = reject(null, throwable?.message, throwable, userInfo)
    override fun reject(code: String?, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = reject(code, throwable?.message, throwable, userInfo)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    @Deprecated("React Native's own deprecation")
    override fun reject(message: String?) = reject(null, message, null, null)
}
