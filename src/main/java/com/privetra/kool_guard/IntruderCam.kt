package com.privetra.kool_guard

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import java.io.File

/**
 * Takes one intruder selfie with the front camera (the first camera when none faces front) into
 * filesDir/intrusos, with the last known location when a location permission is granted.
 */
object IntruderCam {
    class Capture(val photo: File?, val lat: Double?, val lon: Double?)

    // A capture that brings no frame in this time ends without a photo.
    private const val TIMEOUT_MS = 5_000L

    /** Calls [onDone] once, on the main thread. */
    fun capture(context: Context, onDone: (Capture) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        var camera: CameraDevice? = null
        var reader: ImageReader? = null
        var finished = false
        lateinit var timeout: Runnable
        fun finish(photo: File?) {
            main.post {
                if (finished) return@post
                finished = true
                main.removeCallbacks(timeout)
                runCatching { camera?.close() }
                runCatching { reader?.close() }
                val location = lastLocation(context)
                onDone(Capture(photo, location?.latitude, location?.longitude))
            }
        }
        timeout = Runnable { finish(null) }
        if (!granted(context, Manifest.permission.CAMERA)) return finish(null)
        try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val ids = manager.cameraIdList
            val id = ids.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            } ?: ids.firstOrNull() ?: return finish(null)
            val imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1).also { reader = it }
            imageReader.setOnImageAvailableListener({ r ->
                val photo = runCatching {
                    r.acquireLatestImage().use { image ->
                        val buffer = image.planes[0].buffer
                        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                        val dir = File(context.filesDir, "intrusos").apply { mkdirs() }
                        File(dir, "intruso_${System.currentTimeMillis()}.jpg").apply { writeBytes(bytes) }
                    }
                }.getOrNull()
                finish(photo)
            }, main)
            main.postDelayed(timeout, TIMEOUT_MS)
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    camera = device
                    if (finished) return device.close()
                    try {
                        @Suppress("DEPRECATION")
                        device.createCaptureSession(listOf(imageReader.surface), object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(session: CameraCaptureSession) {
                                try {
                                    val request = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
                                    request.addTarget(imageReader.surface)
                                    session.capture(request.build(), null, main)
                                } catch (_: Exception) {
                                    finish(null)
                                }
                            }

                            override fun onConfigureFailed(session: CameraCaptureSession) = finish(null)
                        }, main)
                    } catch (_: Exception) {
                        finish(null)
                    }
                }

                override fun onDisconnected(device: CameraDevice) = finish(null)
                override fun onError(device: CameraDevice, error: Int) = finish(null)
            }, main)
        } catch (_: Exception) {
            finish(null)
        }
    }

    private fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun lastLocation(context: Context): Location? {
        if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION) && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (_: SecurityException) {
            null
        }
    }
}
