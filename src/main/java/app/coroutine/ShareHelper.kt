package app.coroutine

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.archive.Logger2
import app.coroutine2.ScopedContinuation
import app.coroutine2.UnitContinuation
import app.device.DeviceUtils
import app.media.feedback.VibrationHelper
import app.notification4.BaseNotificationHelper
import app.notification4.MainNotifications
import app.notification4.NotificationCallback
import app.notification4.NotificationHelper
import app.notification4.ChannelNotificationHelper
import app.schedule.NotificationScheduler
import app.sound.SoundPlayer
import helpers.ToastUtils
import app.ui.util2.FileUtils
import com.ralvenex.uniteidentityprovider.CommonIntents
import com.ralvenex.uniteidentityprovider.models.Link
import com.dorsaza.app.digistatmobile.notification.swipe.DGMExtraNotificationSwipeReceiver
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.TypeParameterDescriptor
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.NameResolver
import kotlin.reflect.jvm.internal.impl.name.ClassId
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.serialization.deserialization.NameResolverUtilKt
import kotlin.reflect.jvm.internal.impl.resolve.InlineClassesUtilsKt
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt
import kotlin.reflect.jvm.internal.impl.resolve.scopes.DescriptorKindFilter
import kotlin.reflect.jvm.internal.impl.resolve.scopes.ResolutionScope
import kotlin.reflect.jvm.internal.impl.types.KotlinType
import kotlin.reflect.jvm.internal.impl.types.typeUtil.TypeUtilsKt

object ShareHelper {

    const val NO_FLAGS = 0

    /**
     * A compiled suspend block builds itself. Otherwise the wrapper type depends only on whether
     * the completion's context is empty.
     */
    @JvmStatic
    fun createCoroutine(
        receiver: Continuation<Any?>,
        completion: Continuation<Any?>,
        block: (Any?, Continuation<Any?>) -> Any?
    ): Continuation<Any?> {
        // The cast treats block as a suspend lambda with a receiver; the continuation returned
        // runs it with receiver when first resumed and is not yet wrapped by any interceptor.
        @Suppress("UNCHECKED_CAST")
        return (block as suspend Any?.() -> Any?).createCoroutineUnintercepted(receiver, completion) as Continuation<Any?>
    }

    @JvmStatic
    fun buildCommandUrl(packageName: String, command: String): String {
        return "digistatmobile://query?module=" + packageName + "&command=" + command
    }

    @JvmStatic
    fun buildQueryUrl(
        packageName: String,
        keyValues: HashMap<String, String>
    ): String {
        if (keyValues.isEmpty()) {
            return "digistatmobile://query?module=" + packageName
        } else {
            val sb = StringBuilder()
            for (key in keyValues.keys) {
                sb.append("&" + key + "=" + keyValues[key])
            }
            return "digistatmobile://query?module=" + packageName + sb.toString()
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <E : CoroutineContext.Element> getElement(element: CoroutineContext.Element, key: CoroutineContext.Key<E>): E? =
        if (element.key == key) element as E else null

    @JvmStatic
    fun getClassId(resolver: NameResolver, index: Int): ClassId =
        NameResolverUtilKt.getClassId(resolver, index)

    @JvmStatic
    fun getContributedDescriptors(scope: ResolutionScope, kindFilter: DescriptorKindFilter, mask: Int): Collection<*> {
        // bit 0 of the mask selects the default kind filter
        val filter = if ((mask and 1) != 0) DescriptorKindFilter.ALL else kindFilter
        // The name filter accepts every name, so only the kind filter limits the result; mask 3
        // selects ALL, mask 2 keeps kindFilter.
        return scope.getContributedDescriptors(filter) { true }
    }

    @JvmStatic
    fun getName(resolver: NameResolver, index: Int): Name =
        NameResolverUtilKt.getName(resolver, index)

    @JvmStatic
    fun createNotificationHelper(context: Context): BaseNotificationHelper {
        // Three outcomes: swipe-capable devices passing the level-26 check get MainNotifications,
        // other devices passing it get ChannelNotificationHelper, and the rest get the plain
        // NotificationHelper.
        if (FileUtils.isSdkAtLeast(context, 26)) {
            if (DeviceUtils.supportsSwipeNotifications()) {
                val helper = MainNotifications(context)
                // The fields are cleared before fresh instances are assigned, so nothing from a
                // previous setup stays attached.
                helper.swipeReceiver = null
                helper.audioPlayer = null
                helper.vibrator = null
                helper.audioPlayer = SoundPlayer(context)
                val vibrationHelper = VibrationHelper(context)
                helper.vibrator = vibrationHelper
                // The vibration helper is stored on the notification helper before it is
                // initialized.
                vibrationHelper.initialize()
                val swipeReceiver = DGMExtraNotificationSwipeReceiver(
                    helper.context, "M3_TAG_SWIPE", NotificationCallback(helper)
                )
                helper.swipeReceiver = swipeReceiver
                // The receiver is stored on the helper before tracking starts, and the scheduler
                // is set up only on this swipe path.
                swipeReceiver.startTracking()
                NotificationScheduler.initialize(context)
                return helper
            }
            val helper = ChannelNotificationHelper(context)
            helper.soundPlayer = null
            helper.vibrator = null
            helper.soundPlayer = SoundPlayer(context)
            val vibrationHelper = VibrationHelper(context)
            helper.vibrator = vibrationHelper
            vibrationHelper.initialize()
            return helper
        }
        return NotificationHelper(context)
    }

    /**
     * If the continuation is not interceptable, the argument itself is returned.
     */
    @JvmStatic
    fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> =
        continuation.intercepted()

    @JvmStatic
    fun isCollaborationChatInstalled(context: Context): Boolean {
        // Either of the two package names counts; both are checked through the application
        // context.
        return FileUtils.isPackageInstalled(context.applicationContext, "com.ralvenex.collaboration_chat")
                || FileUtils.isPackageInstalled(context.applicationContext, "com.ralvenex.collaboration_chat.private")
    }

    @JvmStatic
    fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
        if (element.key == key) EmptyContext else element

    @JvmStatic
    fun plus(context: CoroutineContext, element: CoroutineContext.Element): CoroutineContext =
        if (context === EmptyContext) {
            element
        } else {
            // The fold starts from element and appends each entry of context after dropping any
            // same-key entry. Example: element A (key k1) plus [B (k2), A2 (k1)] gives [A, B],
            // then removing k1 leaves B, so the result is [B, A2].
            context.fold<CoroutineContext>(element) { acc, item ->
                // drop any element with the same key before appending
                val filteredContext = acc.minusKey(item.key)
                if (filteredContext === EmptyContext) item
                else CombinedContext(filteredContext, item)
            }
        }

    /**
     * Returns true for an inline class other than kotlin.Result. A type
     * parameter is judged by its upper bound, and anything else is false.
     */
    @JvmStatic
    fun isUnitReturning(s: KotlinType): Boolean {
        val descriptor = s.constructor.declarationDescriptor
        return if (descriptor != null && InlineClassesUtilsKt.isInlineClass(descriptor) && DescriptorUtilsKt.getFqNameSafe(
                descriptor as ClassDescriptor
            ) != StandardNames.RESULT_FQ_NAME
        ) {
            true
        } else {
            // Reached for a non-inline class and also for kotlin.Result; only a type parameter
            // continues, and its representative upper bound is checked by recursion, so T bounded
            // by an inline class gives true.
            val parameter = s.constructor.declarationDescriptor as? TypeParameterDescriptor ?: return false
            return isUnitReturning(TypeUtilsKt.getRepresentativeUpperBound(parameter))
        }
    }

    @JvmStatic
    fun sendText(context: Context, text: String) {
        Logger2.debug("e", "sendTextIntent: text=" + text)
        val intent = Intent()
        intent.setAction("android.intent.action.SEND")
        intent.setType("text/plain")
        intent.putExtra("android.intent.extra.TEXT", text)
        try {
            // Any exception from starting the chooser is logged, and a toast shows a resource
            // string followed by the exception message.
            context.startActivity(Intent.createChooser(intent, context.getString(2131952565)))
        } catch (e: Exception) {
            Logger2.error("e", e.message)
            ToastUtils.show(context, context.getString(2131952562) + e.message)
        }
    }

    @JvmStatic
    fun viewImage(context: Context, file: File) {
        val intent = Intent()
        intent.setAction("android.intent.action.VIEW")
        // getUriForFile runs outside the try, so an exception it throws, for example for a file
        // outside the provider's configured paths, reaches the caller.
        intent.setDataAndType(
            FileProvider.getUriForFile(context, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", file),
            "image/*"
        )
        // FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION
        intent.addFlags(268435457)
        // Failures are handled as in sendText, but with a different log message.
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(2131952565)))
        } catch (e: Exception) {
            Logger2.error("e", "shareScreenshot: ERR! " + e.message)
            ToastUtils.show(context, context.getString(2131952562) + e.message)
        }
    }

