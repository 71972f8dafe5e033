/*
 * Sharpens a photo of a display, taking a JPEG in and returning a JPEG. A small subsampled probe
 * decode is analyzed first to decide whether the image looks like a panel, to find its bright
 * bounding rectangle and to pick one dominant row or column stripe frequency. A larger mutable
 * decode is then corrected in place by enhanceInPlace, and the result is re-encoded. The Probe
 * carries the rectangle as 0..1 fractions and the stripe frequency as a cycle count over the whole
 * profile, so both stay valid at the larger resolution. Any Throwable along the way turns into
 * Result.Untouched.
 */
package jp.dorlemex.silentcam

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * スクリーン（PC・ゲームモニター・スマホなど）を写した画像をくっきりさせるポストプロセス。
 * 入力はJPEGのバイト列、出力もJPEGのバイト列。
 *
 * 適用する処理:
 *
 * - 行/列単位の周期的な縞(モアレ)の除去、パネル内のヒストグラムによる自動レベルとガンマ補正、
 *   パネル内の gray-world ホワイトバランス、行単位リングバッファを使った3×3アンシャープ。
 *
 * すべて端末内で処理する。
 */
object ScreenEnhancer {

    private const val TAG = "ScreenEnhancer"
    private const val JPEG_QUALITY = 97
    /**
     * The probe subsample doubles while halving again still leaves the long side at 640 or more,
     * so larger inputs give a probe long side between 640 and 1279.
     */
    private const val PROBE_LONG_SIDE = 640   // パネル判定→モアレ帯域推定に使う縮小画像の長辺
    /**
     * The full decode subsample doubles until the pixel count is at most this value.
     */
    private const val MAX_PIXELS = 32_000_000L // フル解像度作業は3200万画素まで
    /**
     * Amplitude-to-mean ratio, checked in analyze when choosing rowK/colK and again in bandGain at
     * full resolution.
     */
    private const val BAND_MIN = 0.012        // モアレ帯の振幅比しきい値 (これ未満は何もしない)
    private const val SHARPEN = 0.45f         // アンシャープ強度 (大きすぎるとハロが出る)

    sealed interface Result {
        /** 補正しなかった(失敗した・画面らしくない)ので元のJPEGをそのまま使う。 */
        object Untouched : Result
        /**
         * debanded is true when at least one of the row or column gains was non-null and applied.
         */
        class Enhanced(val jpeg: ByteArray, val debanded: Boolean) : Result
    }

    /** モアレ帯域の推定結果 (k = 推定バンド番号、ratio = 交流振幅/平均)。 */
    private class BandFit(val k: Int, val ratio: Double)

    /**
     * 画像を自動で補正する。失敗しても安全側に倒し、Untouchedを返して元画像をそのまま使う。
     * @param force true なら“画面らしさ”判定を飛ばして必ず処理する。
     */
    fun process(jpeg: ByteArray, force: Boolean): Result {
        /**
         * Catching Throwable also covers OutOfMemoryError from large bitmap allocations, so
         * callers always get a Result.
         */
        return try {
            run(jpeg, force)
        } catch (t: Throwable) {
            Log.w(TAG, "補正に失敗したので元画像を使う", t)
            Result.Untouched
        }
    }

    private fun run(jpeg: ByteArray, force: Boolean): Result {
        // With inJustDecodeBounds only the header is read, and no pixels are allocated.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        val srcW = bounds.outWidth
        val srcH = bounds.outHeight
        // A failed bounds decode leaves negative dimensions, which this check also rejects.
        if (srcW < 64 || srcH < 64) return Result.Untouched

        // 1) 縮小プローブでパネル判定 + モアレ方向/帯域 + パネル矩形を求める。
        var sample = 1
        // Example: 4000×3000 gives sample 2 (2000 ≥ 640), then 4 (1000 ≥ 640), then stops because
        // 500 < 640, so the probe is about 1000×750.
        while (max(srcW, srcH) / (sample * 2) >= PROBE_LONG_SIDE) sample *= 2
        val probeBmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return Result.Untouched
        val probe = analyze(probeBmp)
        // Only the small Probe object is kept, so the probe bitmap is freed before the large
        // decode.
        probeBmp.recycle()
        // force skips only the screen test; the decodes must still succeed.
        if (!probe.isScreen && !force) return Result.Untouched

        // 2) フル解像度(MAX_PIXELS内)をミュータブルでデコードして in-place で補正する。
        var fullSample = 1
        // Example: 8000×6000 is 48M pixels, above the limit, so fullSample becomes 2 and gives
        // about 12M pixels.
        while (srcW.toLong() * srcH / (fullSample.toLong() * fullSample) > MAX_PIXELS) fullSample *= 2
        // inMutable is required because enhanceInPlace writes back with setPixels, and ARGB_8888
        // matches the packed-int channel shifts used there.
        val full = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size,
            BitmapFactory.Options().apply { inSampleSize = fullSample; inPreferredConfig = Bitmap.Config.ARGB_8888; inMutable = true })
            ?: return Result.Untouched

