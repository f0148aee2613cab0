/*
 * Decodes a picked image, lets the user frame it inside a fixed square box, and cuts the framed
 * part into a bitmap for the caller. Scale, pan and rotation are remembered state keyed on the
 * source URI. The gesture handler and the buttons write this state, the Image reads it in a
 * graphics layer, and on confirm cropToBox maps the same values back to bitmap pixels. Rotation is
 * applied to the bitmap itself by rotateBitmap, so cropToBox works on the turned copy.
 */
package com.example.ui.components

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.SlateMedium
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The side is in dp here. It is converted once to pixels, so that the gesture handler, the
 * graphics-layer translation and cropToBox all share one pixel unit.
 */
private val CROP_BOX_SIZE = 260.dp
/**
 * Upper bound on the output side. Larger crops are scaled down to this size, and smaller ones are
 * returned at their own size.
 */
private const val CROP_OUTPUT_PX = 512

/**
 * Square crop of a picked photo for the profile avatar: pinch or the buttons zoom (1x to 5x),
 * drag pans, the rotate button turns by 90 degrees and reset undoes all three. Confirm hands the
 * part inside the box, at most 512 px square, to [onConfirm].
 */
@Composable
fun ProfilePhotoCropDialog(sourceUri: Uri, onDismiss: () -> Unit, onConfirm: (Bitmap) -> Unit) {
    val context = LocalContext.current
    // Every piece of state is keyed on sourceUri. A new URI starts with no bitmap, no rotation,
    // scale 1 and no pan.
    var source by remember(sourceUri) { mutableStateOf<Bitmap?>(null) }
    var rotation by remember(sourceUri) { mutableIntStateOf(0) }
    // Scale and pan are kept as State objects rather than delegated properties, because
    // detectCropGestures receives and writes them directly.
    val scale = remember(sourceUri) { mutableStateOf(1f) }
    val panOffset = remember(sourceUri) { mutableStateOf(Offset.Zero) }
    // Box side in pixels for the current density. For example, 260dp at density 3 is 780px.
    val cropBoxPx = with(LocalDensity.current) { CROP_BOX_SIZE.toPx() }

    // Decoding runs in the effect's coroutine and restarts when sourceUri changes.
    LaunchedEffect(sourceUri) {
        source = try {
            decodeBitmapFromUri(context, sourceUri)
        } catch (e: Exception) {
            // On any decode exception the user sees a short toast, the dialog asks to close, and
            // source stays null.
            Toast.makeText(context, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show()
            onDismiss()
            null
        }
    }
    // Recomputed only when the bitmap or the rotation changes. At 0 degrees the source bitmap
    // itself is reused; otherwise a new rotated bitmap is built during composition.
    val shown = remember(source, rotation) { source?.let { rotateBitmap(it, rotation) } }

    // usePlatformDefaultWidth = false lets the Surface take the full width less its 16dp padding,
    // instead of the platform dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(16.dp).fillMaxWidth().testTag("profile_photo_crop_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = SlateMedium
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "برش تصویر پروفایل",
                        color = GoldAccent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    IconButton(onClick = onDismiss, content = ComposableSingletonsProfilePhotoCropDialog.closeIcon)
                }
                // The gesture loop is keyed on sourceUri and restarts for a new image. It writes
                // the same scale and pan state that the zoom and reset buttons change.
                Box(
                    modifier = Modifier
                        .size(CROP_BOX_SIZE)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .pointerInput(sourceUri) { detectCropGestures(cropBoxPx, scale, panOffset) },
                    contentAlignment = Alignment.Center
                ) {
                    // The spinner shows while decoding is under way.
                    if (shown == null) {
                        CircularProgressIndicator(color = GoldAccent)
                    } else {
                        // ContentScale.Crop fills the box on the bitmap's shorter side. That fill
                        // is the base factor cropToBox assumes before applying zoom and pan.
                        Image(
                            bitmap = shown.asImageBitmap(),
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize().graphicsLayer {
                                // These values are read inside the graphicsLayer block, so a
                                // change of scale or pan only redraws the layer. The default
                                // transform origin is the centre, which matches cropToBox's
                                // centre-based mapping.
                                scaleX = scale.value
                                scaleY = scale.value
                                translationX = panOffset.value.x
                                translationY = panOffset.value.y
                            }
                        )
                    }
                    // The circle is only a guide drawn over the image; the output is the whole
                    // square the box shows.
                    Box(Modifier.fillMaxSize().border(2.dp, GoldAccent.copy(alpha = 0.8f), CircleShape))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Each tap divides or multiplies by 1.25 and clamps to 1..5. From 1, seven
                    // zoom-in taps give about 4.77, and the eighth would give 5.96, which is
                    // clamped to 5.
                    IconButton(
                        onClick = { scale.value = (scale.value / 1.25f).coerceIn(1f, 5f) },
                        content = ComposableSingletonsProfilePhotoCropDialog.removeIcon
                    )
                    IconButton(
                        onClick = { scale.value = (scale.value * 1.25f).coerceIn(1f, 5f) },
                        content = ComposableSingletonsProfilePhotoCropDialog.addIcon
                    )
                    // Pan is cleared because the same offset frames a different part once the
                    // bitmap turns. Scale is kept. A value of 270 plus 90 wraps to 0.
                    IconButton(
                        onClick = {
                            rotation = (rotation + 90) % 360
                            panOffset.value = Offset.Zero
                        },
                        content = ComposableSingletonsProfilePhotoCropDialog.rotateIcon
                    )
                    // Reset returns all three values to the state a fresh URI starts with.
                    IconButton(
                        onClick = {
                            scale.value = 1f
                            panOffset.value = Offset.Zero
                            rotation = 0
                        },
                        content = ComposableSingletonsProfilePhotoCropDialog.restartIcon
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        content = ComposableSingletonsProfilePhotoCropDialog.cancelButtonLabel
                    )
                    // Disabled until a bitmap is shown. The crop uses the rotated bitmap with the
                    // scale and pan current at tap time.
                    Button(
                        onClick = { shown?.let { onConfirm(cropToBox(it, cropBoxPx, scale.value, panOffset.value)) } },
                        enabled = shown != null,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = GoldAccent, contentColor = Color.Black),
                        content = ComposableSingletonsProfilePhotoCropDialog.confirmButtonContent
                    )
                }
            }
        }
    }
}

