package app.util3

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.analytics.recorder.EventRecorder
import app.analytics.recorder.EventRecorderBuilder
import app.archive.Logger2
import app.diary.model.ChartWidgetConfig
import app.diary.model.DomainItem
import app.diary.model.ParameterAPISourceValidationType
import app.diary.model.WidgetParameterConfig
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.formula.view.FormulaItemView
import app.formula.view.OperandItemView
import app.formula.view.OperatorItemView
import app.tracking.Tracker
import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ParameterDTO
import com.dorsaza.commonlib.media.UMSMediaPlayer
import core.DomainItemContainer
import storage.EventStorage
import java.io.File

/**
 * Shared flags and helpers of the app: media durations, downloaded APK files and their
 * manifests, the online pages' share links and widget filters, and the analytics start.
 */
object AppUtils {
    private const val TAG = "AppUtils"
    private const val APK_FOLDER = "apk"

    /** Kind of an online page, by the widgets it holds. */
    enum class ReportType {
        UNKNOWN, WIDGETS, LABORATORY, MICROBIOLOGY
    }

    @JvmField
    @Volatile
    var logEnabled: Boolean = false

    @JvmField
    @Volatile
    var debugMode: Boolean = false

    @JvmField
    @Volatile
    var ackEnabled: Boolean = false

    /** Formats a duration in seconds as m:ss, or h:mm:ss from one hour up. */
    @JvmStatic
    fun formatDuration(seconds: Int): String = UMSMediaPlayer.formatTime(seconds * 1000L)

    /** Playing time of a media file in milliseconds; 0 when it cannot be read. */
    @JvmStatic
    fun getVideoDurationMs(context: Context?, uri: Uri?): Int {
        if (context == null || uri == null) return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() ?: 0
        } catch (e: Exception) {
            Logger2.warn(TAG, "getVideoDurationMs: $uri: ${e.message}")
            0
        } finally {
            try {
                retriever.release()
            } catch (ignored: Exception) {
            }
        }
    }

    /** Playing time of the media file at a path, in whole seconds. */
    @JvmStatic
    fun getVideoDurationSeconds(context: Context?, path: String?): Int {
        if (path.isNullOrEmpty()) return 0
        return getVideoDurationMs(context, Uri.fromFile(File(path))) / 1000
    }

    /** Folder of the downloaded APK files and their manifests. */
    @JvmStatic
    fun getApkDirectory(context: Context): String {
        val dir = File(context.filesDir, APK_FOLDER)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir.absolutePath
    }

    @JvmStatic
    fun getApkPath(context: Context, name: String?, version: String?): String =
        File(getApkDirectory(context), "${name}_$version.apk").absolutePath

    @JvmStatic
    fun getManifestPath(context: Context, name: String?, version: String?): String =
        File(getApkDirectory(context), "${name}_$version.json").absolutePath

    /** Makes a new empty manifest file for the APK of that name and version. */
    @JvmStatic
    fun createApkManifestFile(context: Context, name: String?, version: String?): File {
        val file = File(getManifestPath(context, name, version))
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        return file
    }

    /** Deletes the file at a path; true if it is gone. */
    @JvmStatic
    fun deleteFileUri(context: Context?, path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        val file = File(path)
        val ret = !file.exists() || file.delete()
        Logger2.debug(TAG, "deleteFileUri: $path -> $ret")
        return ret
    }

    /** Nulls first, then the natural order. */
    @JvmStatic
    fun compareNullable(a: Comparable<Any>?, b: Comparable<Any>?): Int = compareValues(a, b)

    /** Starts a new analytics recorder, with every event category, and returns it. */
    @JvmStatic
    fun initAnalyticsRecorder(context: Context?): EventRecorder {
        Logger2.debug(TAG, "initAnalyticsRecorder: context=$context")
        val builder = EventRecorderBuilder(Tracker(-1))
        builder.storage = EventStorage()
        return builder.build()
    }

    /**
     * View of one formula token: an operator view for a join or a bracket, written as a symbol
     * or by name, an operand view for a parameter comparison; null for any other token.
     */
    @JvmStatic
    fun createTokenHandler(context: Context, token: String?): FormulaItemView? = when (token) {
        "(", ")", "&&", "||", "AND", "OR", "OPEN_BRACKET", "CLOSE_BRACKET" -> OperatorItemView(context)
        "PARAM" -> OperandItemView(context)
        else -> null
    }

    /** Text that names the patient of an online page in a share link. */
    @JvmStatic
    fun buildPatientLabel(context: Context, holder: DomainItemContainer?): String {
        val item = holder?.item ?: return ""
        val patient = item.patient
        val bed = item.bed
        val name = patient?.getFullName() ?: ""
        return if (bed != null && bed.name.isNotEmpty()) "${bed.name} - $name" else name
    }

    /** Query of a share link that opens the same page of the same patient. */
    @JvmStatic
    fun buildPatientPageParams(holder: DomainItemContainer?, page: DomainItem?): HashMap<String, String> {
        val params = HashMap<String, String>()
        holder?.getPatientId()?.let { params["patientId"] = it }
        page?.let { params["pageId"] = it.pageId }
        return params
    }

    /** True for a widget that the online pages do not show: not a widget, or not active. */
    @JvmStatic
    fun isWidgetExcluded(widget: Any?): Boolean = widget !is WidgetPatientData || !widget.active

    /** True if the list holds a parameter with the same key as dto. */
    @JvmStatic
    fun containsObjectKey(list: Collection<ParameterDTO>, dto: ParameterDTO): Boolean =
        list.any { it.objectKey == dto.objectKey }

    /**
     * Parameters of the selected set that the chart and parameter widgets read from the
     * validated data source, or from the raw one; each once.
     */
    @JvmStatic
    fun getParametersByType(
        widgets: List<WidgetPatientData>,
        selected: Collection<ParameterDTO>,
        validated: Boolean
    ): ArrayList<ParameterDTO> {
        val source = if (validated) ParameterAPISourceValidationType.VALIDATED else ParameterAPISourceValidationType.RAW
        val result = ArrayList<ParameterDTO>()
        for (widget in widgets) {
            val config = widget.patientFilter
            if (config.dataSource != source) continue
            val parameters: List<*> = when (config) {
                is ChartWidgetConfig -> config.parameters
                is WidgetParameterConfig -> config.parameters
                else -> continue
            }
            for (parameter in parameters) {
                val dto = (parameter as OLWidgetParameter).toDto()
                if (selected.contains(dto) && !containsObjectKey(result, dto)) {
                    result.add(dto)
                }
            }
        }
        return result
    }

    /** Kind of the page, by its shown widgets: laboratory first, then microbiology. */
    @JvmStatic
    fun resolveReportType(page: DomainItem): ReportType {
        val widgets = page.widgets.filterNot(::isWidgetExcluded).map { (it as WidgetPatientData).widgetType }
        return when {
            widgets.isEmpty() -> ReportType.UNKNOWN
            widgets.contains(WidgetType.LABORATORY) -> ReportType.LABORATORY
            widgets.contains(WidgetType.MICROBIOLOGY) -> ReportType.MICROBIOLOGY
            else -> ReportType.WIDGETS
        }
    }
}
