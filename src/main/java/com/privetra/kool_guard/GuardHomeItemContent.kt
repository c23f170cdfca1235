package com.privetra.kool_guard

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Item content of the GuardHome list: each entry is a "‖"-separated record whose
 * first field is the name, with optional "foto=" and "loc=" fields.
 */
internal class GuardHomeItemContent(
    private val items: List<String>,
    private val context: Context
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val raw = items[index]

        // split always returns at least one element, so parts[0] is safe; a record without "‖" is
        // entirely the name.
        val parts = raw.split("‖")
        val nombre = parts[0]
        // Only the first field with each prefix is used; later duplicates are ignored.
        val fotoRel = parts.firstOrNull { it.startsWith("foto=") }?.removePrefix("foto=")
        val locationStr = parts.firstOrNull { it.startsWith("loc=") }?.removePrefix("loc=")

        // The photo is decoded downsampled from the app's "intrusos" folder; failures yield no image.
        val imageBitmap =
            remember(fotoRel) {
                // Keyed on fotoRel alone, so the file is decoded again only when the photo name
                // changes.
                if (fotoRel != null) {
                    runCatching {
                        val path = File(File(context.filesDir, "intrusos"), fotoRel).absolutePath
                        // BitmapFactory rounds 3 down to 2: a 4000x3000 photo decodes as
                        // 2000x1500.
                        val opts = BitmapFactory.Options().apply { inSampleSize = 3 }
                        // decodeFile returns null for a missing or unreadable file.
                        val bmp = BitmapFactory.decodeFile(path, opts)
                        bmp?.asImageBitmap()
                    }.getOrNull()
                } else {
                    null
                }
            }

        val cardShape = RoundedCornerShape(14.dp)
        val cardColors = CardDefaults.cardColors(
            containerColor = Color(0xFF0E1D15)
        )

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = cardShape,
            colors = cardColors
        ) {
            GuardHomeCardContent(
                imageBitmap = imageBitmap,
                locationStr = locationStr,
                context = context,
                nombre = nombre
            )
        }
    }
}
