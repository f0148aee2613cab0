/*
 * Finds the four corners of a sheet of paper in a photo as fractions of width and height, and
 * warps a bitmap into a rectangle from such corners. detectDocumentCorners shrinks the image and
 * builds a luma array, a chroma-darkened gray array with its histogram, and a Sobel gradient
 * array. It then thresholds the gray array into a mask, closes the mask and keeps its main central
 * blob. Corners come first from the blob's outline refined by fitted side lines, then from row and
 * column gradient projections, and otherwise from the full frame. Every helper works on flat
 * arrays of size w*h indexed y*w+x, and the object keeps no state between calls.
 */
package com.example.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.Paint
import androidx.compose.ui.geometry.Offset
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object DocumentEdgeDetector {

    /**
     * Longest side of the analysis copy; for example a 4000x3000 photo gets scale 0.07 and is read
     * as 280x210, so the pixel counts and margins below refer to that copy.
     */
    private const val ANALYSIS_MAX_DIMENSION = 280

    /**
     * Returns corners as 0..1 fractions of each axis, so they apply unchanged to the full-size
     * bitmap; an image under 32 px on either side gets the full frame at once.
     */
    fun detectDocumentCorners(bitmap: Bitmap): DocumentQuadCorners {
        if (bitmap.width < 32 || bitmap.height < 32) return defaultFullCorners()
        var analysisBitmap = bitmap
        val maxDim = max(bitmap.width, bitmap.height)
        val scale = min(1f, ANALYSIS_MAX_DIMENSION.toFloat() / maxDim.toFloat())
        // Each side is raised to at least 48 px, so a 4000x100 strip becomes 280x48 rather than
        // 280x7; the aspect changes, but per-axis fractions stay valid.
        val targetW = (bitmap.width * scale).roundToInt().coerceAtLeast(48)
        val targetH = (bitmap.height * scale).roundToInt().coerceAtLeast(48)
        // When no resize is needed the caller's bitmap is read directly, which is why the identity
        // check below guards the recycle.
        if (targetW != bitmap.width || targetH != bitmap.height) {
            analysisBitmap = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
        }
        val w = analysisBitmap.width
        val h = analysisBitmap.height
        val totalPixels = w * h
        val pixels = IntArray(totalPixels)
        analysisBitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // Only the pixel array is used from here on, so the scaled copy is recycled at once and
        // the caller's bitmap is never touched.
        if (analysisBitmap !== bitmap) {
            analysisBitmap.recycle()
        }

        val gray = IntArray(totalPixels)
        val contrast = IntArray(totalPixels)
        val histogram = IntArray(256)
        for (i in pixels.indices) {
            val c = pixels[i]
            // Channels are taken from the packed ARGB int; alpha is ignored.
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            /**
             * Мягкий оттенок серого = взвешенная яркость − часть насыщенности:
             * насыщенные цвета становятся темнее.
             */
            val y = (r * 77 + g * 150 + b * 29) shr 8
            // Luma weights sum to 256, so shr 8 divides by 256; pure red gives y 76 and chroma
            // 255, so softGray is 76 − 89, clamped to 0, while a white pixel keeps 255.
            val chroma = (max(r, max(g, b)) - min(r, min(g, b)))
            val softGray = (y - (chroma * 35 / 100)).coerceIn(0, 255)
            // The plain luma feeds the Sobel step, while softGray feeds thresholding, the centre
            // and border samples and the histogram.
            gray[i] = y
            contrast[i] = softGray
            histogram[softGray]++
        }

        /**
         * Яркость листа: центр кадра (без краёв) — основной образец, «бумага» обычно светлее фона.
         */
        val centerXStart = (w * 0.28f).toInt()
        val centerXEnd = (w * 0.72f).toInt()
        val centerYStart = (h * 0.25f).toInt()
        val centerYEnd = (h * 0.75f).toInt()
        // On a 280x210 copy the centre window covers x 78..200 and y 52..156.
        var centerSum = 0L
        var centerCount = 0
        for (y in centerYStart until centerYEnd) {
            val row = y * w
            for (x in centerXStart until centerXEnd) {
                centerSum += contrast[row + x].toLong()
                centerCount++
            }
        }
        val centerMean = if (centerCount > 0) (centerSum / centerCount).toInt() else 180

        /**
         * Средняя яркость фона — по рамке шириной 4% у краёв кадра.
         */
        val borderMarginX = (w * 0.04f).toInt().coerceAtLeast(2)
        val borderMarginY = (h * 0.04f).toInt().coerceAtLeast(2)
        var borderSum = 0L
        var borderCount = 0
        // On a 280x210 copy the margins are 11 and 8 px, and a pixel counts once if it lies in
        // either a border row or a border column.
        for (y in 0 until h) {
            val row = y * w
            val isBorderRow = y < borderMarginY || y >= (h - borderMarginY)
            for (x in 0 until w) {
                val isBorderCol = x < borderMarginX || x >= (w - borderMarginX)
                if (isBorderRow || isBorderCol) {
                    borderSum += contrast[row + x].toLong()
                    borderCount++
                }
            }
        }
        val borderMeanBrightness = if (borderCount > 0) (borderSum / borderCount).toInt() else 90

        // The Otsu split is taken over the softGray histogram of the whole frame.
        val otsuThreshold = computeOtsuThreshold(histogram, totalPixels)
        // Positive when the centre is brighter than the frame border.
        val sampleDelta = centerMean - borderMeanBrightness
        /**
         * Приоритет — **Otsu по всему кадру** (целый лист в маске): медаль/графика не «продавливают» бинаризацию центром.
         * Центр только корректирует порог, если бумага заметно светлее рамки (защита от «бумага = фон»).
         */
        var brightPaperThreshold = otsuThreshold
            // Example: Otsu 120, centre 200, border 80 gives centerWeighted (11000 + 3600) / 100 =
            // 146 and a threshold of (120 + 146) / 2 = 133.
            if (sampleDelta >= 18) {
                val centerWeighted = (centerMean * 55 + borderMeanBrightness * 45) / 100
                brightPaperThreshold = ((otsuThreshold + centerWeighted) / 2).coerceIn(60, 235)
            } else {
                brightPaperThreshold = otsuThreshold.coerceIn(75, 230)
                }

        // Градиент Собеля по яркости; сумма модулей ограничена значением 1020.
        val gradients = IntArray(totalPixels)
        // The outermost rows and columns are skipped, so their gradient stays 0; later steps that
        // scan near the edges therefore see no edge there.
        for (y in 1 until h - 1) {
            val rowUp = (y - 1) * w
            val rowMid = y * w
            val rowDown = (y + 1) * w
            for (x in 1 until w - 1) {
                val gx = -gray[rowUp + x - 1] + gray[rowUp + x + 1] -
                    2 * gray[rowMid + x - 1] + 2 * gray[rowMid + x + 1] -
                    gray[rowDown + x - 1] + gray[rowDown + x + 1]
                val gy = -gray[rowUp + x - 1] - 2 * gray[rowUp + x] - gray[rowUp + x + 1] +
                    gray[rowDown + x - 1] + 2 * gray[rowDown + x] + gray[rowDown + x + 1]
                gradients[rowMid + x] = (abs(gx) + abs(gy)).coerceAtMost(1020)
            }
        }

        /** Светлая бумага на тёмном фоне: центр ярче рамки — в маске ищем «контраст» к центру. */
        val centerIsPaper = centerMean >= borderMeanBrightness - 5
        val strictPaperThreshold = brightPaperThreshold
        // Pixels equal to the threshold land in the mask in both branches; the mask is then closed
        // by a radius-2 dilate followed by a radius-2 erode, which bridges gaps of a few pixels
        // and keeps the outline, and only the central component is kept.
        val mainMask = BooleanArray(totalPixels) { i ->
            if (centerIsPaper) contrast[i] >= strictPaperThreshold else contrast[i] <= strictPaperThreshold
        }

        /** Геометрию углов считаем по **закрытой** маске (closing) и её главной центральной компоненте. */
        val geometryMask = extractMainCentralComponent(
            erodeMask(dilateMask(mainMask, w, h, 2), w, h, 2),
            w,
            h
        )

        /** Сначала поиск четырёхугольника бумаги по маске и границам. */
        val quad = findQuadFromMaskAndEdges(geometryMask, gradients, w, h)
        // Both accepted results get the same small inward trim; only the fallback full frame skips
        // it.
        if (quad != null) {
            return applySubtleInwardTrim(quad)
        }
        // Fallback: осевые границы по проекциям градиента.
        val axis = findQuadFromEdgeProjections(gradients, w, h)
        // The projection fallback can only yield an axis-aligned rectangle.
        if (axis != null) {
            return applySubtleInwardTrim(axis)
        }

        // Надёжный четырёхугольник не найден: возвращаем полный кадр.
        return defaultFullCorners()
    }

    /**
     * Поиск четырёхугольника бумаги по внешней границе маски: крайние точки по суммам/разностям координат
     * с небольшим бонусом за градиент, затем уточнение по линиям рёбер.
     */
    private fun findQuadFromMaskAndEdges(
        mask: BooleanArray,
        grad: IntArray,
        w: Int,
        h: Int
    ): DocumentQuadCorners? {
        // A mask covering under 12% or over 97.5% of the frame is rejected, because the blob is
        // then too small or nearly the whole image.
        val totalMask = mask.count { it }
        val maskRatio = totalMask.toFloat() / (w * h)
        if (maskRatio < 0.12f || maskRatio > 0.975f) return null

        // Boundary pixels are mask pixels with at least one 4-neighbour outside the mask; the
        // buffers hold at most half the pixel count, and further points are dropped.
        val boundaryX = IntArray(w * h / 2)
        val boundaryY = IntArray(w * h / 2)
        var bc = 0
        for (y in 1 until h - 1) {
            val r = y * w
            for (x in 1 until w - 1) {
                val idx = r + x
                if (mask[idx]) {
                    val onEdge =
                        !mask[idx - 1] || !mask[idx + 1] || !mask[idx - w] || !mask[idx + w]
                    if (onEdge && bc < boundaryX.size) {
                        boundaryX[bc] = x
                        boundaryY[bc] = y
                        bc++
                    }
                }
            }
        }
        // Fewer than 24 outline points are too few to place corners.
        if (bc < 24) return null

        val fw = w.toFloat()
        val fh = h.toFloat()
        // Each corner is the outline point that is extreme along a diagonal in normalized
        // coordinates, so the image aspect does not bias the choice. Index 0 is kept if nothing
        // beats the start score.
        var bestTlScore = Float.MAX_VALUE
        var bestTrScore = -Float.MAX_VALUE
        var bestBrScore = -Float.MAX_VALUE
        var bestBlScore = -Float.MAX_VALUE
        var bi = 0
        var bj = 0
        var bk = 0
        var bm = 0
        // Бонус за контраст на границе — из нормированного градиента (0..1), чем сильнее контраст, тем выше вес.
        for (k in 0 until bc) {
            val x = boundaryX[k]
            val normX = x / fw
            val yy = boundaryY[k]
            val normY = yy / fh
            // Gradient is capped at 400 and scaled to a bonus of at most 0.015; for example grad
            // 200 adds 0.0075, so among near-tied points the one on a stronger edge wins.
            val gNorm = (min(grad[yy * w + x], 400) / 400f) * 0.015f
            // top-left: min(x+y) - g
            val ts = (normX + normY) - gNorm
            if (ts < bestTlScore) { bestTlScore = ts; bi = k }
            // top-right: max(x-y) + g
            val tr = (normX - normY) + gNorm
            if (tr > bestTrScore) { bestTrScore = tr; bj = k }
            // bottom-right: max(x+y) + g
            val brV = (normX + normY) + gNorm
            if (brV > bestBrScore) { bestBrScore = brV; bk = k }
            // bottom-left: max(y-x) + g
            val blV = (normY - normX) + gNorm
            if (blV > bestBlScore) { bestBlScore = blV; bm = k }
        }

        val tlSeed = Offset(boundaryX[bi] / fw, boundaryY[bi] / fh)
        val trSeed = Offset(boundaryX[bj] / fw, boundaryY[bj] / fh)
        val brSeed = Offset(boundaryX[bk] / fw, boundaryY[bk] / fh)
        val blSeed = Offset(boundaryX[bm] / fw, boundaryY[bm] / fh)

        // The refined corners are used only if they also form a valid convex quad; otherwise the
        // diagonal seeds are kept.
        val refined = refineQuadCornersByEdgeLines(
            boundaryX, boundaryY, bc, fw, fh, tlSeed, trSeed, brSeed, blSeed
        )
        var tl = tlSeed
        var tr = trSeed
        var br = brSeed
        var bl = blSeed
        if (refined != null &&
            isValidConvexDocumentQuad(refined.first, refined.second, refined.third, refined.fourth)
        ) {
            tl = refined.first
            tr = refined.second
            br = refined.third
            bl = refined.fourth
        }

        // The chosen corners, seeds or refined, must pass the convexity and size check themselves.
        if (!isValidConvexDocumentQuad(tl, tr, br, bl)) return null
        val quadArea = computeQuadArea(tl, tr, br, bl)
        // In normalized units the area is the fraction of the frame covered, so the quad must
        // cover 12% to 98.5%.
        if (quadArea < 0.12f || quadArea > 0.985f) return null

        // Уверенность в пределах [0.65; 0.98].
        val quadality = 1f - abs(quadArea - 0.65f)
        // Quadality peaks at area 0.65: that area gives 0.7 + 0.28 = 0.98, and area 0.12 gives 1 −
        // 0.53 = 0.47, so 0.7 + 0.13 ≈ 0.83.
        val confidence = (0.7f + quadality.coerceIn(0f, 1f) * 0.28f).coerceIn(0.65f, 0.98f)
        // The positional order here is TL, TR, BL, BR, unlike the TL, TR, BR, BL order used by
        // QuadOffsets and the refinement.
        return DocumentQuadCorners(tl, tr, bl, br, isPaperDetected = true, confidence = confidence)
    }

    /**
     * Уточняет вершины пересечением прямых, подогнанных (TLS) к точкам границы вдоль каждой стороны.
     * Если точек мало или вершины сдвигаются слишком сильно — возвращает null.
     */
    private fun refineQuadCornersByEdgeLines(
        boundaryX: IntArray,
        boundaryY: IntArray,
        boundaryCount: Int,
        w: Float,
        h: Float,
        initialTl: Offset,
        initialTr: Offset,
        initialBr: Offset,
        initialBl: Offset
    ): QuadOffsets? {
        // Outline points within 0.04 of any seed corner are skipped because they could belong to
        // two sides, and points farther than 0.035 from every seed side are ignored.
        val capPx = 0.04f
        val band = 0.035f
        val topB = ArrayList<Offset>()
        val rightB = ArrayList<Offset>()
        val bottomB = ArrayList<Offset>()
        val leftB = ArrayList<Offset>()
        for (k in 0 until boundaryCount) {
            val p = Offset(boundaryX[k] / w, boundaryY[k] / h)
            if (distance(p, initialTl) < capPx || distance(p, initialTr) < capPx ||
                distance(p, initialBr) < capPx || distance(p, initialBl) < capPx
            ) continue
            val d0 = pointToSegmentDistance(p, initialTl, initialTr)
            val d1 = pointToSegmentDistance(p, initialTr, initialBr)
            val d2 = pointToSegmentDistance(p, initialBr, initialBl)
            val d3 = pointToSegmentDistance(p, initialBl, initialTl)
            val min = min(min(d0, d2), min(d3, d1))
            // Each kept point joins the side it is nearest to; on an exact tie the first match in
            // top, right, bottom, left order wins.
            if (min <= band) {
                when {
                    min == d0 -> topB.add(p)
                    min == d1 -> rightB.add(p)
                    min == d2 -> bottomB.add(p)
                    min == d3 -> leftB.add(p)
                }
            }
        }
        // Each side needs at least 6 points for a line fit.
        if (topB.size < 6 || rightB.size < 6 || bottomB.size < 6 || leftB.size < 6) return null

        val lT = fitLineGeneral(topB) ?: return null
        val lR = fitLineGeneral(rightB) ?: return null
        val lB = fitLineGeneral(bottomB) ?: return null
        val lL = fitLineGeneral(leftB) ?: return null

        // Each corner is the crossing of its two adjacent fitted sides; near-parallel sides abort
        // the refinement.
        val newTl = intersectLines(lT, lL) ?: return null
        val newTr = intersectLines(lT, lR) ?: return null
        val newBr = intersectLines(lB, lR) ?: return null
        val newBl = intersectLines(lB, lL) ?: return null

        // If any corner moves more than 0.14 of the frame from its seed, the whole refinement is
        // rejected and the seeds are used.
        val maxJitter = 0.14f
        if (distance(newTl, initialTl) > maxJitter || distance(newTr, initialTr) > maxJitter ||
            distance(newBr, initialBr) > maxJitter || distance(newBl, initialBl) > maxJitter
        ) return null

        // Corners are clamped to 0.005..0.995 so that they stay inside the image.
        fun clamp01(o: Offset) = Offset(
            o.x.coerceIn(0.005f, 0.995f),
            o.y.coerceIn(0.005f, 0.995f)
        )
        return QuadOffsets(clamp01(newTl), clamp01(newTr), clamp01(newBr), clamp01(newBl))
    }

    /**
     * Ищем лист бумаги по проекциям градиента на строки и столбцы.
     */
    private fun findQuadFromEdgeProjections(
        grad: IntArray,
        w: Int,
        h: Int
    ): DocumentQuadCorners? {
        // Each side is searched within a band from about 2.5% to 36% in from its edge, and it is
        // averaged only over the middle 70% of the other axis; on a 280x210 copy the left scan
        // covers x 7..99 and averages rows 31..177.
        val margin = (w * 0.025f).toInt().coerceAtLeast(2)
        val scanX0 = margin
        val scanX1 = (w * 0.36f).toInt()
        val scanY0 = (h * 0.025f).toInt().coerceAtLeast(2)
        val scanY1 = (h * 0.36f).toInt()

        val centerX0 = (w * 0.15f).toInt()
        val centerX1 = (w * 0.85f).toInt()
        val centerY0 = (h * 0.15f).toInt()
        val centerY1 = (h * 0.85f).toInt()

        // Threshold for average row/col gradient
        val threshold = 42

        // Ищем горизонтальную линию сверху с наибольшим средним градиентом
        var bestTGrad = 0
        var bestTy = -1
        // Averages use integer division; with a strict greater-than, the first row reaching the
        // peak is kept, which is the outermost row for the top and left scans.
        for (y in scanY0 until scanY1) {
            var sum = 0
            for (x in centerX0 until centerX1) {
                sum += grad[y * w + x]
            }
            val avgG = sum / (centerX1 - centerX0).coerceAtLeast(1)
            if (avgG > bestTGrad) {
                bestTGrad = avgG
                bestTy = y
            }
        }

        // Снизу
        var bestBGrad = 0
        var bestBy = -1
        // This scan runs from near the bottom edge upward, so among equal peaks the row closest to
        // the bottom wins; for h 210 it covers y 205 down to 135.
        for (y in (h - scanY0) downTo (h - scanY1)) {
            var sum = 0
            for (x in centerX0 until centerX1) {
                sum += grad[y * w + x]
            }
            val avgG = sum / (centerX1 - centerX0).coerceAtLeast(1)
            if (avgG > bestBGrad) {
                bestBGrad = avgG
                bestBy = y
            }
        }

        // Слева
        var bestLGrad = 0
        var bestLx = -1
        for (x in scanX0 until scanX1) {
            var sum = 0
            for (y in centerY0 until centerY1) {
                sum += grad[y * w + x]
            }
            val avgG = sum / (centerY1 - centerY0).coerceAtLeast(1)
            if (avgG > bestLGrad) {
                bestLGrad = avgG
                bestLx = x
            }
        }

        // Справа
        var bestRGrad = 0
        var bestRx = -1
        // This scans from the right edge inward, so among equal peaks the column nearest the right
        // edge is kept.
        for (x in (w - scanX0 - 1) downTo (w - scanX1)) {
            var sum = 0
            for (y in centerY0 until centerY1) {
                sum += grad[y * w + x]
            }
            val avgG = sum / (centerY1 - centerY0).coerceAtLeast(1)
            if (avgG > bestRGrad) {
                bestRGrad = avgG
                bestRx = x
            }
        }

        // If no side reaches an average gradient of 42, there is no usable edge anywhere.
        if (bestTGrad < threshold && bestBGrad < threshold && bestLGrad < threshold && bestRGrad < threshold) return null

        // A side without a strong edge falls back to 4% or 96% in from its border, so one good
        // edge still yields a box.
        val left = if (bestLGrad >= threshold && bestLx > 0) (bestLx / w.toFloat()) else 0.04f
        val right = if (bestRGrad >= threshold && bestRx > 0) (bestRx / w.toFloat()) else 0.96f
        val top = if (bestTGrad >= threshold && bestTy > 0) (bestTy / h.toFloat()) else 0.04f
        val bottom = if (bestBGrad >= threshold && bestBy > 0) (bestBy / h.toFloat()) else 0.96f

        // The box must span at least 35% of the frame on each axis.
        if (right - left < 0.35f || bottom - top < 0.35f) return null

        // This path always reports a fixed confidence of 0.72.
        return DocumentQuadCorners(
            topLeft = Offset(left, top),
            topRight = Offset(right, top),
            bottomLeft = Offset(left, bottom),
            bottomRight = Offset(right, bottom),
            isPaperDetected = true,
            confidence = 0.72f
        )
    }

    /**
     * Слегка сдвигает углы к центру четырёхугольника (на 0.6%), убирая однопиксельную бахрому маски.
     */
    private fun applySubtleInwardTrim(quad: DocumentQuadCorners): DocumentQuadCorners {
        // Undetected quads and quads for which isFullFrame is true come back unchanged. Each other
        // corner moves 0.6% of the way toward the centroid; for example (0.1, 0.1) with centroid
        // (0.5, 0.5) becomes (0.1024, 0.1024).
        if (!quad.isPaperDetected || quad.isFullFrame()) return quad
        val cx = (quad.topLeft.x + quad.topRight.x + quad.bottomLeft.x + quad.bottomRight.x) * 0.25f
        val cy = (quad.topLeft.y + quad.topRight.y + quad.bottomLeft.y + quad.bottomRight.y) * 0.25f
        val t = 0.006f
        fun trim(p: Offset) = Offset(
            (p.x + (cx - p.x) * t).coerceIn(0.004f, 0.996f),
            (p.y + (cy - p.y) * t).coerceIn(0.004f, 0.996f)
        )
        return quad.copy(
            topLeft = trim(quad.topLeft),
            topRight = trim(quad.topRight),
            bottomLeft = trim(quad.bottomLeft),
            bottomRight = trim(quad.bottomRight)
        )
    }

    /**
     * Maximizes the between-class variance wB·wF·(mB − mF)² over all splits, where the lower class
     * holds the values up to i; doubles keep the products from overflowing. If no split gives a
     * positive variance, as with a single-valued histogram where wF reaches 0 at once, the result
     * is 140.
     */
    private fun computeOtsuThreshold(histogram: IntArray, totalPixels: Int): Int {
        var sum = 0.0
        for (i in 0 until 256) sum += i * histogram[i]
        var sumB = 0.0
        var wB = 0
        var wF: Int
        var maxVariance = 0.0
        var threshold = 140
        for (i in 0 until 256) {
            wB += histogram[i]
            if (wB == 0) continue
            wF = totalPixels - wB
            if (wF == 0) break
            sumB += (i * histogram[i])
            val mB = sumB / wB
            val mF = (sum - sumB) / wF
            val variance = wB.toDouble() * wF.toDouble() * (mB - mF) * (mB - mF)
            if (variance > maxVariance) {
                maxVariance = variance
                threshold = i
            }
        }
        return threshold
    }

    /**
     * A pixel is set if any pixel in its (2·radius+1) square, clipped at the image edges, is set;
     * radius 2 means a 5x5 window, and the scan stops at the first hit.
     */
    private fun dilateMask(mask: BooleanArray, w: Int, h: Int, radius: Int): BooleanArray {
        val result = BooleanArray(w * h)
        for (y in 0 until h) {
            val y0 = max(0, y - radius)
            val y1 = min(h - 1, y + radius)
            for (x in 0 until w) {
                val x0 = max(0, x - radius)
                val x1 = min(w - 1, x + radius)
                var any = false
                for (yy in y0..y1) {
                    val r = yy * w
                    for (xx in x0..x1) {
                        if (mask[r + xx]) {
                            any = true
                            break
                        }
                    }
                    if (any) break
                }
                result[y * w + x] = any
            }
        }
        return result
    }

    /**
     * A pixel stays set only if every pixel in its clipped window is set. Clipping means the image
     * edge does not erode a blob that touches it.
     */
    private fun erodeMask(mask: BooleanArray, w: Int, h: Int, radius: Int): BooleanArray {
        val result = BooleanArray(w * h)
        for (y in 0 until h) {
            val y0 = max(0, y - radius)
            val y1 = min(h - 1, y + radius)
            for (x in 0 until w) {
                val x0 = max(0, x - radius)
                val x1 = min(w - 1, x + radius)
                var all = true
                for (yy in y0..y1) {
                    val r = yy * w
                    for (xx in x0..x1) {
                        if (!mask[r + xx]) {
                            all = false
                            break
                        }
                    }
                    if (!all) break
                }
                result[y * w + x] = all
            }
        }
        return result
    }

    /**
     * Seeds are sampled every 3 px inside the middle two-thirds of the frame, and each unvisited
     * seed is flood-filled with 4-connectivity. The shared visited array means each component is
     * walked once. A component needs more than w*h/12 pixels to count, and its score is area × (1
     * − 0.5·distance/maxDist). For example, on 280x210 maxDist is 175, so a 10000-px blob whose
     * centroid is 35 px off-centre scores 9000. If nothing qualifies, the input mask is returned.
     */
    private fun extractMainCentralComponent(mask: BooleanArray, w: Int, h: Int): BooleanArray {
        val visited = BooleanArray(w * h)
        val queue = IntArray(w * h)
        var bestComponent = IntArray(0)
        var bestScore = -1f

        val centerX = w / 2f
        val centerY = h / 2f
        val maxDist = hypot(centerX, centerY).coerceAtLeast(1f)

        for (y in (h / 6) until (h * 5 / 6) step 3) {
            for (x in (w / 6) until (w * 5 / 6) step 3) {
                val seed = y * w + x
                if (!mask[seed] || visited[seed]) continue
                // Обход в ширину: queue[0 until tail] хранит все пиксели компоненты.
                var head = 0
                var tail = 0
                var areaCount = 0
                var sumX = 0L
                var sumY = 0L
                queue[tail++] = seed
                visited[seed] = true
                while (head < tail) {
                    val idx = queue[head++]
                    val yy = idx / w
                    val xx = idx % w
                    areaCount++
                    sumX += xx
                    sumY += yy
                    if (xx > 0 && mask[idx - 1] && !visited[idx - 1]) {
                        visited[idx - 1] = true
                        queue[tail++] = idx - 1
                    }
                    if (xx < w - 1 && mask[idx + 1] && !visited[idx + 1]) {
                        visited[idx + 1] = true
                        queue[tail++] = idx + 1
                    }
                    if (yy > 0 && mask[idx - w] && !visited[idx - w]) {
                        visited[idx - w] = true
                        queue[tail++] = idx - w
                    }
                    if (yy < h - 1 && mask[idx + w] && !visited[idx + w]) {
                        visited[idx + w] = true
                        queue[tail++] = idx + w
                    }
                }
                if (areaCount <= w * h / 12) continue
                val cx = sumX.toFloat() / areaCount
                val cy = sumY.toFloat() / areaCount
                val d = hypot((cx - centerX).toDouble(), (cy - centerY).toDouble()).toFloat()
                val ratio = 1f - (d / maxDist) * 0.5f
                val score = areaCount * ratio
                if (score > bestScore) {
                    bestScore = score
                    // Every fill starts writing the queue at 0, so queue[0 until areaCount] is
                    // exactly this component.
                    bestComponent = queue.copyOfRange(0, areaCount)
                }
            }
        }
        if (bestComponent.isEmpty()) return mask
        val result = BooleanArray(w * h)
        bestComponent.forEach { result[it] = true }
        return result
    }

    /**
     * The corners must lie within −0.05..1.05, each side must be at least 0.22 long, and every
     * turn in TL, TR, BR, BL order must have a cross product above 0.01. With y pointing down, a
     * proper quad gives positive values, for example TL (0,0), TR (1,0), BR (1,1) gives 1, while a
     * reversed or self-crossing order fails.
     */
    private fun isValidConvexDocumentQuad(tl: Offset, tr: Offset, br: Offset, bl: Offset): Boolean {
        val allInBounds = listOf(tl, tr, br, bl).all { it.x in -0.05f..1.05f && it.y in -0.05f..1.05f }
        val minEdge = 0.22f
        val edgesOk = distance(tl, tr) >= minEdge &&
            distance(tr, br) >= minEdge &&
            distance(br, bl) >= minEdge &&
            distance(bl, tl) >= minEdge
        if (!allInBounds || !edgesOk) return false
        val c1 = cross(tl, tr, br)
        val c2 = cross(tr, br, bl)
        val c3 = cross(br, bl, tl)
        val c4 = cross(bl, tl, tr)
        val epsilon = 0.01f
        return c1 > epsilon && c2 > epsilon && c3 > epsilon && c4 > epsilon
    }

    /**
     * The z component of (b − a) × (c − b); its sign gives the turn direction at b.
     */
    private fun cross(a: Offset, b: Offset, c: Offset): Float =
        (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x)

    /**
     * Shoelace formula with abs, so corner orientation does not matter; the unit square gives 1.
     */
    private fun computeQuadArea(tl: Offset, tr: Offset, br: Offset, bl: Offset): Float {
        return abs(
            tl.x * tr.y + tr.x * br.y + br.x * bl.y + bl.x * tl.y -
                (tl.y * tr.x + tr.y * br.x + br.y * bl.x + bl.y * tl.x)
        ) * 0.5f
    }

    private fun distance(a: Offset, b: Offset): Float =
        hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble()).toFloat()

    /**
     * The projection of p onto ab is clamped to the segment; a segment shorter than 1e-3 is
     * treated as the point a.
     */
    private fun pointToSegmentDistance(p: Offset, a: Offset, b: Offset): Float {
        val abx = b.x - a.x
        val aby = b.y - a.y
        val apx = p.x - a.x
        val apy = p.y - a.y
        val d2 = abx * abx + aby * aby
        if (d2 < 1e-6f) return distance(p, a)
        val t = ((apx * abx + apy * aby) / d2).coerceIn(0f, 1f)
        val nx = a.x + t * abx
        val ny = a.y + t * aby
        return hypot((p.x - nx).toDouble(), (p.y - ny).toDouble()).toFloat()
    }

    /** a·x + b·y + c = 0 */
    private data class LineEq(val a: Float, val b: Float, val c: Float)

    /** Упорядоченный результат: TL, TR, BR, BL (как у поиска четырёхугольника). */
    private data class QuadOffsets(
        val first: Offset,
        val second: Offset,
        val third: Offset,
        val fourth: Offset
    )

    /**
     * Regresses along the axis with the larger spread so that near-vertical sides don't need an
     * infinite slope. If sxx ≥ syy it gives y = k·x + (my − k·mx), stored as k·x − y + c = 0;
     * otherwise it gives x = k·y + (mx − k·my), stored as x − k·y + (k·my − mx) = 0. Points with
     * almost no spread return null.
     */
    private fun fitLineGeneral(pts: List<Offset>): LineEq? {
        if (pts.size < 2) return null
        var sumX = 0f
        var sumY = 0f
        for (p in pts) {
            sumX += p.x
            sumY += p.y
        }
        val mx = sumX / pts.size
        val my = sumY / pts.size
        var sxx = 0f
        var syy = 0f
        var sxy = 0f
        for (p in pts) {
            val dx = p.x - mx
            val dy = p.y - my
            sxx += dx * dx
            syy += dy * dy
            sxy += dx * dy
        }
        return if (sxx >= syy) {
            if (sxx < 1e-6f) return null
            val k = sxy / sxx
            LineEq(k, -1f, my - k * mx)
        } else {
            if (syy < 1e-6f) return null
            val k = sxy / syy
            LineEq(1f, -k, k * my - mx)
        }
    }

    /**
     * Solves the two line equations by Cramer's rule; a determinant under 1e-5 means near-parallel
     * lines and yields null.
     */
    private fun intersectLines(l1: LineEq, l2: LineEq): Offset? {
        val d = l1.a * l2.b - l2.a * l1.b
        if (abs(d) < 1e-5f) return null
        val x = (l1.b * l2.c - l2.b * l1.c) / d
        val y = (l2.a * l1.c - l1.a * l2.c) / d
        return Offset(x, y)
    }

    /**
     * Fallback: full frame, no paper detected, zero confidence.
     */
    fun defaultFullCorners(): DocumentQuadCorners {
        // The full normalized frame with no paper and zero confidence, returned whenever detection
        // finds nothing.
        return DocumentQuadCorners(
            topLeft = Offset(0f, 0f),
            topRight = Offset(1f, 0f),
            bottomLeft = Offset(0f, 1f),
            bottomRight = Offset(1f, 1f),
            isPaperDetected = false,
            confidence = 0f
        )
    }

    /**
     * Perspective warping to crop the document bounds and rectify the perspective.
     */
    fun cropAndPerspectiveTransform(
        source: Bitmap,
        topLeft: Offset,
        topRight: Offset,
        bottomLeft: Offset,
        bottomRight: Offset
    ): Bitmap {
        // Corners are 0..1 fractions and are clamped before scaling to pixels. If the image is 8
        // px or less, or if the matrix cannot be built, the same source instance is returned.
        val w = source.width.toFloat()
        val h = source.height.toFloat()
        if (w <= 8f || h <= 8f) return source

        // Map normalized coordinates to absolute pixels
        val p1x = topLeft.x.coerceIn(0f, 1f) * w
        val p1y = topLeft.y.coerceIn(0f, 1f) * h
        val p2x = topRight.x.coerceIn(0f, 1f) * w
        val p2y = topRight.y.coerceIn(0f, 1f) * h
        val p3x = bottomRight.x.coerceIn(0f, 1f) * w
        val p3y = bottomRight.y.coerceIn(0f, 1f) * h
        val p4x = bottomLeft.x.coerceIn(0f, 1f) * w
        val p4y = bottomLeft.y.coerceIn(0f, 1f) * h

        // Compute target rectangular shape based on estimated edges
        val widthTop = hypot((p2x - p1x).toDouble(), (p2y - p1y).toDouble()).toFloat()
        val widthBottom = hypot((p3x - p4x).toDouble(), (p3y - p4y).toDouble()).toFloat()
        val heightLeft = hypot((p4x - p1x).toDouble(), (p4y - p1y).toDouble()).toFloat()
        val heightRight = hypot((p3x - p2x).toDouble(), (p3y - p2y).toDouble()).toFloat()

        // Output size is the longer of each pair of opposite sides, for example top 900 px and
        // bottom 860 px give width 900, clamped to 64 up to twice the source size.
        val finalWidth = max(widthTop, widthBottom).roundToInt().coerceIn(64, source.width * 2)
        val finalHeight = max(heightLeft, heightRight).roundToInt().coerceIn(64, source.height * 2)

        // Construct transformation matrix using polygon-to-polygon mapping
        val src = floatArrayOf(
            p1x, p1y,
            p2x, p2y,
            p3x, p3y,
            p4x, p4y
        )
        val dst = floatArrayOf(
            0f, 0f,
            finalWidth.toFloat(), 0f,
            finalWidth.toFloat(), finalHeight.toFloat(),
            0f, finalHeight.toFloat()
        )

        val matrix = Matrix()
        // setPolyToPoly with four point pairs builds the perspective transform that maps each
        // clamped corner onto the matching output corner.
        val success = matrix.setPolyToPoly(src, 0, dst, 0, 4)
        if (!success) return source

        val output = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // Output pixels that no source pixel maps onto stay white.
        canvas.drawColor(AndroidColor.WHITE)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
        canvas.drawBitmap(source, matrix, paint)

        return output
    }
}
