/*
 * Shows a camera preview and tries to decode a QR code from every frame. startScanning opens the
 * camera and routes its frames to onPreviewFrame. The first successful decode sets the decoded
 * flag, then posts to the main thread, which stops and releases the camera and delivers the text
 * to the callback. stopScanning can be called any number of times, and detaching the view calls
 * it, so the camera is released when the view leaves the window.
 */
package de.evtevio.scanner

import android.content.Context
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/** A camera preview that decodes QR codes from its frames with ZXing. */
@Suppress("DEPRECATION")
class ScannerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Camera.PreviewCallback {
    private var camera: Camera? = null
    private var callback: ((String) -> Unit)? = null
    /**
     * Set by the first decoded frame so later frames already queued return at once and the
     * callback fires only once per scan.
     */
    private var decoded = false
    private val main = Handler(Looper.getMainLooper())

    init {
        LayoutInflater.from(context).inflate(R.layout.scanner, this, true)
    }

    /** The callback gets the first decoded text, once, on the main thread. */
    fun setOnDecodedCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    fun startScanning() {
        // Reset so a restarted scan can decode again.
        decoded = false
        camera = Camera.open().apply {
            setPreviewDisplay(findViewById<SurfaceView>(R.id.camera_preview).holder)
            setPreviewCallback(this@ScannerView)
            startPreview()
        }
    }

    fun stopScanning() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun onDetachedFromWindow() {
        stopScanning()
        super.onDetachedFromWindow()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames that arrive after a decode are skipped without decoding.
        if (decoded) return
        val size = camera.parameters.previewSize
        // Uses the whole preview as the crop. PlanarYUVLuminanceSource reads only the first
        // width*height bytes, which in an NV21 frame is the luminance plane.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        val text = try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            // A frame with no readable code is dropped; the next frame tries again.
            return
        }
        decoded = true
        // Stopping and calling back happen on the main thread, so the callback may touch views.
        main.post {
            stopScanning()
            callback?.invoke(text)
        }
    }
}
