/*
 * Wraps android.util.Log behind one process-wide switch: every log, loge, logw, logi and logwtf
 * overload first checks logsEnabled and only then forwards to Log, so nothing is printed until
 * enableLogging(true) has been called. Overloads without a tag parameter use TAG, and those with
 * one pass the caller's tag through unchanged. The object also holds global mutable values: a git
 * sha, a build time and a set of session counters and labels, each changed only through its own
 * setter or increment method. Because it is a Kotlin object, all callers share a single copy of
 * this state for the life of the process.
 */
package com.obroro.ss.commons.util

import android.content.Context
import android.util.Log

import com.parse.ParseException

object SbLog {

    private const val BUILD_TIME_KEY = "gitshakey"
    private const val GIT_SHA_KEY = "gitshakey"


    /**
     * Each setGitSha or setBuildTime call replaces the previous value outright, with no validation
     * of the string.
     */
    private var gitSha: String = "gitsha"
    private var buildTime:String = "buildtime"

    @JvmStatic
    fun setup(context: Context) {
    }

    @JvmStatic
    fun setGitSha(gitSha: String) {
      SbLog.gitSha = gitSha
    }

    @JvmStatic
    fun setBuildTime(buildTime: String) {
      SbLog.buildTime = buildTime
    }

    /**
     * Defaults to false, so every logging overload below is a no-op until enableLogging(true)
     * runs; passing false later silences them again.
     */
    private var logsEnabled: Boolean = false

    @JvmStatic
    fun enableLogging(logsEnabled: Boolean) {
      SbLog.logsEnabled = logsEnabled
    }

    /**
     * Resolves to "SbLog", the simple name of this object's class; because it is an internal var,
     * reassigning it changes the tag of every untagged call and the prefix written by
     * buildCustomErrorString.
     */
    internal var TAG = SbLog::class.java.getSimpleName()

    @JvmStatic
    fun log(message: String) {
      if (logsEnabled)
        Log.d(TAG, message)
    }

    /**
     * Kotlin picks the Exception overload over the Throwable one whenever the argument's static
     * type is Exception; both produce the same Log.e output.
     */
    @JvmStatic
    fun loge(message: String, t: Throwable) {
      if (logsEnabled)
        Log.e(TAG, message, t)
    }

    @JvmStatic
    fun loge(message: String, e: Exception) {
      if (logsEnabled)
        Log.e(TAG, message, e)
    }

    @JvmStatic
    fun loge(tag: String, message: String, t: Throwable) {
      if (logsEnabled)
        Log.e(tag, message, t)
    }

    @JvmStatic
    fun loge(tag: String, message: String, e: Exception) {
      if (logsEnabled)
        Log.e(tag, message, e)
    }

    @JvmStatic
    fun log(tag: String, message: String) {
      if (logsEnabled)
        Log.d(tag, message)
    }

    @JvmStatic
    fun loge(tag: String, message: String) {
      if (logsEnabled)
        Log.e(tag, message)
    }

    @JvmStatic
    fun logw(tag: String, message: String) {
      if (logsEnabled)
        Log.w(tag, message)
    }

    @JvmStatic
    fun logi(tag: String, message: String) {
      if (logsEnabled)
        Log.i(tag, message)
    }

    @JvmStatic
    fun logwtf(tag: String, message: String) {
      if (logsEnabled)
        Log.wtf(tag, message)
    }

    @JvmStatic
    fun loge(message: String) {
      if (logsEnabled)
        Log.e(TAG, message)
    }

    @JvmStatic
    fun logw(message: String) {
      if (logsEnabled)
        Log.w(TAG, message)
    }

    @JvmStatic
    fun logi(message: String) {
      if (logsEnabled)
        Log.i(TAG, message)
    }

    @JvmStatic
    fun logwtf(message: String) {
      if (logsEnabled)
        Log.wtf(TAG, message)
    }

    /**
     * printStackTrace writes to standard error rather than going through Log, so neither TAG nor
     * any caller tag is attached.
     */
    @JvmStatic
    fun log(e: Exception) {
      if (logsEnabled)
        e.printStackTrace()
    }

    @JvmStatic
    fun log(t: Throwable) {
      if (logsEnabled)
        t.printStackTrace()
    }

    @JvmStatic
    fun logToCloud(message: String) {

    }

    @JvmStatic
    fun logToCloud(tag: String, message: String) {
    }