        val debanded = enhanceInPlace(full, probe)

        val out = ByteArrayOutputStream(jpeg.size)
        full.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        full.recycle()
        return Result.Enhanced(out.toByteArray(), debanded)
    }

    // ---- プローブ解析: パネル矩形 と モアレ帯域 ----

    private class Probe(
        val isScreen: Boolean,
        val rowK: Int, val colK: Int,           // 歪み(モアレ)方向のバンド番号。0=なし
        val l: Float, val t: Float, val r: Float, val b: Float, // パネル矩形(0..1)
    )

    /**
     * Computes integer luma, splits bright from dark with an Otsu threshold, takes a bounding
     * rectangle from bright-pixel row and column counts, scores it, and estimates stripe bands
     * from whole-image mean profiles.
     */
    private fun analyze(bmp: Bitmap): Probe {
        val w = bmp.width
        val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val luma = IntArray(w * h)
        val hist = IntArray(256)
        for (i in px.indices) {
            val p = px[i]
            // The weights 77+150+29 sum to 256, so shr 8 yields a weighted mean in 0..255, and
            // white stays 255.
            val y = (((p ushr 16) and 0xFF) * 77 + ((p ushr 8) and 0xFF) * 150 + (p and 0xFF) * 29) shr 8
            luma[i] = y; hist[y]++
        }
        val thr = otsu(hist, w * h)

        val rowCnt = IntArray(h); val colCnt = IntArray(w)
        var bright = 0; var sumBright = 0L; var sumDark = 0L; var darkN = 0
        for (y in 0 until h) {
            val off = y * w
            for (x in 0 until w) {
                val v = luma[off + x]
                if (v >= thr) { rowCnt[y]++; colCnt[x]++; bright++; sumBright += v }
                else { sumDark += v; darkN++ }
            }
        }
        /**
         * Fewer than 64 bright pixels give a non-screen result with the full-frame rectangle and
         * no band.
         */
        if (bright < 64) return Probe(false, 0, 0, 0f, 0f, 1f, 1f)

        // 行/列の“明らかにパネルらしい”投影から矩形を求める。
        val rowThr = rowCnt.max() * 0.2f
        val colThr = colCnt.max() * 0.2f
        val first = { a: IntArray, t: Float -> a.indexOfFirst { it > t } }
        val last = { a: IntArray, t: Float -> a.indexOfLast { it > t } }
        val top = first(rowCnt, rowThr).coerceAtLeast(0)
        val bottom = last(rowCnt, rowThr).let { if (it < 0) h - 1 else it }
        val left = first(colCnt, colThr).coerceAtLeast(0)
        val right = last(colCnt, colThr).let { if (it < 0) w - 1 else it }
        val pw = (right - left + 1).coerceAtLeast(1)
        val ph = (bottom - top + 1).coerceAtLeast(1)

        // パネルらしさ: 矩形の面積比 + 矩形内の明るい割合 + 矩形内のエッジ強度 + コントラスト。
        var insideBright = 0; var edgeSum = 0L; var edgeN = 0
        for (y in top..bottom) {
            val off = y * w
            for (x in left..right) {
                if (luma[off + x] >= thr) insideBright++
                if (x < right && y < bottom) {
                    edgeSum += abs(luma[off + x] - luma[off + x + 1]) + abs(luma[off + x] - luma[off + w + x])
                    edgeN += 2
                }
            }
        }
        val fill = insideBright.toFloat() / (pw * ph)
        val areaFrac = (ph.toFloat() * pw) / (w.toFloat() * h)
        val edgeMean = if (edgeN > 0) edgeSum.toFloat() / edgeN else 0f
        val meanBright = sumBright.toFloat() / bright
        /**
         * With no dark pixels the dark mean is 1, so contrast becomes the bright mean itself.
         */
        val meanDark = if (darkN > 0) sumDark.toFloat() / darkN else 1f
        val contrast = meanBright / max(1f, meanDark)
        /**
         * Example: areaFrac 0.5, fill 0.8, edgeMean 3 and contrast 2 pass; a rectangle covering at
         * least 85% of the frame skips the contrast test.
         */
        val looksLikePanel = areaFrac >= 0.15f && fill >= 0.68f && edgeMean >= 2.5f &&
            (areaFrac >= 0.85f || contrast >= 1.5f)

        // モアレ帯域推定は端まで含めた全体の投影から行う。
        val rowProf = DoubleArray(h) { y -> var s = 0L; val off = y * w; for (x in 0 until w) s += luma[off + x]; s.toDouble() / w }
        val colProf = DoubleArray(w) { x -> var s = 0L; for (y in 0 until h) s += luma[y * w + x]; s.toDouble() / h }
        val rowBand = findBand(rowProf)
        val colBand = findBand(colProf)
        val rr = rowBand?.ratio ?: 0.0
        val cr = colBand?.ratio ?: 0.0
        /**
         * Only the stronger direction is kept, and ties go to rows. Example: rr 0.02 and cr 0.015
         * give rowK = rowBand.k and colK = 0.
         */
        val rowK = if (rr >= cr) (rowBand?.k?.takeIf { rr >= BAND_MIN } ?: 0) else 0
        val colK = if (cr > rr) (colBand?.k?.takeIf { cr >= BAND_MIN } ?: 0) else 0

        // パネルらしくなくても、モアレが強くエッジもある画像は処理対象にする。
        val strongMoire = max(rr, cr) >= 0.025 && edgeMean >= 1.5f
        val isScreen = looksLikePanel || strongMoire

        /**
         * right and bottom are inclusive indices, so +1 turns them into exclusive fractional
         * edges.
         */
        return Probe(isScreen, rowK, colK,
            left.toFloat() / w, top.toFloat() / h, (right + 1).toFloat() / w, (bottom + 1).toFloat() / h)
    }

    /**
     * Picks the t that maximizes the between-class variance wB·wF·(mB−mF)², with the lower class
     * holding values ≤ t; if no split gives a positive variance, 128 is returned.
     */
    private fun otsu(hist: IntArray, total: Int): Int {
        var sum = 0.0; for (i in 0..255) sum += i.toDouble() * hist[i]
        var sumB = 0.0; var wB = 0; var best = 0.0; var thr = 128
        for (t in 0..255) {
            wB += hist[t]; if (wB == 0) continue
            // Stops once every pixel is in the lower class, since no upper class remains.
            val wF = total - wB; if (wF == 0) break
            sumB += t.toDouble() * hist[t]
            val mB = sumB / wB; val mF = (sum - sumB) / wF
            val v = wB.toDouble() * wF * (mB - mF) * (mB - mF)
            if (v > best) { best = v; thr = t }
        }
        return thr
    }

    // ---- モアレ帯域推定: 1Dプロファイルを“傾き除去”してから周期を探す。
    //      (明るさの直線的な傾きが低い周波数の候補として拾われないようにする) ----

    private fun findBand(profile: DoubleArray): BandFit? {
        val n = profile.size
        if (n < 48) return null
        val mean = profile.average()
        if (mean < 4.0) return null
        val d = detrend(profile, mean)
        var bestK = 0; var bestA = 0.0
        val kMax = max(4, n / 6) // 周期が6サンプル未満の帯は探さない
        for (k in 3..kMax) {
            val a = binAmplitude(d, k)
            if (a > bestA) { bestA = a; bestK = k }
        }
        if (bestK == 0) return null
        return BandFit(bestK, bestA / mean)
    }

    /**
     * Least-squares line fit about the centre index. Example: [0,1,2] gives mean 1, xm 1, sxy 2,
     * sxx 2 and slope 1, so the residual is all zeros.
     */
    private fun detrend(profile: DoubleArray, mean: Double): DoubleArray {
        val n = profile.size
        val xm = (n - 1) / 2.0
        var sxy = 0.0; var sxx = 0.0
        for (i in 0 until n) {
            val dx = i - xm
            sxy += (profile[i] - mean) * dx
            sxx += dx * dx
        }
        val slope = if (sxx > 0) sxy / sxx else 0.0
        return DoubleArray(n) { i -> profile[i] - (mean + slope * (i - xm)) }
    }

    /** k番目のDFT係数から求めた振幅 (2|X_k|/n)。 */
    private fun binAmplitude(d: DoubleArray, k: Int): Double {
        val n = d.size
        val w = 2.0 * PI * k / n
        var re = 0.0; var im = 0.0
        for (x in 0 until n) { re += d[x] * cos(w * x); im -= d[x] * sin(w * x) }
        re = 2.0 * re / n; im = 2.0 * im / n
        return sqrt(re * re + im * im)
    }

    /** 1Dプロファイルから指定k(基本波とその2倍高調波)だけを抜き出して中立化ゲインを作る。ゲインは隣の値と平滑化する。 */
    private fun bandGain(profile: DoubleArray, k: Int): FloatArray? {
        // k is a cycle count over the whole profile, so the probe's k addresses the same stripe
        // frequency in the larger full-resolution profile.
        if (k <= 0) return null
        val n = profile.size
        if (n < 48) return null
        val mean = profile.average()
        if (mean < 4.0) return null
        val d = detrend(profile, mean)
        val band = DoubleArray(n)
        fun addBin(kk: Int): Double {
            // Bins at or above n/2 are skipped, so the harmonic drops out when 2k reaches the
            // Nyquist limit.
            if (kk >= n / 2) return 0.0
            val w = 2.0 * PI * kk / n
            var re = 0.0; var im = 0.0
            for (x in 0 until n) { re += d[x] * cos(w * x); im -= d[x] * sin(w * x) }
            re = 2.0 * re / n; im = 2.0 * im / n
            val amp = sqrt(re * re + im * im)
            // im holds the negated sine sum, so re·cos − im·sin rebuilds the bin's sinusoid, and
            // band accumulates the fundamental plus the harmonic.
            for (x in 0 until n) band[x] += re * cos(w * x) - im * sin(w * x)
            return amp
        }
        val baseAmp = addBin(k)
        addBin(k * 2) // 2次高調波も同じ帯に属するものとして一緒に除去する
        // Only the fundamental is tested, and it is measured again at full resolution, so this can
        // return null even when the probe picked k.
        if (baseAmp / mean < BAND_MIN) return null
        // gain = mean / (mean + band) を0.7〜1.45に収め、(1,2,1)/4 で平滑化する。
        val g = FloatArray(n) { x -> (mean / (mean + band[x])).toFloat().coerceIn(0.7f, 1.45f) }
        val s = FloatArray(n)
        for (i in 0 until n) {
            // The edge samples reuse their own value for the missing neighbour.
            s[i] = (g[maxOf(0, i - 1)] + g[i] + g[i] + g[minOf(n - 1, i + 1)]) / 4f
        }
        return s
    }

    // ---- in-place 補正 (色調整を画素単位に適用 → 行リングバッファでシャープ → 1行ずつ書き戻し) ----

    private fun enhanceInPlace(bmp: Bitmap, probe: Probe): Boolean {
        val w = bmp.width
        val h = bmp.height
        // パネル矩形(フル解像度座標)。自動レベルとWBは矩形内の画素だけから求める。
        val pl = (probe.l * w).toInt().coerceIn(0, w - 1)
        val pt = (probe.t * h).toInt().coerceIn(0, h - 1)
        val pr = (probe.r * w).toInt().coerceIn(pl + 1, w)
        val pb = (probe.b * h).toInt().coerceIn(pt + 1, h)

        // パス1: 画素ヒストグラム、行/列プロファイル(モアレ用)、RGB総和(WB用)をまとめて集計。
        val row = IntArray(w)
        val rowProf = DoubleArray(h)
        val colProf = DoubleArray(w)
        val hist = IntArray(256)
        var rSum = 0.0; var gSum = 0.0; var bSum = 0.0; var panelN = 0L
        for (y in 0 until h) {
            // Reading one row at a time avoids allocating a whole-frame pixel array at full
            // resolution.
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            var rs = 0.0
            val inPanelRow = y in pt until pb
            for (x in 0 until w) {
                val p = row[x]
                val r = (p ushr 16) and 0xFF; val g = (p ushr 8) and 0xFF; val b = p and 0xFF
                val lum = (r * 77 + g * 150 + b * 29) shr 8
                rs += lum; colProf[x] += lum
                if (inPanelRow && x in pl until pr) {
                    hist[lum]++; rSum += r; gSum += g; bSum += b; panelN++
                }
            }
            rowProf[y] = rs / w
        }
        for (x in 0 until w) colProf[x] /= h

        // Gains come from the uncorrected profiles and are null when k is 0 or the band is too
        // weak here.
        val rowGain = bandGain(rowProf, probe.rowK)
        val colGain = bandGain(colProf, probe.colK)
        val debanded = (rowGain != null) || (colGain != null)

        // 自動レベル(パネル内ヒストグラム): 上下0.5%を外れ値として捨てた窓で伸ばし、
        // 出力は0.016〜0.984の範囲に収める。
        val lut = run {
            if (panelN < 1000) { IntArray(256) { it } } else {
                var lo = 0; var hi = 255; var acc = 0L
                // Example: panelN 1,000,000 gives loCut 5,000 and hiCut 995,000, and lo and hi are
                // the first levels whose cumulative count reaches each cut.
                val loCut = (panelN * 0.005).toLong(); val hiCut = (panelN * 0.995).toLong()
                for (v in 0..255) { acc += hist[v]; if (acc >= loCut) { lo = v; break } }
                acc = 0; for (v in 0..255) { acc += hist[v]; if (acc >= hiCut) { hi = v; break } }
                if (hi - lo < 24) { lo = 0; hi = 255 }  // 窓が狭すぎるときは伸ばさない
                val span = (hi - lo).toFloat()
                // いったん窓のみ適用した平均輝度を測り、平均が0.52に近づくようガンマを決める。
                var meanAfter = 0.0
                for (v in 0..255) {
                    if (hist[v] == 0) continue
                    // The window maps to 0.016..0.984 rather than 0..1, keeping a small margin at
                    // both ends.
                    val s = (((v - lo) / span).coerceIn(0f, 1f)) * 0.968f + 0.016f
                    meanAfter += s.toDouble() * hist[v]
                }
                meanAfter /= panelN
                // Solves m^gamma = 0.52 for the windowed mean m. Example: m 0.3 gives 0.654/1.204
                // ≈ 0.54, clamped to 0.7 (brighten); m 0.7 gives ≈ 1.83, clamped to 1.45 (darken).
                val gamma = if (meanAfter > 0.02 && meanAfter < 0.98) {
                    (ln(0.52) / ln(meanAfter)).toFloat().coerceIn(0.7f, 1.45f)
                } else 1f
                IntArray(256) { v ->
                    val s = (((v - lo) / span).coerceIn(0f, 1f)) * 0.968f + 0.016f
                    (s.pow(gamma) * 255f).toInt().coerceIn(0, 255)
                }
            }
        }

        // パネル内の gray-world ホワイトバランス。
        // R/Bゲインは0.9〜1.11に制限し、補正前後で平均輝度が変わらないよう正規化する。
        var wbR = 1f; var wbB = 1f
        if (panelN > 1000) {
            val rm = rSum / panelN; val gm = gSum / panelN; val bm = bSum / panelN
            if (rm > 8 && gm > 8 && bm > 8) {
                // Gray-world scales R and B toward the G mean. Example: rm 120 and gm 100 give
                // 0.833, clamped to 0.9.
                wbR = (gm / rm).toFloat().coerceIn(0.9f, 1.11f)
                wbB = (gm / bm).toFloat().coerceIn(0.9f, 1.11f)
                val lrm = rm * 0.299; val lgm = gm * 0.587; val lbm = bm * 0.114
                val after = lrm * wbR + lgm + lbm * wbB
                // k is the mean luma before WB divided by the luma after, applied to the R and B
                // gains while G is left as is.
                val k = (lrm + lgm + lbm) / max(1.0, after)
                wbR *= k.toFloat(); wbB *= k.toFloat()
            }
        }

        // パスはまとめて処理: 3行リングバッファで各行を モアレ除去 + WB + レベル にかけ、
        // ラプラシアン風シャープ用に前/次行のリング値を参照する。行yを書き戻す前に行y+1を読み込んでおくので、
        // 同じBitmapに上書きできる。
        val ringRgb = Array(3) { IntArray(w) }
        val ringLum = Array(3) { IntArray(w) }
        val outRow = IntArray(w)

        // Multiplies the row and column deband gains, applies WB, maps luminance through lut, and
        // scales RGB by the same ratio. The ring stores the RGB and the post-LUT luminance used by
        // the sharpen pass.
        fun correctRow(y: Int) {
            val slot = y % 3
            bmp.getPixels(row, 0, w, 0, y, w, 1)
            val gy = if (rowGain != null) rowGain[y] else 1f
            val dstRgb = ringRgb[slot]; val dstLum = ringLum[slot]
            for (x in 0 until w) {
                val p = row[x]
                val g = (if (colGain != null) colGain[x] else 1f) * gy
                var r = ((p ushr 16) and 0xFF) * wbR * g
                var gg = ((p ushr 8) and 0xFF) * g
                var b = (p and 0xFF) * wbB * g
                val y2 = 0.299f * r + 0.587f * gg + 0.114f * b
                val ty = lut[y2.toInt().coerceIn(0, 255)].toFloat()
                // Example: y2 100 mapped to 120 gives k2 1.2 for all channels; near-black pixels
                // at or below 1 skip the division.
                val k2 = if (y2 > 1f) ty / y2 else 1f  // トーンは輝度に掛けて色味(色相)を維持する
                r *= k2; gg *= k2; b *= k2
                dstRgb[x] = (clamp8(r) shl 16) or (clamp8(gg) shl 8) or clamp8(b)
                dstLum[x] = ty.toInt().coerceIn(0, 255)
            }
        }

        // ラプラシアン風シャープ(3×3ボックスぼかし差分):out = Y + SHARPEN × (Y − 3×3ボカシ)。
        //  端の画素は端の値を繰り返して参照し、輝度1以下の画素はそのまま残す。
        correctRow(0); if (h > 1) correctRow(1)
        for (y in 0 until h) {
            // Loading row y+1 reuses slot (y−2) % 3, which the current row no longer needs.
            if (y + 1 < h && y >= 1) correctRow(y + 1)
            val cur = ringLum[y % 3]
            val prev = ringLum[(if (y > 0) y - 1 else 0) % 3]
            val next = ringLum[(if (y < h - 1) y + 1 else h - 1) % 3]
            val rgb = ringRgb[y % 3]
            for (x in 0 until w) {
                val l = if (x > 0) x - 1 else 0
                val r = if (x < w - 1) x + 1 else w - 1
                // The integer /9 truncates the box mean.
                val blur = (prev[l] + prev[x] + prev[r] + cur[l] + cur[x] + cur[r] + next[l] + next[x] + next[r]) / 9
                val v = cur[x]
                // Example: cur 100 and blur 90 give fv 104.5, and f = 1.045 scales R, G and B
                // alike.
                val fv = v + (v - blur) * SHARPEN
                val f = if (v > 1) fv / v else 1f
                val p = rgb[x]
                val a = 0xFF shl 24
                val r2 = clamp8(((p ushr 16) and 0xFF) * f)
                val g2 = clamp8(((p ushr 8) and 0xFF) * f)
                val b2 = clamp8((p and 0xFF) * f)
                outRow[x] = a or (r2 shl 16) or (g2 shl 8) or b2
            }
            // Rows y−1..y+1 were already read into the ring, so overwriting row y cannot affect
            // later reads, and alpha is forced opaque.
            bmp.setPixels(outRow, 0, w, 0, y, w, 1)
        }
        return debanded
    }

    private fun clamp8(v: Float): Int {
        // Adding 0.5 before truncation rounds non-negative values to the nearest integer.
        val i = (v + 0.5f).toInt()
        return if (i < 0) 0 else if (i > 255) 255 else i
    }
}