/**
 * Zero degrees returns the same instance. Otherwise createBitmap fits the rotated result into new
 * bounds with filtering, so width and height swap places at 90 and 270 degrees.
 */
private fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap =
    if (degrees == 0) bitmap
    else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)

/**
 * The part of [bitmap] that the box shows: the image fills the box as ContentScale.Crop does,
 * then is scaled by [scale] around the box centre and moved by [pan] (both in box pixels).
 */
internal fun cropToBox(bitmap: Bitmap, boxPx: Float, scale: Float, pan: Offset): Bitmap {
    // fit is the number of box pixels per bitmap pixel: the Crop fill factor times the zoom.
    // Example: a 780px box, a 1000x2000 bitmap and scale 2 give max(0.78, 0.39) × 2 = 1.56.
    val fit = max(boxPx / bitmap.width, boxPx / bitmap.height) * scale
    // The bitmap pixels the box spans: 780 / 1.56 = 500, capped at the shorter bitmap side of
    // 1000.
    val side = min(boxPx / fit, min(bitmap.width, bitmap.height).toFloat())
    // Panning the image right by p box pixels shifts the visible centre left by p / fit bitmap
    // pixels. A pan of 156 gives 500 − 100 = 400.
    val centerX = bitmap.width / 2f - pan.x / fit
    val centerY = bitmap.height / 2f - pan.y / fit
    // The clamp keeps the square inside the bitmap. In the example, left is 400 − 250 = 150, and
    // with no vertical pan, top is 1000 − 250 = 750.
    val left = (centerX - side / 2f).coerceIn(0f, bitmap.width - side).roundToInt()
    val top = (centerY - side / 2f).coerceIn(0f, bitmap.height - side).roundToInt()
    // Rounding can push the side one pixel past an edge, so it is capped at the room left from
    // left and top, and it is never below 1.
    val sidePx = side.roundToInt().coerceAtLeast(1).coerceAtMost(min(bitmap.width - left, bitmap.height - top))
    val cropped = Bitmap.createBitmap(bitmap, left, top, sidePx, sidePx)
    // In the example, 500 is at most 512, so the crop is returned as is. A 780px crop would be
    // scaled to 512x512.
    return if (sidePx > CROP_OUTPUT_PX) Bitmap.createScaledBitmap(cropped, CROP_OUTPUT_PX, CROP_OUTPUT_PX, true) else cropped
}
