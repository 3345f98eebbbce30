/*
 * Hosts the CameraX preview, still-capture and analysis pipeline for face screens and the overlay
 * views that show advice, fraud and active-liveness feedback. onCreate loads Settings,
 * onViewCreated binds the views and posts updateCameraUi and bindCameraUseCases, and
 * bindCameraUseCases wires FaceAnalyzer onto a single-thread executor. FaceAnalyzer turns each
 * frame into a rotated bitmap and a reduced copy and hands them to the subclass's processImage;
 * while that call is in flight it can fill the audit buffer instead. Public advice setters may be
 * called from any thread: each launches on the main dispatcher and holds uiMutex, so overlay
 * updates run one at a time.
 */
package br.com.brarovio.lib

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.AspectRatio
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.imaging.ImageUtils
import app.util.FileUtils
import app.util.StopWatch
import br.com.brarovio.lib.constants.LibConstants
import br.com.brarovio.lib.customview.LandmarksView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import model.BitmapBuffer
import model.Settings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Classe para usar a camera
 * **/
abstract class CameraFragment : Fragment() {

    /**
     * Root returned by View.inflate in updateCameraUi; since that call attaches to container, this
     * is the fragment's whole layout and lookups on it search every child.
     */
    var controls: View? = null

    /**
     * Starts as the front lens but is overwritten from settings.defaultCamera in onViewCreated
     * before the first bind, and flipped by switchCam.
     */
    internal var lensFacing: Int = CameraSelector.LENS_FACING_FRONT
    private var imageAnalyzer: ImageAnalysis? = null
    private lateinit var broadcastManager: LocalBroadcastManager

    /**
     * While true, setFraudEvidenceAndBlock ignores new calls; that method sets it, and the reset
     * is up to other code.
     */
    internal var block = false
    /**
     * FaceAnalyzer only reads frames while this is true, so clearing it pauses recognition and
     * audit capture together.
     */
    var ready: Boolean = true

    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var luminosityAnalyzer: ImageAnalysis? = null
    private var camera: Camera? = null
    private var metrics: DisplayMetrics? = null
    private lateinit var cameraExecutor: ExecutorService

    /**
     * These three are copied from settings in onViewCreated; initialLivenessBlockTime keeps the
     * starting value while livenessBlockTime can be changed by subclasses.
     */
    protected var livenessBlockTimeIncrement = 0
    protected var livenessBlockTime = 0
    protected var initialLivenessBlockTime = 0

    var isFragmentDetached = false

    /**
     * switchCam sets 2.2 when moving to the back lens and 2.0 when moving to the front lens.
     */
    protected var proportion: Float = 2.2f
    protected var initialScaleOfMask: Float = 0.0f
    protected var keepAspectRatio: Boolean = true
    protected var showingAdvice = false

    /**
     * Side length, in pixels, of the square that fitBitmap fits each rotated frame into before
     * processImage.
     */
    protected var imageSizeToProcess = 512
    /**
     * Ratio of imageSizeToProcess to the raw frame width, recomputed per frame; e.g. 512 / 1080
     * gives about 0.474.
     */
    protected var reducedScaleToProcess = 0.0f

    /**
     * May stay uninitialized; FaceAnalyzer checks isInitialized before counting it down once per
     * stored audit frame.
     */
    protected lateinit var countDownAudit: CountDownLatch
    /**
     * Shared by every overlay setter so their coroutines never interleave their view changes.
     */
    internal var uiMutex = Mutex()

    /**
     * Registro de imagens da auditoria
     * **/
    var storeAuditImagesAvaiable = false
    /**
     * Capacity of cameraImages; once it holds this many frames, audit capture switches itself off.
     */
    val auditBufferSize = 4
    protected val recognizeTimer: StopWatch = StopWatch()
    protected val auditTimer: StopWatch = StopWatch()
    /**
     * Cleared in onPause, onDestroyView and switchCam so stored frames never mix sessions or
     * lenses.
     */
    internal var cameraImages = BitmapBuffer(auditBufferSize)

    /**
     * Timers para apagar os textos da tela
     * **/
    private var adviceTimer = Timer("AdviceTimer", false)
    /**
     * Not read anywhere in this class.
     */
    private var displayId: Int = -1

    /**
     * Built on first access, so it needs the fragment to be attached by then.
     */
    private val displayManager by lazy {
        requireContext().getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    }

