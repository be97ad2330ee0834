/*
 * Shows one repository image full-screen. loadImage gets the bytes through sync and decodes them,
 * which is the same loader the reader uses for inline images. The screen shows loading until the
 * attempt ends, then either the bitmap or an empty state.
 */
package com.lanvolin.feature.viewer

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.lanvolin.AppGraph
import com.lanvolin.R
import com.lanvolin.core.design.AppColors
import com.lanvolin.core.design.AppSpacing
import com.lanvolin.core.design.AppTypography
import com.lanvolin.core.ui.EmptyState
import com.lanvolin.core.ui.ScreenHeader

/** A repository image's bitmap: the kept copy, else fetched; null when unavailable or undecodable. */
internal suspend fun loadImage(path: String): ImageBitmap? =
    AppGraph.sync.file(path)?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.asImageBitmap()

@Composable
fun ImageViewerScreen(imagePath: String, onBack: () -> Unit) {
    // Keyed on the path, so another image starts again from loading.
    var loading by remember(imagePath) { mutableStateOf(true) }
    var image by remember(imagePath) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(imagePath) {
        // A missing file and undecodable bytes both give null, which is shown as the
        // cannot-display state.
        image = loadImage(imagePath)
        loading = false
    }
    // The file name without its folder serves as both the header and the image's content
    // description.
    val name = imagePath.substringAfterLast('/')
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(name, onBack)
        val bitmap = image
        when {
            loading -> Text("加载中…", Modifier.padding(AppSpacing.screenPaddingHorizontal), AppColors.textTertiary, style = AppTypography.bodySmall)
            bitmap == null -> EmptyState(R.drawable.spot_empty, "图片无法显示", "离线且尚未缓存这张图片")
            else -> Image(bitmap, name, Modifier.fillMaxSize().padding(bottom = 16.dp), contentScale = ContentScale.Fit)
        }
    }
}
