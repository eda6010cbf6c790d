/*
 * Top-level helpers: byte packing and parsing (hex address packets, write and time commands, frame
 * checks, endian reads, UUIDs), timing wrappers, Koin module and view model lookup, view
 * animations, notifications and coroutine launch shortcuts. The functions share no state except
 * the mutable `scanner` field, which `stopScanning` reads, finalizes and sets back to null. The
 * fade helpers build on `createFadeAnimator` and `createAnimatorListener`, and `getViewModelOf`
 * resolves through `Koin.getViewModel`, which uses `timeWithResult` when debug logging is on.
 */
package app.animation.callbacks

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope

import app.scan.timeout.WalletMode
import app.util.HexUtils
import koin.core.KoinApplication
import koin.viewmodel.DefaultViewModelFactory
import koin.viewmodel.ViewModelParameters

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException
import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.androidx.viewmodel.dsl.setIsViewModel
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.context.GlobalContext
import org.koin.core.definition.BeanDefinition
import org.koin.core.logger.Level
import org.koin.core.module.Module
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.ScopeDefinition

/**
 * Process-wide slot for the current scan; stopScanning accepts its candidate, stops the BLE scan
 * with it as the callback, then resets it to null.
 */
@JvmField
var scanner: WalletMode.Scanner? = null

/**
 * Decodes the hex receiver and emits a 2-byte header (1, 8), the first eight decoded bytes, and
 * the ninth byte when present. Example: "0102030405060708" gives 10 bytes 01 08 01..08; nine or
 * more decoded bytes give 11 bytes, and anything past the ninth is dropped. Fewer than eight bytes
 * throws IllegalArgumentException.
 */
fun String.buildAddressPacket(): ByteArray {
    val byteArray = HexUtils.hexToBytes(this)
    if (byteArray.size < 8) throw IllegalArgumentException()
    // Payload of 8 or 9 bytes plus the 2 header bytes.
    val response = ByteArray((if (byteArray.size > 8) 9 else 8) + 2)

    response[0] = 1
    response[1] = 8

    System.arraycopy(byteArray, 0, response, 2, 8)

    if (byteArray.size > 8) {
        response[10] = byteArray[8]
    }
    return response
}

/**
 * Fills a 12-byte little-endian buffer: opcode 0x16, the receiver cut to its low 16 bits, then the
 * decoded data from offset 3. Example: 0x0102.buildWriteCommand("AABB") gives 16 02 01 AA BB
 * followed by seven zero bytes. Data decoding to more than 9 bytes makes put throw
 * BufferOverflowException.
 */
fun Int.buildWriteCommand(data: String): ByteArray {
    return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x16)
            .putShort(this.toShort())
            .put(HexUtils.hexToBytes(data)).array()
}

/**
 * Seven bytes: 0x03, the receiver as a 4-byte little-endian int, then two zero bytes; for example
 * 1 becomes 03 01 00 00 00 00 00.
 */
fun Int.packTimeCommand(): ByteArray {
    return ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x03)
            .putInt(this)
            .put(0x00)
            .put(0x00).array()
}

/**
 * Compares byte by byte from index 0; an empty prefix always matches, and a prefix longer than the
 * array never does.
 */
fun ByteArray.startsWith(prefix: ByteArray): Boolean {
    if (size < prefix.size) return false
    for (i in prefix.indices) {
        if (this[i] != prefix[i]) return false
    }
    return true
}

/**
 * Each check tests the first byte and a terminal byte; the size guard comes first so short arrays
 * return false instead of throwing.
 */
val ByteArray.isFrame23End1 get() = size >= 4 && this[0] == 23.toByte() && this[3] == 1.toByte()
val ByteArray.isFrame23End4 get() = size >= 4 && this[0] == 23.toByte() && this[3] == 4.toByte()
val ByteArray.isFrameStart4End1 get() = size >= 8 && this[0] == 4.toByte() && this[7] == 1.toByte()
val ByteArray.isFrameStart4End4 get() = size >= 8 && this[0] == 4.toByte() && this[7] == 4.toByte()