    /**
     * Every lateinit view below is assigned in onViewCreated; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var maskHelp: ImageView
    protected lateinit var landmarkView: LandmarksView
    internal lateinit var textAdvice: TextView
    internal lateinit var fraudAdvice: TextView
    protected lateinit var activeLivenessInstruction: TextView
    internal lateinit var fraudBackground: ImageView
    protected lateinit var viewFinder: PreviewView
    internal lateinit var progressBar: ProgressBar
    protected lateinit var frontFlash: ImageView
    protected lateinit var bottomText: TextView
    protected lateinit var activeLivenessContainer: LinearLayout
    protected lateinit var activeLivenessImage: ImageView
    protected lateinit var brarovioWhiteLabel: ImageView
    protected lateinit var activeLivenessProgressBar: ProgressBar

    private lateinit var container: ConstraintLayout

    /**
     * Created in onCreate; onViewCreated and the use-case binding read it, so it must exist before
     * the view is built.
     */
    internal lateinit var settings: Settings

    companion object {
        const val TAG = "ACME-CAMERA-FRAGMENT"

        /**
         * Reference ratios that aspectRatio compares the screen against.
         */
        private const val RATIO_4_3_VALUE = 4.0 / 3.0
        private const val RATIO_16_9_VALUE = 16.0 / 9.0
        private const val FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS"
        private const val PHOTO_EXTENSION = ".jpg"
        /**
         * Cria a pasta se preciso e devolve um arquivo nomeado pela data/hora atual
         *
         * @return The file created for the image
         */
        private fun createFile(baseFolder: File): File {
            // mkdirs is a no-op when the folder exists, so repeated captures reuse it.
            baseFolder.mkdirs()
            // Locale.US keeps the digits in the name ASCII whatever the device locale; names
            // differ only when milliseconds differ.
            val now = System.currentTimeMillis()
            return File(
                baseFolder, SimpleDateFormat(FILENAME, Locale.US)
                    .format(now) + PHOTO_EXTENSION
            )
        }
    }

    /**
     * Pega o aspecto razao da imagem pela resolucao
     */
    private fun aspectRatio(width: Int, height: Int): Int {
        // Ratio is long side over short side, so orientation does not matter; e.g. 1080 x 1920
        // gives 1.777, which sits 0 from 16:9 and 0.444 from 4:3, so RATIO_16_9 is returned.
        val previewRatio = max(width, height).toDouble() / min(width, height)
        // A tie goes to 4:3 because of the <= comparison.
        if (abs(previewRatio - RATIO_4_3_VALUE) <= abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3
        }
        return AspectRatio.RATIO_16_9
    }