    /**
     * Reports the first stack frame of e's cause, not of e itself. For example, Exception("boom",
     * cause) whose cause's top frame is Foo.bar at Foo.kt:42 yields "SbLog : \n[Message:
     * boom]\n[Line no.: 42 ]\n[Class : Foo ]\n[Method : bar ]\n[File : Foo.kt ]\n". With no cause,
     * each safe call yields null and the four fields read "null".
     */
    private fun buildCustomErrorString(e: Exception): String {

      var errorMessage: String = TAG.plus(" : ").plus("\n[Message: ").plus(e.message).plus("]")
        .plus("\n[Line no.: ").plus(e.cause?.stackTrace?.get(0)?.lineNumber.toString()).plus(" ]")
        .plus("\n[Class : ").plus(e.cause?.stackTrace?.get(0)?.className).plus(" ]")
        .plus("\n[Method : ").plus(e.cause?.stackTrace?.get(0)?.methodName).plus(" ]")
        .plus("\n[File : ").plus(e.cause?.stackTrace?.get(0)?.fileName).plus(" ]\n")

      return errorMessage
    }

    fun logToCloudCustom(tag: String, e: Exception) {

      buildCustomErrorString(e)

    }

    fun logToCloudCustom(tag: String, e: Exception, append: String) {

      // The appended text is joined directly to the trailing newline, with no separator added.
      val errorMessage: String = buildCustomErrorString(e)+append

    }


    @JvmStatic
    fun logToCloud(e: Exception) {
    }

    @JvmStatic
    fun logToCloudException(
      tag: String,
      message: String?
    ) {
    }

    @JvmStatic
    fun logToCloudNonFatalIssue(reason: String) {
      AssertionError(reason)
    }

    @JvmStatic
    fun logToCloudNonFatalIssue(
      tag: String,
      msg: String
    ) {
    }

    fun logParseIoFailure(e: ParseException) {

    }

    /**
     * Session values kept only in memory on this object; they start from these defaults in every
     * new process.
     */
    private var firmWareVersion: String = ""
    private var distinctId: String = ""
    private var numberOfPulseConnected: Int = 0
    private var isPulseOwner: Boolean = false
    private var timeSpent: Double = 0.0
    private var totalTime1SBP: Double = 0.0
    private var totalTime2SBP: Double = 0.0
    private var totalTime3SBP: Double = 0.0
    private var numberPlayPause: Double = 0.0
    private var theme: String = ""
    /**
     * Unlike the other text fields this one is nullable, so setLevel(null) is accepted and stored.
     */
    private var level: String? = ""
    private var clickState: String = ""
    private var lockState: String = ""
    private var pulseConnectedFirstTime: String = ""
    private var tlsVersion: String = ""

    fun setLevel(level: String?) {
      this.level = level
    }

    fun setClickState(clickState: String) {
      this.clickState = clickState
    }

    fun setLockState(lockState: String) {
      this.lockState = lockState
    }

    fun setPulseConnectedFirstTime(pulseConnectedFirstTime: String) {
      this.pulseConnectedFirstTime = pulseConnectedFirstTime
    }

    fun setFirmWareVersion(firmWareVersion: String) {
      this.firmWareVersion = firmWareVersion
    }

    fun setDistinctId(distinctId: String) {
      this.distinctId = distinctId
    }

    fun setNumberOfPulseConnected(numberOfPulseConnected: Int) {
      this.numberOfPulseConnected = numberOfPulseConnected
    }

    fun setIsPulseOwner(isPulseOwner: Boolean) {
      this.isPulseOwner = isPulseOwner
    }

    fun incrementTimeSpent(time: Double) {
      // Accumulates across calls, so 1.5 followed by 2.0 leaves 3.5; nothing in this object resets
      // the total.
      this.timeSpent += time

    }

    fun incrementTotalTime1SBP(totalTime1SBP: Double) {
      this.totalTime1SBP = totalTime1SBP
    }

    fun incrementTotalTime2SBP(totalTime2SBP: Double) {
      this.totalTime2SBP = totalTime2SBP
    }

    fun incrementTotalTime3SBP(totalTime3SBP: Double) {
      this.totalTime3SBP = totalTime3SBP
    }

    fun incrementNumberPlayPause() {
      // Counted in a Double, so after three calls the value is 3.0.
      this.numberPlayPause += 1
    }

    fun setTheme(theme: String) {
      this.theme = theme
    }

    fun setTlsVersion(tlsVersion: String) {
      this.tlsVersion = tlsVersion
    }

    private fun logAppGeneralStatus() {}

    @JvmStatic
    fun logBreadCrumb(
      tag: String?,
      message: String?, detail:String?
    ) {}
}
