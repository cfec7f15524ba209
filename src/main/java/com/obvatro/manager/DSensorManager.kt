/*
 * Tracks device tilt and motion: an orientation listener turns raw angles into one of three
 * orientations, using hysteresis and a retry count, and reports changes through Util.sendCoreEvent
 * as "portrait" or "landscape". initSensor must run first, because it fetches the SensorManager,
 * picks up the accelerometer and gravity sensor, registers for gravity readings and creates the
 * orientation listener. Gravity readings set isIgnoreOrientationSensor when the device lies
 * roughly flat, which silences orientation handling. Once shake events are enabled, accelerometer
 * readings count debounced shakes. All state lives in this singleton and is shared by the sensor
 * callbacks and the tasks posted on App.mainHandler.
 */
package com.obvatro.manager

import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.provider.Settings
import android.view.OrientationEventListener

import com.obvatro.App
import com.obvatro.common.Util

import kotlin.math.abs
import kotlin.math.sqrt

object DSensorManager : SensorEventListener {
    var viewId = -1

    lateinit var sensorManager : SensorManager
    var accelerometer : Sensor? = null
    lateinit var gravitySensor : Sensor

    /**
     * Written on each gravity reading; while true, onOrientationChanged and
     * sendCrntSensorOrientation return without doing anything.
     */
    var isIgnoreOrientationSensor = false

    var isRotateEvent = false

    var motionShakeEnable = false
    var motionShakeCounter = 0
    var shakeTime : Long = 0

    /**
     * Milliseconds that must pass after a counted shake before another one is counted.
     */
    val SHAKE_SKIP_TIME = 500
    /**
     * Measured in multiples of standard gravity, because onSensorChanged divides each axis by
     * 9.80665 first.
     */
    val SHAKE_THRESHOLD_GRAVITY = 2.7f

    var enableSendCrntSensorOrientation = false
    var rotateLock = true
        get() = field
        set(value) {
            field = value
        }

    var rotateListener : OrientationEventListener? = null


    enum class Orientation(val value : Int) { PORTRAIT(0), LANDSCAPE_LEFT(1), LANDSCAPE_RIGHT(2) }
    /**
     * The last accepted orientation; getOrientation picks its degree ranges from this value, so
     * each state has its own thresholds.
     */
    var sensorOrientation = Orientation.PORTRAIT
    var rotateDelay : Long = 0

    var rotateTryType : Orientation = Orientation.PORTRAIT
    var rotateTryCnt = 0
    /**
     * A switch is granted only after repeated calls name the same target. With limit 1, the first
     * call resets the count and then the count goes 0, 1, 2, so the fourth call returns tryType. A
     * call naming another target resets the count. Once a switch is granted, later calls for that
     * target keep returning it. Passing ignoreRetryCnt skips the count and leaves it unchanged.
     */
    private fun checkRetry(ignoreRetryCnt : Boolean, tryType : Orientation, limit : Int) : Orientation {
        if(ignoreRetryCnt)
            return tryType
        if(rotateTryType != tryType) {
            rotateTryType = tryType
            rotateTryCnt = 0
        } else if(rotateTryCnt++ > limit)
            return tryType

        return sensorOrientation
    }

    fun setRotateEventD(_enable : Boolean) {
        isRotateEvent = _enable
    }

    fun setMotionShakeEventD(_enable : Boolean) {
        motionShakeEnable = _enable

        // The accelerometer is only set by initSensor, so this never touches sensorManager before
        // initialisation.
        if(accelerometer != null) {
            if(motionShakeEnable)
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            else
                sensorManager.unregisterListener(this, accelerometer)
        }
    }

    fun setMotionShakeSensitivDe(_sensitive : Int) {

    }

    fun setOnMotionShakeListenerD() {
        setMotionShakeEventD(true)

        accelerometer?.let { sensor ->
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    fun initSensor() {
        // initSensor must run before any other method that uses sensorManager, because that field
        // is lateinit.
        sensorManager = App.mainActivity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also { sensor ->
            accelerometer = sensor
        }
        // Gravity readings are registered here and never unregistered in this object, so
        // isIgnoreOrientationSensor stays current.
        sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY)?.also { sensor ->
            gravitySensor = sensor
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL)
        }

        setOnRotateListenerD()
    }