    /**
     * Declara e vincula as cameras e <b>use cases</b>
     */
    @SuppressLint("UnsafeExperimentalUsageError", "RestrictedApi", "UnsafeOptInUsageError")
    private fun bindCameraUseCases() {

        // Pega o aspecto razao da tela
        try {
            // getRealMetrics includes system bars, giving the full physical display size.
            val metrics = DisplayMetrics().also { viewFinder.display.getRealMetrics(it) }
            this.metrics = metrics
        }
        catch(e: Exception) {
            Log.e(TAG, "getRealMetrics failed..", e)
        }

        // These reads rely on metrics having been filled by this call or an earlier one.
        Log.d(TAG, "Screen metrics: ${metrics!!.widthPixels} x ${metrics!!.heightPixels}")
        val screenAspectRatio = aspectRatio(metrics!!.widthPixels, metrics!!.heightPixels)
        Log.d(TAG, "Preview aspect ratio: $screenAspectRatio")

        // The display rotation is captured now and applied as target rotation to preview and
        // capture so their output matches the screen.
        val rotation = viewFinder.display.rotation

        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        // CameraProvider
        val cameraProviderFuture = ProcessCameraProvider.getInstance(requireContext())

        // The listener runs on the main executor once the provider future completes, so views and
        // lifecycle binding are touched on the UI thread.
        cameraProviderFuture.addListener(Runnable {
            // CameraProvider
            try {
            // get() does not block here because the listener fires only after the future is done.
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture.get()

            // Sensitivity 3 asks all three use cases for a fixed 1080 x 1920 target; every other
            // value asks for 4:3 and lets CameraX choose the size.
            preview = if (settings.livenessSensitivity == 3) {
                Preview.Builder().setTargetResolution(Size(1080, 1920))
                    .setTargetRotation(rotation).build()
            } else {
                Preview.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setTargetRotation(rotation).build()
            }
            imageCapture = if (settings.livenessSensitivity == 3) {
                ImageCapture.Builder().setTargetResolution(Size(1080, 1920))
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(rotation).build()
            } else {
                ImageCapture.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .setTargetRotation(rotation).build()
            }

            // RGBA_8888 output gives one pixel plane whose bytes copyPixelsFromBuffer can copy
            // straight into an ARGB_8888 bitmap in FaceAnalyzer; KEEP_ONLY_LATEST drops frames
            // that arrive while one is still open.
            imageAnalyzer = (if (settings.livenessSensitivity == 3) {
                ImageAnalysis.Builder().setTargetResolution(Size(1080, 1920))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
            } else {
                ImageAnalysis.Builder().setTargetAspectRatio(AspectRatio.RATIO_4_3)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .build()
            }).also {
                // The analyzer runs on cameraExecutor, a single thread, so frames are analyzed one
                // after another.
                it.setAnalyzer(cameraExecutor, FaceAnalyzer())
            }

            // Must unbind the use-cases before rebinding them
            cameraProvider.unbindAll()

            // Binding to this fragment's lifecycle lets CameraX start and stop the camera with it;
            // switchCam reaches here again, which is why unbindAll comes first.
            camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, imageCapture, imageAnalyzer
            )

            Log.d(TAG, "Camera Characteristics:")
            val characteristics: CameraCharacteristics = Camera2CameraInfo
                .extractCameraCharacteristics(camera!!.cameraInfo)

            // Null when the lens reports no minimum focus distance.
            val minFocusDistance : Float? = characteristics
                    .get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
            Log.d(TAG,"Camera MinFocusDistance: $minFocusDistance")

            val cameraControl = camera!!.getCameraControl()
            var camera2CameraControl = Camera2CameraControl.from(cameraControl)
            var options : CaptureRequestOptions

            // Autofocus is turned off in both branches; when the lens supports focus control it is
            // pinned at 2.0 diopters, about half a meter, in the Camera2 units of
            // LENS_FOCUS_DISTANCE.
            if (minFocusDistance != null) {
                options = CaptureRequestOptions.Builder()
                    .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_OFF)
                    .setCaptureRequestOption(CaptureRequest.LENS_FOCUS_DISTANCE,
                        2.0F)
                    .build()
            } else {
                options = CaptureRequestOptions.Builder()
                        .setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_OFF)
                        .build()
            }
            // Camera2 options are applied through CameraX interop and stay on top of CameraX's own
            // request settings.
            camera2CameraControl.setCaptureRequestOptions(options)

            // Verifica se deve ligar o flash de led ao abrir a camera
            // ao usar a camera traseira com a sensibilidade de liveness 3
            if (lensFacing == CameraSelector.LENS_FACING_BACK && settings.livenessSensitivity == 3) {
                // Same torch rule as onResume: on only for the back lens at sensitivity 3.
                camera!!.cameraControl.enableTorch(true)
            } else {
                camera!!.cameraControl.enableTorch(false)
            }


            // Attach the viewfinder's surface provider to preview use case
            preview?.setSurfaceProvider(viewFinder.surfaceProvider)
        } catch (exc: Exception) {
            // Covers failures inside the listener, which runs after bindCameraUseCases has
            // returned; the try in switchCam cannot catch these.
            Log.e(TAG, "Use case binding failed", exc)
        }
        }, ContextCompat.getMainExecutor(requireContext()))
    }

    /**
     * requireContext throws IllegalStateException once the fragment is detached, so a caught
     * exception means there is no usable context.
     */
    private fun checkContextIsValid(): Boolean {
        var isContextValid = true
        try {
            requireContext()
        }
        catch(e: Exception) {
            isContextValid = false
        }
        return isContextValid
    }

    /** Method used to re-draw the camera UI controls. */
    private fun updateCameraUi() {
        // Remove previous UI if any
        container.findViewById<ConstraintLayout>(R.id.camera_ui_container)?.let {
            // Prevents a second copy of the controls when this runs again.
            container.removeView(it)
        }
        landmarkView.visibility = View.GONE
        //Inflando tela fragment activity
        val cameraUi = View.inflate(requireContext(), R.layout.camera_ui_container, container)
        controls = cameraUi

        val cameraSwicth = cameraUi.findViewById<FloatingActionButton>(R.id.camera_switch_button)
        // Verifica se deve setar o switchCamera ou mudar a visibilidade para GONE
        if (settings.isHideFragmentSwitchCameraButton!!) {
            cameraSwicth.visibility = View.GONE
        } else {
            cameraSwicth.visibility = View.VISIBLE
            cameraSwicth.setOnClickListener {
                switchCam()
            }
        }

        // Register screens get a manual capture button; other screens get a flashlight button, and
        // only when the back lens is active.
        if (isRegisterActivity()) {
            // Lets the subclass refresh its own state before the register controls are set up.
            updateVariables()

            val takePicture = cameraUi.findViewById<FloatingActionButton>(R.id.camera_take_picture_button)

            if (settings.isHideFragmentTakePictureButton!!) {
                takePicture.visibility = View.GONE
            }
            else {
                takePicture.visibility = View.VISIBLE
                takePicture.setOnClickListener {
                    takePicture()
                }
            }

        } else if (CameraSelector.LENS_FACING_BACK == lensFacing) {
            val flashLight = cameraUi.findViewById<FloatingActionButton>(R.id.flash_light_button)
            if (settings.isHideFragmentFlashlightButton!!) {
                flashLight.visibility = View.GONE
            } else {
                flashLight.visibility = View.VISIBLE
                setClickLight(flashLight)
            }
        }
    }

    /**
     * Método que desabilita o Liveness Ativo (placeholder c/ a face)
     * **/
    fun endActiveLivenessInfo() {
        //Setar advice em uia thread
        lifecycleScope.launch(Dispatchers.Main) {
            // Launching on Main under uiMutex lets callers on background threads, such as
            // processImage on Dispatchers.Default, hide these views without racing other overlay
            // changes.
            uiMutex.withLock {
            activeLivenessContainer.visibility = View.GONE
            activeLivenessInstruction.visibility = View.GONE
            activeLivenessImage.visibility = View.GONE
            activeLivenessProgressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Esconder o white label
     * **/
    fun hideBrarovioWhiteLabel() {
        //Setar advice em uia thread
        lifecycleScope.launch(Dispatchers.Main) {
            // Same pattern as endActiveLivenessInfo: main dispatcher plus uiMutex.
            uiMutex.withLock {
                brarovioWhiteLabel.visibility = View.GONE
            }
        }
    }

    /**
     * Mostrar o white label
     * **/
    fun showBrarovioWhiteLabel() {
        //Setar advice em uia thread
        lifecycleScope.launch(Dispatchers.Main) {
            uiMutex.withLock {
                brarovioWhiteLabel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only adds timing logs around the superclass call.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Log.d("ACME-PERF", "camerafragment onActivityCreated start --> ${System.currentTimeMillis()}")
        super.onActivityCreated(savedInstanceState)
        Log.d("ACME-PERF", "camerafragment onActivityCreated end --> ${System.currentTimeMillis()}")
    }

    /**
     * Settings needs a context, and this is the first lifecycle step where the fragment has one
     * and the view does not exist yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Pegando informações vindas do app
         * **/
        settings = Settings(requireContext())
    }

    /** lifecycle functions */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d("ACME-PERF", "camerafragment onCreateView start --> ${System.currentTimeMillis()}")
        Log.i("ACME-I", "Camera Fragment Criado")

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val layout = inflater.inflate(R.layout.fragment_camera, container, false)
        Log.d("ACME-PERF", "camerafragment onCreateView end --> ${System.currentTimeMillis()}")

        return layout
    }

    /**
     * super.onDestroyView and the buffer clear run only when a context is still available; the
     * executor shutdown and detached flag happen in either case.
     */
    override fun onDestroyView() {
        if (checkContextIsValid()) {
            Log.i("ACME-I", "Camera Fragment sendo Destruido")
            super.onDestroyView()

            cameraImages.clear()
            Log.i("ACME-I", "Camera Fragment Destruido")
        }

        // shutdown lets a frame already running finish but accepts no new analyzer or capture
        // callbacks.
        cameraExecutor.shutdown()

        // Public flag that callers can read to learn the view has been torn down.
        isFragmentDetached = true
    }

    override fun onPause() {
        super.onPause()

        // Frames buffered for audit are dropped when the screen leaves the foreground, so a
        // resumed session starts empty.
        cameraImages.clear()
        if(camera != null) {
            camera?.cameraControl?.enableTorch(false)
        }
    }

    /**
     * Restores the torch that onPause switched off, using the rule from bindCameraUseCases; does
     * nothing before the first bind has created camera.
     */
    override fun onResume() {
        super.onResume()
        if (camera != null) {
            if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                val livenessSensitivity: Int? = settings.livenessSensitivity
                if (livenessSensitivity == 3) {
                    camera!!.cameraControl.enableTorch(true)
                } else {
                    camera!!.cameraControl.enableTorch(false)
                }
            } else {
                camera!!.cameraControl.enableTorch(false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d("ACME-PERF", "camerafragment onViewCreated start --> ${System.currentTimeMillis()}")
        super.onViewCreated(view, savedInstanceState)

        // Espera, via timer, ate o container e o viewFinder estarem atribuidos
        val latch = CountDownLatch(1)
        // The task runs on the timer's own thread with no delay, assigns container and viewFinder,
        // releases the latch and cancels its timer, so it runs once.
        val timer = Timer()
        timer.scheduleAtFixedRate(
                object: TimerTask() {
                    override fun run() {
                        container = view as ConstraintLayout

                        viewFinder = container.findViewById(R.id.view_finder)

                        latch.countDown()

                        timer.cancel()
                    }
                }, 0, 500)
        // Blocks until the task above has run, so the lookups below see container set.
        latch.await()

        landmarkView = container.findViewById(R.id.landmark_view)
        maskHelp = container.findViewById(R.id.face_mask_help)
        textAdvice = container.findViewById(R.id.advice)
        brarovioWhiteLabel = container.findViewById(R.id.brarovio_white_label)
        fraudAdvice = container.findViewById(R.id.fraud_advice)
        fraudBackground = container.findViewById(R.id.fraud_background)
        progressBar = container.findViewById(R.id.progressBar)

        // The ellipse flash view is the default; settings can switch to oldFrontFlash, and the
        // rest of the code uses whichever one is stored here.
        frontFlash = container.findViewById(R.id.frontFlash)

        if (!settings.isEllipseFrontFlash!!) {
            frontFlash = container.findViewById(R.id.oldFrontFlash)
        }

        bottomText = container.findViewById(R.id.bottomText)

        activeLivenessContainer = container.findViewById(R.id.active_liveness_info)
        activeLivenessInstruction = container.findViewById(R.id.active_liveness_instruction)
        activeLivenessImage = container.findViewById(R.id.active_liveness_image)

        activeLivenessProgressBar = container.findViewById(R.id.active_liveness_timer_bar)

        textAdvice.visibility = View.GONE
        fraudAdvice.visibility = View.GONE
        fraudBackground.visibility = View.GONE
        progressBar.visibility = View.GONE

        activeLivenessProgressBar.visibility = View.GONE

        // Stored 0.3 above the mask's layout scale; e.g. a scaleX of 1.0 gives 1.3.
        initialScaleOfMask = maskHelp.scaleX + 0.3f

        activeLivenessContainer.visibility = View.GONE

        //Mostra a mask de ajuda
        if(settings.isShowMaskHelp!!) {
            maskHelp.visibility = View.VISIBLE
        } else {
            maskHelp.visibility = View.GONE
        }

        // Created before the post below, which binds the analyzer and needs this executor.
        cameraExecutor = Executors.newSingleThreadExecutor()
        broadcastManager = LocalBroadcastManager.getInstance(view.context);
        // The !! on these settings throws if a value is missing.
        livenessBlockTime = settings.livenessBlockTime!!
        initialLivenessBlockTime = settings.livenessBlockTime!!
        livenessBlockTimeIncrement = settings.livenessBlockTimeIncrement!!
        // Must be set before bindCameraUseCases runs in the post below, since that call reads
        // lensFacing.
        lensFacing = settings.defaultCamera!!

        //Attach listeners to UI control widgets
        //Adicionar configurações nas camera UI
        viewFinder.post {
            // post delays this until viewFinder is attached, so its display is available to
            // bindCameraUseCases; the context check skips setup if the fragment detached
            // meanwhile.
            if(checkContextIsValid()) {
                // Update the camera UI
                updateCameraUi()


                // Set up the camera and its use cases
                bindCameraUseCases()
            }
        }

        Log.d("ACME-PERF", "camerafragment onViewCreated end --> ${System.currentTimeMillis()}")
    }

    /**
     * Método que define o Liveness Ativo (placeholder c/ a face)
     * **/
    fun setActiveLivenessInfo(instruction: String?, durationSeconds: Double) {
        //Setar advice em uia thread
        lifecycleScope.launch(Dispatchers.Main) {
            uiMutex.withLock {
                activeLivenessContainer.visibility = View.VISIBLE
                activeLivenessInstruction.visibility = View.VISIBLE
                activeLivenessImage.visibility = View.VISIBLE
                activeLivenessProgressBar.visibility = View.VISIBLE

                // The same string picks the animation below, so it has to equal one of the
                // localized active-liveness strings.
                activeLivenessInstruction.text = instruction
                activeLivenessInstruction.setTextColor(resources.getColor(R.color.colorOKAdvice))


            // Matching is exact text comparison; if nothing matches, the background set earlier is
            // kept.
            if(instruction == getString(R.string.active_liveness_look_up)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_look_up)
            }
            else if(instruction == getString(R.string.active_liveness_look_down)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_look_down)
            }
            else if(instruction == getString(R.string.active_liveness_look_left)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_look_left)
            }
            else if(instruction == getString(R.string.active_liveness_look_right)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_look_right)
            }
            else if(instruction == getString(R.string.active_liveness_tilt_left)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_tilt_left)
            }
            else if(instruction == getString(R.string.active_liveness_tilt_right)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_tilt_right)
            }
            else if(instruction == getString(R.string.active_liveness_close_eyes)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_close_eyes)
            }
            else if(instruction == getString(R.string.active_liveness_neutral)) {
                activeLivenessImage.setBackgroundResource(R.drawable.instru_neutral)
            }
        // The cast expects each instruction drawable to be a frame animation; a background of any
        // other type throws ClassCastException here.
        val frameAnimation: AnimationDrawable = activeLivenessImage.background as AnimationDrawable
        frameAnimation.start()

                Log.d("ACME-ACTIVE-LIVENESS", durationSeconds.toString())
                // Progress runs linearly from 100 to 0 over the given time; e.g. 3.5 seconds gives
                // a 3500 ms countdown.
                val animation = ObjectAnimator.ofInt(activeLivenessProgressBar, "progress", 100, 0)
                animation.duration = (durationSeconds * 1000.0).toLong()
                animation.interpolator = LinearInterpolator()
                animation.start()
            }
        }
    }

    /**
     * Método que seta a mensagem de conselhos (feedback do algoritmo)
     * **/
    fun setAdvice(advice: String?, seconds: Int?=null) {
        //Setar advice em uia thread
        if (settings.isShowAdviceMessages) {
            // With advice messages turned off in settings this method does nothing at all.
            lifecycleScope.launch(Dispatchers.Main) {
                uiMutex.withLock {
                    textAdvice.visibility = View.VISIBLE
                    textAdvice.text = advice
                    textAdvice.setTextColor(
                            resources.getColor(R.color.colorAdvice)
                    )
                    // A cancelled Timer cannot schedule again, so a fresh one replaces it; this
                    // also drops a pending task from a previous advice call.
                    adviceTimer.cancel()
                    adviceTimer = Timer("AdviceTimer", false)
                    // With no seconds the message stays until another call changes it; e.g.
                    // seconds = 3 schedules HideTextAdviceTask after 3000 ms.
                    if(seconds != null) {
                        adviceTimer.schedule(HideTextAdviceTask(this@CameraFragment), seconds * 1000L)
                    }
                }
            }
        }
    }

    /**
     * Método que seta a mensagem e a cor de evidencia de fraude (feedback do algoritmo)
     * **/
    fun setFraudEvidenceAndBlock(advice: String?, blockSeconds: Int) {
        //Setar advice em uia thread
        lifecycleScope.launch(Dispatchers.Main) {
            uiMutex.withLock {

                // Reading and setting block under uiMutex means that of two quick calls only the
                // first takes effect.
                if (!block) {
                    // Hiding the fraud UI skips only the visuals; block is still set and the timer
                    // still runs.
                    if (!settings.isHideFragmentFraudEvidenceUi!!) {
                        fraudBackground.visibility = View.VISIBLE

                        if (settings.isShowAdviceMessages) {
                            fraudAdvice.visibility = View.VISIBLE
                            fraudAdvice.text = advice
                        }
                        progressBar.visibility = View.VISIBLE

                        // The progress bar counts down from 100 to 0 over the block time; e.g. 5
                        // seconds animates for 5000 ms.
                        val animation = ObjectAnimator.ofInt(progressBar, "progress", 100, 0)
                        animation.duration = blockSeconds * 1000L
                        animation.interpolator = LinearInterpolator()

                        animation.start()
                    }
                    block = true
                    // A new Timer is created per block, and HideFraudAdviceTask runs after
                    // blockSeconds * 1000 ms.
                    val timer = Timer("fraudBlock", false)

                    timer.schedule(HideFraudAdviceTask(this@CameraFragment), blockSeconds * 1000L)
                }
            }
        }
    }

    /**
     * Método que seta quando algo no conselho foi realizado corretamente (feedback do algoritmo)
     * **/
    fun setOKAdvice(advice: String?, seconds: Int?=null) {
        // Same flow as setAdvice but with the OK color; after the delay it schedules
        // ResetTextAdviceTask instead.
        if (settings.isShowAdviceMessages) {
            lifecycleScope.launch(Dispatchers.Main) {
                uiMutex.withLock {
                    textAdvice.visibility = View.VISIBLE
                    textAdvice.text = advice
                    textAdvice.setTextColor(
                            resources.getColor(R.color.colorOKAdvice)
                    )
                    adviceTimer.cancel()
                    adviceTimer = Timer("AdviceTimer", false)
                    if(seconds != null) {
                        adviceTimer.schedule(ResetTextAdviceTask(this@CameraFragment), seconds * 1000L)
                    }
                }
            }
        }
    }

    /**
     * Método que seta o conselho reconhecido
     * **/
    fun setRecognizedAdvice(advice: String?, seconds: Int?=null) {
        //Setar advice em uia thread
        if (settings.isShowAdviceMessages) {
            lifecycleScope.launch(Dispatchers.Main) {
                uiMutex.withLock {
                    textAdvice.visibility = View.VISIBLE
                    // Sets a 16 dip text size, which persists after this call; with a delay,
                    // ResizeTextAdviceTask is scheduled.
                    textAdvice.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                    textAdvice.text = advice
                    textAdvice.setTextColor(
                            resources.getColor(R.color.colorRecognizedAdvice)
                    )
                    adviceTimer.cancel()
                    adviceTimer = Timer("AdviceTimer", false)
                    if(seconds != null) {
                        adviceTimer.schedule(ResizeTextAdviceTask(this@CameraFragment), seconds * 1000L)
                    }
                }
            }
        }
    }

    open fun switchCam() {
        // Buffered frames belong to the old lens, so they are discarded before switching.
        cameraImages.clear()

        val flashLight = controls?.findViewById<FloatingActionButton>(R.id.flash_light_button)
        // The branch both picks the next lens and adjusts the controls: from front to back it may
        // show the flashlight button and, at sensitivity 3, turn the torch on; from back to front
        // it hides the button and turns the torch off, outside register screens.
        val nextLensFacing = if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            proportion = 2.2f
            if (!isRegisterActivity()) {
                if (settings.isHideFragmentFlashlightButton!!) {
                    flashLight?.visibility = View.GONE
                } else {
                    flashLight?.visibility = View.VISIBLE
                    setClickLight(flashLight)
                }
            }
            if (settings.livenessSensitivity == 3) {
                // This acts on the current camera before the rebind; bindCameraUseCases applies
                // the torch rule again for the new camera.
                camera!!.cameraControl.enableTorch(true)
            }
            CameraSelector.LENS_FACING_BACK
        } else {
            proportion = 2.0f
            if (!isRegisterActivity()) {
                flashLight?.visibility = View.GONE
                camera!!.cameraControl.enableTorch(false)
            }
            CameraSelector.LENS_FACING_FRONT
        }

        // Re-bind use cases to update selected camera
        lensFacing = nextLensFacing
        // Called after lensFacing changes so the subclass sees the new lens.
        updateVariables()
        // bindCameraUseCases only schedules the binding, so this try catches only errors raised
        // before the provider listener runs.
        try {
            bindCameraUseCases()
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao tentar mudar a camera, verifique se a camera foi instânciada corretamente", e)
        }
    }

    open fun takePicture() {

        // Photos go to an images folder in app-private storage, named by the capture time with the
        // FILENAME pattern plus .jpg.
        val photoFile = createFile(File(requireContext().filesDir.absolutePath + File.separator + "images"))

        photoFile.createNewFile()
        Log.d("ACME", " >>>>>> " + photoFile.absolutePath)
        // Options fot the output image file
        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        // Passed to the callback so it can measure how long the capture took.
        val startTime = System.currentTimeMillis()

        // Setup image capture listener which is triggered after photo has been taken
        imageCapture?.takePicture(
            outputOptions, cameraExecutor, ExifRotatingSaveCallback(
                startTime,
                photoFile,
                this
            )
        )
    }

    /**
     * Receives the result of takePicture through ExifRotatingSaveCallback, with a file or an
     * exception.
     */
    abstract fun onSavedImage(file: File?, exception: Exception?)

    /**
     * Decides the screen mode: true shows the capture button and makes FaceAnalyzer skip every
     * frame.
     */
    protected abstract fun isRegisterActivity(): Boolean

    /**
     * Runs on Dispatchers.Default with the 512-fitted bitmap and the full-size rotated copy; it
     * must invoke processed, since that is what clears isProcessing and lets the next frame in.
     */
    internal abstract fun processImage(resizedBmp: Bitmap, originalBmp: Bitmap, processed: () -> Unit)

    open fun toggleLight() {
        val cameraControl = camera!!.cameraControl
        // TorchState.OFF has the value 0, so the torch is enabled when currently off and disabled
        // otherwise.
        cameraControl.enableTorch(camera!!.cameraInfo.torchState.value == 0)
    }

    protected abstract fun cropSize(): Int?

    protected abstract fun updateVariables()


    /**
     * Our custom analysis class.
     * All we need to do is override the function `analyze` with our desired operations.
     */
    internal inner class FaceAnalyzer: ImageAnalysis.Analyzer {
        // Reused for every frame; allocated from the first frame's size, which assumes later
        // frames keep the same size.
        private var bitmapBuffer: Bitmap? = null
        // True while one frame is in processImage; extra frames are not analyzed meanwhile.
        val isProcessing: AtomicBoolean = AtomicBoolean(false)

        @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
        override fun analyze(image: ImageProxy) {
            // Register screens skip analysis; their frames fall through to the close at the end.
            if(!isRegisterActivity()) {
                if (ready) {
                    if(!isProcessing.get()) {
                        isProcessing.set(true)
                        // use closes the frame when the block ends, since the pixels are copied
                        // out first.
                        image.use {
                            //Posso iniciar o timer
                            recognizeTimer.start()

                            if (bitmapBuffer == null) {
                                bitmapBuffer = Bitmap.createBitmap(
                                    image.width,
                                    image.height,
                                    Bitmap.Config.ARGB_8888
                                )
                            }
                            // The RGBA plane is copied into the shared buffer, then duplicated so
                            // later frames can overwrite the buffer without changing this one.
                            bitmapBuffer!!.copyPixelsFromBuffer(image.planes[0].buffer)
                            val frameCopy =
                                bitmapBuffer!!.copy(bitmapBuffer!!.config, false)

                            recognizeTimer.addLap("toBitmap")

                            // rotated
                            val rotatedBit = ImageUtils.shared
                                .rotate(
                                    frameCopy!!,
                                    getRotationConstant(image.imageInfo.rotationDegrees)
                                )

                            // Full-size rotated copy that processImage receives as the original,
                            // separate from the reduced bitmap fitted below.
                            val unprocessedBit = rotatedBit?.copy(rotatedBit.config, false)


                            recognizeTimer.addLap("rotated")

                            // fitBitmap returns the fitted bitmap with the scale ratio applied,
                            // which is forwarded to landmarkView for coordinate mapping.
                            val info = ImageUtils.shared
                                .fitBitmap(rotatedBit!!, imageSizeToProcess, imageSizeToProcess, true)

                            val resizedBmp = info.first!!
                            val processedImageScaleRatio = info.second!!.toFloat()

                            reducedScaleToProcess = imageSizeToProcess.toFloat() / (image.width)

                            //Atualizando transforms
                            landmarkView.setViewTransform(
                                landmarkView.width,
                                landmarkView.height,
                                resizedBmp!!.getWidth(),
                                resizedBmp.getHeight(),
                                lensFacing,
                                processedImageScaleRatio
                            )
                            // Tells FileUtils which lens produced the current frame.
                            FileUtils.sharedPath = if(lensFacing == CameraSelector.LENS_FACING_BACK) LibConstants.CAMERA.TRASEIRA else LibConstants.CAMERA.FRONTAL
                            if(unprocessedBit != null) {
                                // Processing leaves the analyzer thread, so analyze returns right
                                // away; later frames are skipped until the callback clears
                                // isProcessing.
                                lifecycleScope.launch(Dispatchers.Default) {
                                    processImage(resizedBmp, unprocessedBit) {
                                        isProcessing.set(false)
                                    }
                                }
                            }

                        }
                    } else if (storeAuditImagesAvaiable) {

                        // The audit stopwatch starts with the first frame in an empty buffer, so
                        // it times a full fill.
                        if (cameraImages.isEmpty()) {
                            auditTimer.start()
                        }

                        image.use {
                            if (bitmapBuffer == null) {
                                bitmapBuffer = Bitmap.createBitmap(
                                        image.width,
                                        image.height,
                                        Bitmap.Config.ARGB_8888
                                )
                            }
                            bitmapBuffer!!.copyPixelsFromBuffer(image.planes[0].buffer)
                            // Audit frames are stored unrotated with their rotationDegrees, so
                            // rotation can be applied later.
                            val unprocessedBit = bitmapBuffer!!.copy(bitmapBuffer!!.config, false)

                            cameraImages.addBitmap(unprocessedBit!!, image.imageInfo.rotationDegrees)
                            auditTimer.addLap("Pegando ${cameraImages.getSize()}º imagem")

                            // At auditBufferSize frames (4) capture turns itself off; something
                            // else must set storeAuditImagesAvaiable again to collect another set.
                            if (cameraImages.isFull()) {
                                storeAuditImagesAvaiable = false
                                auditTimer.stop()
                                Log.d("TIMER", auditTimer.toString())
                            }
                            // Counts down once per stored frame until zero; e.g. a latch made with
                            // count 4 is released by the fourth stored frame.
                            if(this@CameraFragment::countDownAudit.isInitialized && countDownAudit.count != 0L) {
                                countDownAudit.countDown()
                            }
                        }
                    }
                }
            }
            // Releases frames that none of the branches above consumed, register screens' included.
            // With STRATEGY_KEEP_ONLY_LATEST, a frame left open stops further frames from reaching
            // the analyzer.
            image.close()
        }
    }

    @SuppressLint("UnsafeExperimentalUsageError", "UnsafeOptInUsageError")
    private fun getRotationConstant(rotationDegrees: Int?): Int {
        // Maps CameraX rotation degrees to Surface constants for ImageUtils.rotate; e.g. 270 gives
        // ROTATION_270, while null or any other value gives ROTATION_0.
        return when (rotationDegrees) {
            90 -> Surface.ROTATION_90
            180 -> Surface.ROTATION_180
            270 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }
    }

    private fun setClickLight(lightSwitch: FloatingActionButton?) {
        lightSwitch?.setOnClickListener {
            toggleLight()
            // enableTorch is asynchronous: the state read here is still the one before the toggle.
            when (camera!!.cameraInfo.torchState.value) {
                TorchState.OFF -> {
                    lightSwitch.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_highlight_on))
                }
                else -> {
                    lightSwitch.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_baseline_highlight_off))
                }
            }
        }



    }

    /**
     * Writes the view directly instead of going through the main dispatcher, so callers must
     * already be on the UI thread; null shows an empty text.
     */
    fun setBottomText(text: String?) {
        if (text != null) {
            bottomText.text = text
        } else {
            bottomText.text = ""
        }
    }
}