/**
 * Reads bytes 1 and 2 as an unsigned big-endian value; masking with 0xFFFF maps a negative short
 * to 0..65535. Example: bytes 01 02 at index 1 give 258. Arrays shorter than 3 bytes make wrap
 * throw.
 */
val ByteArray.bigEndianShort
    get() = ByteBuffer.wrap(this, 1, 2).order(ByteOrder.BIG_ENDIAN).asShortBuffer()
            .get().toInt() and 0xFFFF

/**
 * Reads bytes 3 and 4 little-endian, so 01 02 there gives 0x0201 = 513; needs at least 5 bytes.
 */
val ByteArray.littleEndianShort
    get() = ByteBuffer.wrap(this, 3, 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            .get().toInt() and 0xFFFF

/**
 * Assembles eight bytes low byte first; each byte is masked to 0..255 before shifting so sign
 * extension cannot smear ones into higher bits. Infix `and` and `shl` apply left to right, so each
 * term is (byte and 0xFF) shl n. Too few bytes returns 0, which looks the same as a stored zero.
 */
fun ByteArray.readLittleLong(offset: Int): Long {
    if (size < offset + 8) return 0L
    return (this[offset + 0].toLong() and 0xFF) or
            (this[offset + 1].toLong() and 0xFF shl 8) or
            (this[offset + 0 + 2].toLong() and 0xFF shl 16) or
            (this[offset + 0 + 3].toLong() and 0xFF shl 24) or
            (this[offset + 0 + 4].toLong() and 0xFF shl 32) or
            (this[offset + 0 + 5].toLong() and 0xFF shl 40) or
            (this[offset + 0 + 6].toLong() and 0xFF shl 48) or
            (this[offset + 0 + 7].toLong() and 0xFF shl 56)

}

/**
 * Same scheme over four bytes; bytes 01 00 00 80 give 0x80000001, a negative Int, because bit 31
 * is set.
 */
fun ByteArray.readLittleInteger(offset: Int): Int {
    if (size < offset + 4) return 0
    return (this[offset].toInt() and 0xFF) or
            (this[offset + 1].toInt() and 0xFF shl 8) or
            (this[offset + 2].toInt() and 0xFF shl 16) or
            (this[offset + 3].toInt() and 0xFF shl 24)
}

/**
 * ByteBuffer defaults to big-endian, so the first eight bytes become the most significant half of
 * the UUID and the next eight the least; null when fewer than 16 bytes remain.
 */
fun ByteArray.readUuid(offset: Int): UUID? {
    if (offset + 16 > this.size) return null
    val buffer = ByteBuffer.wrap(this, offset, this.size - offset)
    return UUID(buffer.long, buffer.long)
}

/**
 * Elapsed time comes from System.nanoTime and is converted to fractional milliseconds; if code
 * throws, no timing is returned.
 */
fun <T> timeWithResult(code: () -> T): Pair<T, Double> {
    val start = System.nanoTime()
    val result = code()
    val elapsedMs = (System.nanoTime() - start) / 1_000_000.0
    return result to elapsedMs
}

/**
 * Same nanoTime measurement, discarding the block's result.
 */
fun measureTimeMillis(code: () -> Unit): Double {
    val start = System.nanoTime()
    code.invoke()
    return (System.nanoTime() - start) / 1_000_000.0
}

/**
 * Creates the module with the given flags and runs the declaration block on it before handing it
 * back.
 */
fun declareModule(
        eagerCreation: Boolean = false,
        allowOverride: Boolean = false,
        moduleDeclaration: Module.() -> Unit
): Module {
    val module = Module(eagerCreation, allowOverride)
    module.moduleDeclaration()
    return module
}

fun definitionParametersOf(vararg parameters: Any?): DefinitionParameters {
    // More than five arguments fails the check with IllegalStateException before parametersOf is
    // reached.
    check(parameters.size <= 5) { "Can't build DefinitionParameters for more than 5 arguments" }
    return parametersOf(*parameters)
}

/**
 * API 23+ uses the typed lookup; older versions look up by name and the safe cast yields null when
 * the service is not an AlarmManager.
 */
val Context.alarmManager: AlarmManager?
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getSystemService(AlarmManager::class.java)
        } else getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    }

