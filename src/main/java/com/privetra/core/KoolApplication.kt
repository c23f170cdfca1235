/*
 * Starts LevelPlay when the app starts. It picks the app key from KOOL_LEVELPLAY_IDS using the
 * last package-name segment, and reports the outcome through KoolAdStatus.
 */
package com.privetra.core

import android.app.Application
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.LevelPlayConfiguration
import com.unity3d.mediation.LevelPlayInitError
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest

class KoolApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // For a package named x.y.notes, this gives the lookup key "notes".
        val appId = packageName.substringAfterLast('.')
        val ids = KOOL_LEVELPLAY_IDS[appId]
        KoolAdStatus.appId = ids?.appKey ?: "-"
        // Without IDs, LevelPlay is never initialized and ready stays false.
        if (ids == null) {
            KoolAdStatus.init = "Sin IDs LevelPlay para $appId"
            return
        }
        LevelPlay.init(
            applicationContext,
            LevelPlayInitRequest.Builder(ids.appKey).build(),
            object : LevelPlayInitListener {
                override fun onInitSuccess(configuration: LevelPlayConfiguration) {
                    KoolAdStatus.init = "OK (LevelPlay)"
                    KoolAdStatus.ready = true
                }

                // A failure only updates the init text, and ready keeps its false value.
                override fun onInitFailed(error: LevelPlayInitError) {
                    KoolAdStatus.init = "ERR ${error.errorCode} ${error.errorMessage}"
                }
            }
        )
    }
}
