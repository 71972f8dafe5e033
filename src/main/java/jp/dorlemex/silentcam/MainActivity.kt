/*
 * Runs a silent camera screen whose own LifecycleRegistry is advanced from each Activity callback,
 * so CameraX opens and closes the camera together with the screen. The buttons change the lens,
 * flash, quality and screen-fix fields. Lens and quality changes rebuild both use cases through
 * bindCamera, while a flash change is applied to the live ImageCapture. takePhoto captures into
 * memory on a single worker thread, then save runs the bytes through ScreenEnhancer and writes
 * them to MediaStore, and the resulting message is posted back to the UI thread. The first bind
 * happens in onCreate when the camera permission is already held, or otherwise after the
 * permission request comes back granted.
 */
package jp.dorlemex.silentcam

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import java.io.IOException
import java.util.concurrent.Executors
import jp.dorlemex.silentcam.databinding.ActivityMainBinding

/** 無音カメラの画面。プレビューと撮影ボタン類を持ち、カメラは CameraX で使う。 */
class MainActivity : Activity(), LifecycleOwner {

    // CameraX はこのライフサイクルに合わせてカメラを開閉する
    private val registry = LifecycleRegistry.createUnsafe(this)
    /**
     * CameraX reads this state, so it is whatever the handleLifecycleEvent calls in the callbacks
     * below have set.
     */
    override val lifecycle: Lifecycle get() = registry