    /**
     * getInt without a default throws when the setting is absent; a stored value of 1 means system
     * auto-rotate is on.
     */
    @Throws(Settings.SettingNotFoundException::class)
    fun getDeviceAutoRotateD() : Boolean {
        return Settings.System.getInt(App.mainActivity.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1
    }

    fun getRotateLockD() : Boolean {
        return rotateLock
    }

    /**
     * Degrees come from OrientationEventListener (0 to 359). Example from LANDSCAPE_LEFT: 315
     * falls in no range, so the current state is kept, while 325 asks for PORTRAIT. From PORTRAIT,
     * 315 stays portrait, which gives the hysteresis. Moving between the two landscape states
     * needs limit 3, which means six matching calls.
     */
    fun getOrientation(_degree: Int, _ignoreRetryCnt: Boolean = false): Orientation {
        when(sensorOrientation) {
            Orientation.PORTRAIT -> {
                if (51 <= _degree && _degree <= 180) {
                    return checkRetry(_ignoreRetryCnt, Orientation.LANDSCAPE_RIGHT, 1)
                }

                if (181 <= _degree && _degree <= 309) {
                    return checkRetry(_ignoreRetryCnt, Orientation.LANDSCAPE_LEFT, 1)
                }
            }

            Orientation.LANDSCAPE_LEFT -> {
                if ((_degree in 320..360) || (_degree >= 0 && _degree <= 50)) {
                    return checkRetry(_ignoreRetryCnt, Orientation.PORTRAIT, 1)
                }

                if (_degree in 51..130) {
                    return checkRetry(_ignoreRetryCnt, Orientation.LANDSCAPE_RIGHT, 3)
                }
            }

            Orientation.LANDSCAPE_RIGHT -> {
                if ((_degree in 310..360) || _degree in 0..40) {
                    return checkRetry(_ignoreRetryCnt, Orientation.PORTRAIT, 1)
                }

                if (_degree in 181..309) {
                    return checkRetry(_ignoreRetryCnt, Orientation.LANDSCAPE_LEFT, 3)
                }
            }
        }

        return sensorOrientation
    }

    /**
     * Last positive raw angle, kept even when the event is otherwise ignored, so
     * sendCrntSensorOrientationNow can reclassify it later.
     */
    var recentOrientation = -1
    /**
     * Feeds an angle through the same listener filters as a real sensor event; does nothing before
     * setOnRotateListenerD has run.
     */
    fun sendOrientation(orientation : Int) {
        rotateListener?.onOrientationChanged(orientation)
    }

    fun setOnRotateListenerD() {
        rotateListener = object : OrientationEventListener(App.mainActivity, SensorManager.SENSOR_DELAY_UI) {
            override fun onOrientationChanged(orientation: Int) {
                if(orientation > 0)
                    recentOrientation = orientation
                // Negative values are the listener's unknown-angle report. App.isRotating blocks
                // events for 200 ms after a forced landscape flip.
                if(App.mainActivity.isPaused || orientation < 0 || App.isRotating) return

                if(isIgnoreOrientationSensor || DDeviceManager.isCaptured || App.mainActivity.isJustResumed || !App.isRotateEnabled)
                    return
                if(App.mainActivity.isInMultiWindowMode)
                    return

                val newOrientation = getOrientation(orientation)
                // With no change there is nothing to send. A pending retry still returns the old
                // orientation here.
                if(newOrientation == sensorOrientation) return

                val prevOrientation = sensorOrientation
                sensorOrientation = newOrientation

                when(newOrientation) {
                    Orientation.PORTRAIT -> {
                        recentSentOrientation = "portrait"
                        Util.sendCoreEvent(-1, -1, 1004, recentSentOrientation)
                    }

                    Orientation.LANDSCAPE_LEFT -> {
                        // Flipping from one landscape side to the other while already in landscape
                        // requests the new screen orientation directly, and no event is sent.
                        if(App.mainActivity.isLandscape && prevOrientation == Orientation.LANDSCAPE_RIGHT) {
                            App.isRotating = true
                            App.mainHandler.postDelayed({ App.isRotating = false }, 200L)
                            App.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                        } else {
                            recentSentOrientation = "landscape"
                            Util.sendCoreEvent(-1, -1, 1004, recentSentOrientation)
                        }
                    }

                    Orientation.LANDSCAPE_RIGHT -> {
                        if(App.mainActivity.isLandscape && prevOrientation == Orientation.LANDSCAPE_LEFT) {
                            App.isRotating = true
                            App.mainHandler.postDelayed({ App.isRotating = false }, 200L)
                            App.mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
                        } else {
                            recentSentOrientation = "landscape"
                            Util.sendCoreEvent(-1, -1, 1004, recentSentOrientation)
                        }
                    }
                }
            }
        }
        rotateListener?.enable()
    }

    fun setSendCrntSensorOrientationD(_enable : Boolean) {
        enableSendCrntSensorOrientation = _enable
    }

    /**
     * Last orientation name sent; sendCrntSensorOrientationNow only resends when the current
     * classification still matches it.
     */
    var recentSentOrientation = ""
    private fun sendCrntSensorOrientationNow() {
        // Resetting to 0 means later posts from postSendCrntSensorOrientation run with no extra
        // delay.
        rotateDelay = 0

        // ignoreRetryCnt makes this an immediate classification. If recentOrientation is still -1,
        // no range matches and sensorOrientation is returned.
        when (getOrientation(recentOrientation, true)) {
            Orientation.PORTRAIT -> if(recentSentOrientation == "portrait") Util.sendCoreEvent(-1, -1, 1004, recentSentOrientation)
            Orientation.LANDSCAPE_LEFT, Orientation.LANDSCAPE_RIGHT -> if(recentSentOrientation == "landscape") Util.sendCoreEvent(-1, -1, 1004, "landscape")
        }
    }

    private fun postSendCrntSensorOrientation() {
        App.mainHandler.postDelayed({ sendCrntSensorOrientationNow() }, rotateDelay)
    }

    fun sendCrntSensorOrientation() {
        if(isIgnoreOrientationSensor || !enableSendCrntSensorOrientation) return

        // The resend happens 500 ms later plus rotateDelay, on the main handler.
        App.mainHandler.postDelayed({ postSendCrntSensorOrientation() },500)
    }

    fun lockRotateD() {
    }

    fun unlockRotateD() {
    }

    fun stateLockD(_use : Boolean) {
}

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event is dropped.
        event?: return
        when(event.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val shake = 9.80665f
                // Converts each axis from m/s² to g so the total can be compared with
                // SHAKE_THRESHOLD_GRAVITY.
                val (x, y, z) = event.values.let {
                    Triple(it[0] / shake, it[1] / shake, it[2] / shake)
                }

                // Example: readings (0, 9.8, 25) give about (0, 1.0, 2.55) g, whose magnitude is
                // about 2.74, which is above 2.7 and counts as a shake.
                val gravity = sqrt(x * x + y * y + z * z)

                if (gravity > SHAKE_THRESHOLD_GRAVITY) {
                    val currentTime = System.currentTimeMillis()// 흔들기 방지를 위함
                    // Within 500 ms of the last counted shake, further peaks are ignored, so one
                    // motion counts once.
                    if (shakeTime + SHAKE_SKIP_TIME > currentTime)
                        return

                    shakeTime = currentTime

                    motionShakeCounter++
                    DLog.d(this, "onSensorChanged: Shake 발생 : $motionShakeCounter")
                }
            }
        }

        when(event.sensor?.type) {
            Sensor.TYPE_GRAVITY -> {
                // True only when both x and y gravity are below 5 m/s². Lying flat, (0, 0, 9.8)
                // gives true; held upright, (0, 9.8, 0) gives false.
                isIgnoreOrientationSensor = abs(event.values[0]) < 5.0 && abs(event.values[1]) < 5.0
            }
        }
    }
}