// Suspends and rethrows the exception after a round trip through the default dispatcher
suspend fun dispatchException(e: Exception) {
    // Returning COROUTINE_SUSPENDED tells the caller that resumption happens later from the
    // Runnable; intercepted() routes that resumption through the continuation's own dispatcher, so
    // the exception surfaces back in the caller's context.
    suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
        Dispatchers.Default.dispatch(continuation.context, Runnable {
            continuation.intercepted().resumeWithException(e)
        })
        COROUTINE_SUSPENDED
    }
}

/**
 * Alpha is reset to 0 and the view made visible before the 600 ms animation so it fades from fully
 * transparent; the listener replaces any listener on the view's shared ViewPropertyAnimator.
 */
fun fadeIn(view: View, listener: Animator.AnimatorListener?) {
    view.alpha = 0f
    view.visibility = View.VISIBLE
    view.animate().alpha(1f).setDuration(600L).setListener(listener)
}

/**
 * Only alpha changes over 300 ms; visibility stays as is, so hiding the view is left to the
 * listener.
 */
fun fadeOut(view: View, listener: Animator.AnimatorListener?) {
    view.animate().alpha(0f).setDuration(300L).setListener(listener)
}

/**
 * Views are made visible first so the alpha animation, which starts from 0, can be seen; the
 * started set is returned so callers can cancel it or add listeners.
 */
fun Array<out View>.appear(appearDuration: Long, changeVisibility: Boolean = true): AnimatorSet {
    // When changeVisibility is false, visibility is left unchanged and only alpha animates.
    if (changeVisibility) {
        for (view in this) {
            view.visibility = View.VISIBLE
        }
    }
    val fadeInAnimator = createFadeAnimator(0f, 1f, appearDuration)
    fadeInAnimator.start()
    return fadeInAnimator
}

/**
 * Views are set to GONE only in the end callback, after the fade has finished, so they stay in
 * layout while fading.
 */
fun Array<out View>.disappear(disappearDuration: Long, changeVisibility: Boolean = true): AnimatorSet {
    val fadeOutAnimator = createFadeAnimator(1f, 0f, disappearDuration)
    if (changeVisibility) fadeOutAnimator.addListener(createAnimatorListener(onEnd = {
        for (view in this) {
            view.visibility = View.GONE
        }
    }))
    fadeOutAnimator.start()
    return fadeOutAnimator
}

/**
 * Builds one alpha ObjectAnimator per view and groups them to run in parallel; the set is not
 * started, and an empty array gives an empty set.
 */
fun <T : View> Array<out T>.createFadeAnimator(
        fromAlpha: Float,
        toAlpha: Float,
        durationMs: Long
): AnimatorSet {
    val fadeAnimators = map { view ->
        ObjectAnimator.ofFloat(view, "alpha", fromAlpha, toAlpha)
                .setDuration(durationMs)
    }
    return AnimatorSet().apply {
        playTogether(fadeAnimators)
    }
}

/**
 * Pivots are set before animating so scaling happens around that point, by default the top-left
 * corner; each view takes its duration from the platform medium animation time.
 */
