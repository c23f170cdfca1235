/*
 * Renders one list entry as a dark card. The record string at the given index is split on "‖": the
 * first field becomes the title, and optional "foto=" and "loc=" fields give a photo file name and
 * a location. The photo is decoded once per file name. All three values go to
 * GuardHomeCardContent, which lays them out and makes the location text open a map app.
 */
package com.privetra.kool_guard

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
        // The index must lie within items, or the lookup throws.
        val raw = items[index]

        // Example: "Alerta‖foto=a.jpg‖loc=1.2,3.4" gives nombre "Alerta", fotoRel "a.jpg" and
        // locationStr "1.2,3.4". A record with no "‖" yields one part, so the whole string becomes
        // the name and there is no photo or location.
        val parts = raw.split("‖")
        val nombre = parts[0]
        // Fields after the name may come in any order, and when a prefix appears twice the first
        // match wins.
        val fotoRel = parts.firstOrNull { it.startsWith("foto=") }?.removePrefix("foto=")
        val locationStr = parts.firstOrNull { it.startsWith("loc=") }?.removePrefix("loc=")

        // The photo is decoded downsampled from the app's "intrusos" folder; failures yield no image.
        val imageBitmap =
            remember(fotoRel) {
                // remember is keyed on fotoRel, so the file is decoded again only when the photo
                // name changes, not on every recomposition.
                if (fotoRel != null) {
                    runCatching {
                        val path = File(File(context.filesDir, "intrusos"), fotoRel).absolutePath
                        // Subsampling asks the decoder for a smaller bitmap, about a third or less
                        // of each dimension, to limit memory for list thumbnails.
                        val opts = BitmapFactory.Options().apply { inSampleSize = 3 }
                        // decodeFile returns null for a missing or undecodable file, so the result
                        // stays null and the card shows no image.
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

/**
 * Inside an entry's card: its text, the selfie when there is one and the location, which opens a
 * map when tapped.
 */
@Composable
internal fun GuardHomeCardContent(imageBitmap: ImageBitmap?, locationStr: String?, context: Context, nombre: String) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(nombre, fontSize = 11.sp, color = Color.White)
        // Cropping fills the full width at a fixed 180dp height, so photos of any aspect ratio
        // give cards of the same size.
        if (imageBitmap != null) {
            Image(
                bitmap = imageBitmap,
                contentDescription = "Selfie del intruso",
                modifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
        }
        if (locationStr != null) {
            Text(
                "Ver ubicación: $locationStr",
                fontSize = 12.sp,
                color = Color(0xFF69F0AE),
                modifier = Modifier.clickable {
                    // The location goes into both the coordinates and the query. For example,
                    // "1.2,3.4" becomes "geo:1.2,3.4?q=1.2,3.4".
                    val map = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$locationStr?q=$locationStr"))
                    // NEW_TASK lets the map start from a non-Activity context. runCatching turns a
                    // failed start, such as having no map app, into a tap that does nothing.
                    runCatching { context.startActivity(map.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            )
        }
    }
}