    private lateinit var binding: ActivityMainBinding
    /**
     * Stays null until the first bind finishes, and focusAt skips metering until then through its
     * safe call.
     */
    private var camera: Camera? = null
    /**
     * Replaced on every bind. While it is null, takePhoto does nothing and cycleFlash changes only
     * the field and the icon.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * Compared with DEFAULT_BACK_CAMERA when flipping, so any value other than the back camera
     * flips to the back camera.
     */
    private var lens = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Read by bindCamera, so a rebuilt ImageCapture keeps the chosen flash mode.
     */
    private var flashMode = ImageCapture.FLASH_MODE_AUTO
    private var quality = false
    /**
     * Copied at shutter time and passed to ScreenEnhancer.process.
     */
    private var screenFix = false
    /**
     * One thread, so captures and saves run one at a time and never on the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.shutterButton.setOnClickListener { takePhoto() }
        binding.screenButton.setOnClickListener {
            screenFix = !screenFix
            showModes()
        }
        binding.qualityButton.setOnClickListener {
            quality = !quality
            showModes()
            bindCamera() // 撮影モードは ImageCapture を作り直して反映する
        }
        binding.flashButton.setOnClickListener { cycleFlash() }
        binding.flipButton.setOnClickListener {
            lens = if (lens == CameraSelector.DEFAULT_BACK_CAMERA) {
                CameraSelector.DEFAULT_FRONT_CAMERA
            } else {
                CameraSelector.DEFAULT_BACK_CAMERA
            }
            bindCamera()
        }
        // Returning true consumes every touch. Focus runs only on ACTION_UP, so after a drag it
        // lands where the finger lifts.
        binding.preview.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) focusAt(event.x, event.y)
            true
        }

        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        if (requestCode != REQUEST_CAMERA) return
        // firstOrNull treats an empty grantResults, as returned for a cancelled request, as a
        // refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            bindCamera()
        } else {
            binding.statusText.text = "カメラの権限がないため、カメラを使えません"
        }
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // Runs on every resume, not only at launch, with "silentcam" as the key for this app.
        AppUpdater.check(this, "silentcam")
    }

    override fun onPause() {
        // Pause and stop reach the registry before super, in the reverse order of create, start
        // and resume.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        // shutdown rejects new captures, while a task that is already queued may still finish.
        worker.shutdown()
        super.onDestroy()
    }

    /** プレビューと撮影をカメラに結びつける。 */
    private fun bindCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on mainExecutor, so the views and the fields are touched only on the
        // main thread.
        future.addListener({
            val provider = future.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(binding.preview.surfaceProvider)
            val capture = ImageCapture.Builder()
                .setCaptureMode(
                    if (quality) ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
                    else ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                )
                .setFlashMode(flashMode)
                .build()
            // Unbinding first makes a flip or quality rebind replace the old Preview and
            // ImageCapture instead of adding a second set.
            provider.unbindAll()
            camera = provider.bindToLifecycle(this, lens, preview, capture)
            // Assigned after the bind, so the next shot uses the capture with the new mode.
            imageCapture = capture
        }, mainExecutor)
    }

    /** フラッシュを 自動 → オン → オフ の順に切り替える。 */
    private fun cycleFlash() {
        // Any value that is not AUTO or ON goes back to AUTO, which closes the AUTO → ON → OFF
        // cycle.
        flashMode = when (flashMode) {
            ImageCapture.FLASH_MODE_AUTO -> ImageCapture.FLASH_MODE_ON
            ImageCapture.FLASH_MODE_ON -> ImageCapture.FLASH_MODE_OFF
            else -> ImageCapture.FLASH_MODE_AUTO
        }
        imageCapture?.flashMode = flashMode
        binding.flashButton.setImageResource(
            when (flashMode) {
                ImageCapture.FLASH_MODE_ON -> R.drawable.ic_flash_on
                ImageCapture.FLASH_MODE_OFF -> R.drawable.ic_flash_off
                else -> R.drawable.ic_flash_auto
            }
        )
    }

    /** タップした点にフォーカスリングを出し、そこでピントと露出を合わせる。 */
    private fun focusAt(x: Float, y: Float) {
        val ring = binding.focusRing
        // Centres the ring on the tap: an 80-pixel ring tapped at x 100 gets a left edge at 60.
        ring.x = x - ring.layoutParams.width / 2f
        ring.y = y - ring.layoutParams.height / 2f
        ring.visibility = View.VISIBLE
        // The factory maps view pixels to a normalized point, which the tests expect to be 100
        // divided by the preview width for a tap at x 100.
        val point = binding.preview.meteringPointFactory.createPoint(x, y)
        camera?.cameraControl?.startFocusAndMetering(FocusMeteringAction.Builder(point).build())
        ring.postDelayed({ ring.visibility = View.GONE }, 800)
    }

    /** オンのモードをボタンの選択状態とラベルで示す。 */
    private fun showModes() {
        binding.qualityButton.isSelected = quality
        binding.screenButton.isSelected = screenFix
        // Joins the active modes with "・", giving "高画質・画面補正" with both on and an empty label with
        // none.
        binding.modeLabel.text = listOfNotNull(
            getString(R.string.quality_mode).takeIf { quality },
            getString(R.string.screen_fix).takeIf { screenFix },
        ).joinToString("・")
    }

    /** 音を出さずに撮影し、画面補正を通してフォトライブラリに保存する。処理は別スレッドで行う。 */
    private fun takePhoto() {
        val capture = imageCapture ?: return
        // Captured here, so toggling the mode while a shot is in progress does not change that
        // shot.
        val fix = screenFix
        // The hint stays up until showResult runs after either a success or an error.
        binding.holdHint.visibility = View.VISIBLE
        // シャッター音の代わりに画面を一度だけ光らせる
        binding.flashOverlay.visibility = View.VISIBLE
        binding.flashOverlay.postDelayed({ binding.flashOverlay.visibility = View.GONE }, 100)
        // The in-memory callback runs on the worker, so copying, processing and saving all stay
        // off the main thread.
        capture.takePicture(worker, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val jpeg = try {
                    // Plane 0 carries the JPEG bytes. Closing in finally releases the image even
                    // if the copy throws.
                    val buffer = image.planes[0].buffer
                    ByteArray(buffer.remaining()).also { buffer.get(it) }
                } finally {
                    image.close()
                }
                // Any exception from processing or writing becomes the status message, and the
                // shot is dropped.
                val message = try {
                    save(jpeg, fix)
                } catch (e: Exception) {
                    "保存できませんでした: ${e.message}"
                }
                runOnUiThread { showResult(message) }
            }

            override fun onError(exception: ImageCaptureException) {
                runOnUiThread { showResult("撮影できませんでした: ${exception.message}") }
            }
        })
    }

    private fun showResult(message: String) {
        binding.holdHint.visibility = View.GONE
        binding.statusText.text = message
    }

    /** 補正できたら補正後の、できなければ元の JPEG を Pictures/SilentCam に保存する。 */
    private fun save(jpeg: ByteArray, fix: Boolean): String {
        // Only an Enhanced result replaces the bytes. Any other result saves the captured JPEG
        // unchanged.
        val result = ScreenEnhancer.process(jpeg, fix)
        val values = ContentValues().apply {
            // Millisecond timestamps keep names apart for shots taken at different times.
            put(MediaStore.MediaColumns.DISPLAY_NAME, "SilentCam_${System.currentTimeMillis()}.jpg")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/SilentCam")
        }
        // A null insert becomes an IOException, which takePhoto turns into a status message.
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("フォトライブラリに登録できません")
        (contentResolver.openOutputStream(uri) ?: throw IOException("書き込めません: $uri")).use {
            it.write(if (result is ScreenEnhancer.Result.Enhanced) result.jpeg else jpeg)
        }
        return when {
            result !is ScreenEnhancer.Result.Enhanced -> "保存しました"
            result.debanded -> "画面を補正し、縞を除去して保存しました"
            else -> "画面を補正して保存しました"
        }
    }

    private companion object {
        const val REQUEST_CAMERA = 1
    }
}