    @JvmStatic
    fun shareScreenshotWithLink(
        context: Context,
        linkText: String,
        params: HashMap<String, String>,
        moduleId: String,
        moduleName: String,
        file: File
    ) {
        Logger2.debug("e", "shareScreenshotUnite: linkText=" + linkText)
        Logger2.debug("e", "shareScreenshotUnite: url params size=" + params.size)
        Logger2.debug("e", "shareScreenshotUnite: moduleID=" + moduleId)
        Logger2.debug("e", "shareScreenshotUnite: moduleName=" + moduleName)
        val list = ArrayList<Link>()
        // moduleId becomes the module of the link URL, and the screenshot is passed as a content
        // URI from the same provider used by viewImage.
        list.add(Link(linkText, buildQueryUrl(moduleId, params)))
        CommonIntents.shareAlert(
            context,
            FileProvider.getUriForFile(context, "com.dorsaza.app.digistatmobile.provider.DGMFileProvider", file), list,
            "", moduleName
        )
    }

    @JvmStatic
    fun startLinkShare(
        context: Context,
        linkText: String,
        moduleId: String,
        moduleName: String,
        params: HashMap<String, String>
    ) {
        Logger2.debug("e", "startLinkShareUnite: linkText=" + linkText)
        Logger2.debug("e", "shareScreenshotUnite: url params size=" + params.size)
        Logger2.debug("e", "startLinkShareUnite: moduleID=" + moduleId)
        Logger2.debug("e", "startLinkShareUnite: moduleName=" + moduleName)
        val list = ArrayList<Link>()
        list.add(Link(linkText, buildQueryUrl(moduleId, params)))
        // Same link as shareScreenshotWithLink, but the null URI shares no image.
        CommonIntents.shareAlert(context, null, list, "", moduleName)
    }

    @JvmStatic
    fun runSuspendBlock(
        block: (Any?, Continuation<Any?>) -> Any?,
        param: Any?,
        continuation: Continuation<Any?>,
    ): Any? {
        val context = continuation.context
        // The check compares by identity with app.coroutine.EmptyContext, so any other context
        // object takes the ScopedContinuation path.
        val completion: Continuation<Any?> =
            if (context === EmptyContext) UnitContinuation(continuation) else ScopedContinuation(continuation, context)
        // block is called directly with param and the wrapper, and its raw return value is passed
        // back unchanged.
        return block.invoke(param, completion)
    }
}