fun Array<out View>.zoom(
        fromScaleX: Float,
        toScaleX: Float,
        fromScaleY: Float,
        toScaleY: Float,
        pivotX: Float = 0f,
        pivotY: Float = 0f
) {
    forEach { view ->
        view.pivotX = pivotX
        view.pivotY = pivotY
    }
    val scaleXAnimator = this.map { view ->
        ObjectAnimator.ofFloat(view, "scaleX", fromScaleX, toScaleX)
                .apply {
                    duration = view.context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
                }
    }
    val scaleYAnimator = this.map { view ->
        ObjectAnimator.ofFloat(view, "scaleY", fromScaleY, toScaleY)
                .apply {
                    duration = view.context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()
                }
    }
    val animatorSet = AnimatorSet().apply {
        // A mutable copy lets the Y animators join the X ones, so both axes of every view start
        // together in one set.
        val concurrent = scaleXAnimator.toMutableList<Animator>()
        concurrent.addAll(scaleYAnimator)
        playTogether(concurrent)
    }
    // The set is started here and not returned, so callers cannot cancel or observe it.
    animatorSet.start()
}

/**
 * rotationBy adds to the current rotation, so two calls with 180 bring a view back to its starting
 * orientation.
 */
fun Array<out View>.rotate(degrees: Float = 180f) {
    for (view in this) {
        view.animate().rotationBy(degrees)
                .setDuration(view.context.resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
    }
}

/**
 * Every callback defaults to a no-op, so callers pass only the ones they need.
 */
fun createAnimatorListener(
        onRepeat: () -> Unit = {},
        onEnd: () -> Unit = {},
        onCancel: () -> Unit = {},
        onStart: () -> Unit = {}
    ): Animator.AnimatorListener = AnimatorCallbackListener(onRepeat, onEnd, onCancel, onStart)

/**
 * The same lambda is attached to each view; it receives whichever view was clicked.
 */
fun <T : View> Array<out T>.setOnClickListener(listener: (View) -> Unit) {
    for (view in this) {
        view.setOnClickListener(listener)
    }
}

/**
 * Copying the current attributes first keeps all other window settings and changes only the size;
 * the background is then set to a fully transparent color.
 */
fun Window.setWidthAndHeight(width: Int, height: Int) {
    val attributes = WindowManager.LayoutParams()
    attributes.copyFrom(getAttributes())
    attributes.width = width
    attributes.height = height
    setAttributes(attributes)
    setBackgroundDrawable(ColorDrawable(Color.parseColor("#00ffffff")))
}

/**
 * Returns null when the key is absent from the named preferences file.
 */
fun Context.getStringFromSharedPreferences(storageKey: String, mode: Int, valueKey: String): String? =
        this.getSharedPreferences(storageKey, mode).getString(valueKey, null)

/**
 * Posts a notification that opens the app's launch activity; nothing happens when no
 * NotificationManager is available. On API 26+ the channel is created only if missing, named after
 * its id, so an existing channel keeps its own settings. Notification id 0 and request code 0 with
 * FLAG_CANCEL_CURRENT mean each call replaces the previous notification and pending intent from
 * this helper.
 */
fun showNotification(
        context: Context,
        notificationChannelId: String,
        notificationTitle: String,
        notificationText: String,
        icon: Int
) {
    val notificationManager: NotificationManager? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        context.getSystemService(NotificationManager::class.java)
    } else {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
    }
    notificationManager?.also { notificationManager ->
        val notificationIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = notificationManager.getNotificationChannel(notificationChannelId)
            if (notificationChannel == null) {
                val notificationChannel = NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT)
                // No delay, 350 ms on, 200 ms off, 350 ms on.
                val vibrationPattern = longArrayOf(0, 350, 200, 350)
                notificationChannel.vibrationPattern = vibrationPattern
                notificationChannel.enableVibration(true)
                notificationManager.createNotificationChannel(notificationChannel)
            }
        }
        val notificationBuilder = NotificationCompat.Builder(context, notificationChannelId)
                .setSmallIcon(icon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(pendingIntent)
                .setVibrate(longArrayOf(0, 350, 200, 350))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        notificationManager.notify(0, notificationBuilder.build())
    }
}

/**
 * The candidate is accepted before resultCallback is cleared and the scan stopped; with no active
 * scanner this does nothing.
 */
fun stopScanning() {
    val current = scanner
    if (current != null) {
        current.elapsedMs()
        val candidate = current.candidate
        if (candidate != null) {
            // The formatted summary is built but not used
            String.format(
                    "${current.elapsedMs()}ms | Accepted On close: %s: %.2fm / %.2fm",
                    candidate.device.name, candidate.distance, candidate.threshold
            )
            current.acceptCandidate()
        }
        current.resultCallback = null
        val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
        if (defaultAdapter != null) {
            defaultAdapter.bluetoothLeScanner?.stopScan(current)
            defaultAdapter.cancelDiscovery()
        }
        scanner = null
    }
}

/**
 * Reads the Koin instance registered in GlobalContext.
 */
fun getKoinInstance(): Koin = GlobalContext.get()

/**
 * Uses the component's own Koin when it is a KoinComponent, otherwise the global one.
 */
fun ComponentCallbacks.getKoin(): Koin =
        if (this is KoinComponent) this.getKoin() else GlobalContext.get()

/**
 * The receiver is cast to ComponentCallbacks, so a LifecycleOwner that is not one throws
 * ClassCastException; passing null as the store source makes the owner supply the store.
 */
fun <T : ViewModel> LifecycleOwner.getViewModelOf(
        clazz: KClass<T>, qualifier: Qualifier?,
        parameters: (() -> DefinitionParameters)?
): T = (this as ComponentCallbacks).getKoin().getViewModel(
        ViewModelParameters(clazz, this, qualifier, null, parameters)
)

// The store comes from the explicit source if given, else from the owner as FragmentActivity or Fragment
fun <T : ViewModel> Koin.getViewModel(
        parameters: ViewModelParameters<T>
): T {
    val owner = parameters.owner
    val from = parameters.from
    val vmStore: ViewModelStore = if (from != null) {
        from.invoke().viewModelStore
    } else if (owner is FragmentActivity) {
        owner.viewModelStore
    } else if (owner is Fragment) {
        owner.viewModelStore
    } else {
        throw IllegalStateException("Can't getByClass ViewModel '${parameters.clazz}' on $owner" +
                " - Is not a FragmentActivity nor a Fragment neither a valid ViewModelStoreOwner")
    }

    // The factory resolves from Koin's root scope; ViewModelProvider reuses an instance already
    // held in the store, so the factory runs only on the first request per key.
    val viewModelProvider = ViewModelProvider(vmStore, DefaultViewModelFactory(getScope(ScopeDefinition.ROOT_SCOPE_ID), parameters))
    val javaClass = parameters.clazz.java
    // Both branches perform the same lookup; the debug branch also logs and times it.
    return if (KoinApplication.logger.isAt(Level.DEBUG)) {
        KoinApplication.logger.debug("!- ViewModelProvider getting instance")
        val (value, duration) = timeWithResult {
            val qualifier = parameters.qualifier
            // The qualifier string becomes the store key, so one class can hold several instances
            // in one store; without it the provider uses its default class-based key.
            if (qualifier != null) viewModelProvider.get(qualifier.toString(), javaClass) else viewModelProvider.get(javaClass)
        }
        KoinApplication.logger.debug("!- ViewModelProvider got instance in $duration")
        value
    } else {
        val qualifier = parameters.qualifier
        if (qualifier != null) viewModelProvider.get(qualifier.toString(), javaClass) else viewModelProvider.get(javaClass)
    }
}

/**
 * Delegates to Koin's setIsViewModel on this definition.
 */
fun BeanDefinition<*>.markAsViewModel() = setIsViewModel()

/**
 * lifecycleScope cancels the job when the owner's lifecycle is destroyed.
 */
fun LifecycleOwner.launchInScope(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
): Job {
    return lifecycleScope.launch(context, start, block)
}

/**
 * viewModelScope cancels the job when the ViewModel is cleared.
 */
fun ViewModel.launchInViewModel(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit
): Job {
    return viewModelScope.launch(context, start, block)
}
