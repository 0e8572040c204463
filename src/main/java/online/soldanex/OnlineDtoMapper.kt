/*
 * Converts DTOs from the Online web services into the app's model and configuration objects, and
 * also holds a few reflection helpers, a media-duration reader and a display-settings routine.
 * Most mappers create an empty result first and copy only the DTO fields that are non-null. Each
 * wraps its work in a try block and logs any exception through SavedStateHelpers.logWarn; the
 * nullable mappers then return null, while the others return whatever was filled in before the
 * failure. Nested data goes through chains of calls: mapPage to mapWidget to one configuration
 * mapper to mapWidgetParameter, and mapPatientMicroDetails to mapMicroSpecimen to mapSpecimenExam
 * to mapExamResult to mapAbgExam. The object holds no mutable state, so its functions can be
 * called in any order.
 */
package online.soldanex

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.savedstate.SavedStateHelpers
import app.common.CallbackHandler
import app.common.Bed as TaskHandler
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import app.diary.dataset.DatasetCollection
import app.device.DeviceUtils
import app.diary.model.AntibioticResult
import app.diary.model.ChartType
import app.diary.model.ChartWidgetConfig
import app.diary.model.DataPoint
import app.diary.model.DataSeries
import app.diary.model.DomainItem
import app.diary.model.EventRecord
import app.diary.model.ExamResult
import app.diary.model.GridShowType
import app.diary.model.Alignment
import app.diary.model.LabResult
import app.diary.model.LegendPositionType
import app.diary.model.LineInterpolationType
import app.diary.model.LineStyleType
import app.diary.model.ParameterAPISourceValidationType
import app.diary.model.ParameterConfig
import app.diary.model.ParameterizedQuery
import app.diary.model.PatientRecord
import app.diary.model.RequestFilter
import app.diary.model.SpecimenDataGroup
import app.diary.model.SpecimenTimestamp
import app.diary.model.TimedValue
import app.diary.model.WidgetParameterConfig
import app.diary.model.WidgetPatientData
import app.diary.model.WidgetType
import app.archive.Logger2
import app.mapping.AttachmentTypeMapper
import app.velrarel.OnlineChartRequest
import app.net.ClientConfig
import kotlin.reflect.KClass
import app.util.ToastUtils
import com.dorsaza.app.digistatmobile.BaseActivity
import com.dorsaza.app.digistatmobile.modules.online.item.OLWidgetParameter
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.AbgExamDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ExamResultDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.MicroSpecimenDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.OLQueriedType
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PageDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDataAsRowDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientDeviceEventDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientLabDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDataDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.PatientMicroDetailsDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.SpecimenExamDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.SpecimenHeaderDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.ValidationHistoryResponseDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetConfigBaseDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetConfigChartDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetConfigLaboratoryDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetConfigMicrobiologyDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetConfigTextGridDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetDTO
import com.dorsaza.app.digistatmobile.modules.online.webservices.dto.WidgetParamDTO
import settings.QuareriaSettings as AppSettings
import java.lang.annotation.Annotation
import java.util.Locale
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.jvm.internal.Reflection

/**
 * Static functions mapping the DTOs received from the Online web services to the app's model objects,
 * plus a few class mapping helpers.
 */
object OnlineDtoMapper {
  /**
   * Compile-time constant zero. Because it is const, its value is inlined wherever it is
   * referenced.
   */
  const val defaultIndex: Int = 0
  const val defaultCode: Int = 0

  /**
   * Collects the sets of all the given elements into one set; returns null as soon as one element has none.
   */
  @JvmStatic
  fun unionSets(scopes: Iterable<MemberScope>): HashSet<Any?>? {
    // HashSet drops duplicates, so a name present in two scopes appears once. An empty iterable
    // yields an empty set, not null.
    val names = HashSet<Any?>()
    for (scope in scopes) {
      // The elvis return leaves the whole function, so names gathered from earlier scopes are
      // discarded, not returned partially.
      val classifierNames: Collection<*> = scope.getClassifierNames() ?: return null
      names.addAll(classifierNames)
    }
    return names
  }

  /**
   * annotationType() gives the Java interface class that the annotation implements. That class is
   * then wrapped as a KClass through toKClass.
   */
  @JvmStatic
  fun annotationKClass(annotation: Annotation): KClass<*> {
    return toKClass(annotation.annotationType())
  }

  @JvmStatic
  fun toJavaClass(kClass: KClass<*>): Class<*> {
    // The cast throws ClassCastException for a KClass that is not a
    // ClassBasedDeclarationContainer. For a Kotlin primitive such as Int::class, jClass can be the
    // primitive class, which is why the two methods below exist.
    return (kClass as ClassBasedDeclarationContainer).jClass
  }

  /**
   * Returns the boxed class for a primitive and the class unchanged otherwise, so callers always
   * get a type that can hold null.
   */
  @JvmStatic
  fun toWrapperClass(kClass: KClass<*>): Class<*> {
    val c: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
    return if (!c.isPrimitive) {
      c
    } else {
      // Primitive classes are recognised by their Java names. For example, a class named "int"
      // yields java.lang.Integer, and "void" yields java.lang.Void.
      when (c.name) {
        "boolean" -> Boolean::class.javaObjectType
        "byte" -> Byte::class.javaObjectType
        "short" -> Short::class.javaObjectType
        "char" -> Char::class.javaObjectType
        "int" -> Int::class.javaObjectType
        "long" -> Long::class.javaObjectType
        "float" -> Float::class.javaObjectType
        "double" -> Double::class.javaObjectType
        "void" -> Void::class.java
        else -> c
      }
    }
  }

  /**
   * Inverse of toWrapperClass: a primitive stays as it is, a wrapper becomes its primitive, and
   * any other class gives null. For example, java.lang.Long gives long, and java.lang.String gives
   * null.
   */
  @JvmStatic
  fun toPrimitiveClass(kClass: KClass<*>): Class<*>? {
    val c: Class<*> = (kClass as ClassBasedDeclarationContainer).jClass
    return if (c.isPrimitive) {
      c
    } else {
      // Wrappers are matched by fully qualified name. Void.TYPE is the primitive void class, the
      // counterpart of java.lang.Void.
      when (c.name) {
        "java.lang.Integer" -> Int::class.javaPrimitiveType
        "java.lang.Boolean" -> Boolean::class.javaPrimitiveType
        "java.lang.Byte" -> Byte::class.javaPrimitiveType
        "java.lang.Character" -> Char::class.javaPrimitiveType
        "java.lang.Short" -> Short::class.javaPrimitiveType
        "java.lang.Long" -> Long::class.javaPrimitiveType
        "java.lang.Float" -> Float::class.javaPrimitiveType
        "java.lang.Double" -> Double::class.javaPrimitiveType
        "java.lang.Void" -> Void.TYPE
        else -> null
      }
    }
  }

  @JvmStatic
  fun toKClass(jClass: Class<*>): KClass<*> {
    // Delegates to Kotlin's Reflection, which returns a KClass for the Java class. The helpers
    // above use this to go from a Java Class back to a KClass.
    return Reflection.getOrCreateKotlinClass(jClass)
  }

  /**
   * Gets the duration of the media at the given URI. This mapping uses the [MediaMetadataRetriever] API.
   *
   * @param[context] the current [Context]
   * @param[uri] the URI to the media
   * @return media duration in milliseconds
   */
  @JvmStatic
  fun getMediaDuration(context: Context, uri: Uri): Int {
    // The retriever is created before the try so that the finally block can release it whether
    // setDataSource, extraction or parsing fails.
    val mmr = MediaMetadataRetriever()
    try {
    mmr.setDataSource(context, uri)
    // extractMetadata returns the duration as text, or null when the media has no duration entry.
    val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    // Integer.parseInt throws NumberFormatException for a null or non-numeric string, and for a
    // value above Int.MAX_VALUE milliseconds. The exception is not caught here, so it reaches the
    // caller.
    return Integer.parseInt(durationStr)
    } finally {
      // Releasing in finally frees the retriever's native resources on both the success path and
      // the exception path.
      mmr.release()
    }
  }

  /**
   * Maps an AbgExamDTO to an [AntibioticResult].
   *
   * @param[dto] the source [AbgExamDTO]
   */
  @JvmStatic
  fun mapAbgExam(dto: AbgExamDTO?): AntibioticResult? {
    // A null DTO logs a warning and yields null. mapExamResult drops null results, so such an
    // entry simply disappears from its parent list.
    if (dto == null) {
      Logger2.warn("a", "mapOLAbgsExam: WARN: Calling parser with null arg")
      return null
    }
    // The three fields are copied as they are. Any exception is logged together with the DTO's
    // toString() and the exception message, and the method returns null.
    try {
      val result = AntibioticResult()
      result.text = dto.text
      result.value = dto.value
      result.resistances = dto.resistance
      return result
    } catch (e: Exception) {
      // The array supplies the DTO text and the exception message for the two %s placeholders, in
      // that order.
      SavedStateHelpers.logWarn("mapOLAbgsExam: WARN: Error on parsing AbgExamDTO=%s err=%s", 2, "a", arrayOf<Any?>(dto.toString(), e.message))
      return null
    }
  }

  /**
   * Maps an ExamResultDTO to a [LabResult].
   *
   * @param[dto] the source [ExamResultDTO]
   */
  @JvmStatic
  fun mapExamResult(dto: ExamResultDTO?): LabResult? {
    // A null DTO logs a warning and returns null. mapSpecimenExam skips null results.
    if (dto == null) {
      Logger2.warn("a", "mapOLExamResult: WARN: Calling parser with null arg")
      return null
    }
    try {
      val result = LabResult()
      // items is set to a new empty list before any antibiogram is mapped. The result therefore
      // always has a list, even when dto.abgs is null.
      result.items = ArrayList<AntibioticResult>()
      result.code = dto.code
      result.text = dto.text
      result.resultStatus = dto.resultStatus
      result.abnormalFlags = dto.abnormalFlags
      result.observationDateUtc = dto.observationDateUtc
      result.value = dto.value
      val abgs = dto.abgs
      if (abgs != null) {
        // Each entry goes through mapAbgExam, and null results are skipped. For example, three
        // entries of which one fails to map leave two items, and the rest of the result is kept.
        for (abg in abgs) {
          val mapped = mapAbgExam(abg)
          if (mapped != null) {
            result.items.add(mapped)
          }
        }
      }
      return result
    } catch (e: java.lang.Exception) {
      // An exception here discards the whole LabResult, including any antibiograms already mapped.
      // The caller receives null.
      SavedStateHelpers.logWarn("mapOLExamResult: WARN: Error on parsing ExamResultDTO=%s err=%s", 2, "a", arrayOf<Any?>(dto.toString(), e.message))
      return null
    }
  }

  /**
   * Maps a MicroSpecimenDTO to a [CallbackHandler].
   *
   * @param[dto] the source [MicroSpecimenDTO]
   */
  @JvmStatic
  fun mapMicroSpecimen(dto: MicroSpecimenDTO): CallbackHandler? {
    // The parameter is non-null, so no null guard is needed. Failures are still caught, logged and
    // turned into null.
    try {
      val result = CallbackHandler(15)
      // arg receives a new list before the exams are mapped, so the unchecked cast below always
      // sees this ArrayList.
      result.arg = ArrayList<Any?>()
      // The exam count is copied from the DTO, not counted from the mapped list. When some exams
      // map to null it can exceed the number of entries in arg.
      result.extra = dto.examsCount
      val exams = dto.exams
      if (exams != null) {
        for (exam in exams) {
          // Exams that mapSpecimenExam returns as null are skipped, and the remaining ones are
          // appended in DTO order.
          val mapped = mapSpecimenExam(exam)
          if (mapped != null) {
            @Suppress("UNCHECKED_CAST")
            (result.arg as ArrayList<Any?>).add(mapped)
          }
        }
      }
      // The header is mapped last. A null header gives a null target, with the warning logged by
      // mapSpecimenHeader, and no exception is raised.
      result.target = mapSpecimenHeader(dto.header)
      return result
    } catch (e: java.lang.Exception) {
      // Any exception discards the partly built handler and returns null, which leaves
      // mapPatientMicroDetails with a null third field.
      SavedStateHelpers.logWarn("mapOLMicroSpecimen: WARN: Error on parsing MicroSpecimenDTO=%s err=%s", 2, "a", arrayOf<Any?>(dto.toString(), e.message))
      return null
    }
  }

  /**
   * Maps a PageDTO to a [DomainItem].
   *
   * @param[pageDTO] the source [PageDTO] item from the Online system
   */
  @JvmStatic
  fun mapPage(pageDTO: PageDTO): DomainItem {
    // The item is created outside the try, so it is always returned. Fields assigned before an
    // exception keep their values, and the rest keep DomainItem's defaults.
    val item = DomainItem()
    try {
      val iconId = pageDTO.iconID
      if (iconId != null) {
        // The inner try means that a failure to store the icon is only logged, and mapping of the
        // remaining fields continues.
        try {
          item.iconId = iconId
        } catch (e: java.lang.Exception) {
          Logger2.warn("a", String.format("mapOLPage: WARN: %s", e.message))
        }
      }
      val name = pageDTO.name
      if (name != null) {
        item.label = name
      }

      // The abbreviation is used only when the label is still empty after the name step. For
      // example, a null name with abbrev "ICU" gives the label "ICU", while a non-empty name keeps
      // the name.
      if (item.label.length == 0 && pageDTO.abbrev != null) {
        item.label = pageDTO.abbrev!!
      }

      val index = pageDTO.index
      if (index != null) {
        // toInt() narrows the DTO's numeric index to the Int position used by the model.
        item.position = index.toInt()
      }
      val id = pageDTO.id
      if (id != null) {
        // Converting through toInt() first stores the id as plain integer text. For example, a
        // numeric id of 12 becomes "12".
        item.pageId = id.toInt().toString()
      }
      val availableForMobileClient = pageDTO.isAvailableForMobileClient
      if (availableForMobileClient != null) {
        // The value goes through its string form. Only text equal to "true", ignoring case, gives
        // true; anything else gives false.
        item.visible = availableForMobileClient.toString().toBoolean()
      }
      val widgets = pageDTO.widgets
      if (widgets != null) {
        // mapWidget never returns null, so every widget in the DTO gets an entry, even one whose
        // configuration failed to map.
        for (widget in widgets) {
          val mdf = mapWidget(widget)
          item.widgets.add(mdf)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn("mapOLPage: WARN: Error on parsing PageDTO=%s err=%s", 2, "a", arrayOf<Any?>(pageDTO.toString(), e.message))
    }
    return item
  }

  /**
   * Maps a PatientDataAsRowDTO object to a [DatasetCollection] object for time series chart data.
   *
   * @param[patientData] the [PatientDataAsRowDTO] object to be mapped
   * @return the mapped [DatasetCollection]
   */
  @JvmStatic
  fun mapPatientDataAsRow(patientData: PatientDataAsRowDTO): DatasetCollection {
    // The collection is created outside the try. If an exception occurs, the series added so far
    // are returned and the queried types are not copied.
    val result = DatasetCollection()
    try {
      patientData.rows?.let { rows ->
        for (row in rows) {
          // Parse Data
          val parameterId = row.header?.parameterID ?: 0
          // Missing header fields fall back to 0 for ids and to an empty string for names, so
          // DataSeries always receives non-null arguments.
          val unitId = row.header?.unitID ?: 0
          val deviceId = row.header?.actualDeviceID ?: 0
          val channelNm = row.header?.actualDeviceChannel ?: ""
          val parameterNm = row.header?.parameterName ?: ""
          val unitNm = row.header?.unitName ?: ""
          val driverId = row.header?.driverID ?: ""
          // The -1 fallback falls into the else branch. A missing data source therefore gives
          // UNKNOWN with a warning, and so does any code other than 0, 1 or 2. For example, 1
          // gives VALIDATED.
          val dataSource = row.header?.dataSource ?: -1
          val dataSrcValidationType = when (dataSource) {
            0 -> ParameterAPISourceValidationType.RAW
            1 -> ParameterAPISourceValidationType.VALIDATED
            2 -> ParameterAPISourceValidationType.QUERY
            else -> {
              Logger2.warn(
                "ParameterAPISourceValidationType",
                String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", dataSource)
              )
              ParameterAPISourceValidationType.UNKNOWN
            }
          }
          val queryId = row.header?.queryId ?: 0

          // One DataSeries is built per row before its points are added, so the header values are
          // known to every point of that row.
          val series =
            DataSeries(
              parameterId,
              unitId,
              deviceId,
              channelNm,
              parameterNm,
              unitNm,
              driverId,
              dataSrcValidationType,
              queryId
            )

          row.data?.forEach { record ->
            val dateTimeMs = record.clTmUTCMs ?: 0L
            val value = record.value ?: ""
            val dataPoint = DataPoint(value, dateTimeMs)

            // The optional flags overwrite the DataPoint's own values only when present. The
            // record's edit flag is stored in isCritical and its note in unit.
            record.alarm?.let { dataPoint.isAlarm = it }
            record.edit?.let { dataPoint.isCritical = it }
            record.note?.let { dataPoint.unit = it }

            record.parameterIndex

            // Points are appended in the order the DTO lists them. No sorting happens here.
            series.addDataPoint(dataPoint)
          }
          // The series is added to the result only after all of its points, so a failure partway
          // through a row leaves that row out.
          result.dataSeries.add(series)
        }
      }

      // Each queried entry is copied field by field into a new OLQueriedType, so the result holds
      // its own instances rather than the DTO's objects.
      patientData.queried?.let { queried ->
        for (item in queried) {
          val copy = OLQueriedType()
          copy.dataSource = item.dataSource
          copy.unitName = item.unitName
          copy.actualDeviceChannel = item.actualDeviceChannel
          copy.actualDeviceId = item.actualDeviceId
          copy.parameterName = item.parameterName
          copy.parameterID = item.parameterID
          copy.queryId = item.queryId
          copy.unitID = item.unitID
          result.queriedTypes.add(copy)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLPatientDataAsRow: WARN: Error on parsing PatientDataAsRowDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(patientData.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a list of PatientDeviceEventDTO objects to an [ArrayList] of the mapped objects.
   *
   * @param[dtos] the [List] of [PatientDeviceEventDTO] to be mapped
   * @return the [ArrayList] of mapped [EventRecord] objects
   */
  @JvmStatic
  fun mapPatientDeviceEvents(dtos: List<PatientDeviceEventDTO>): ArrayList<EventRecord> {
    // One EventRecord is produced per DTO, in input order. An exception stops the loop, and the
    // records already added are returned.
    val result = ArrayList<EventRecord>()
    try {
      for (d in dtos) {
        val eventId = d.eventID
        val eventTm = d.dateTimeClinical
        val deviceTypeId = d.deviceTypeID
        val deviceTypeDescription = d.deviceTypeDescription
        val code = d.code
        val description = d.description
        val endEvent = d.isEndEvent
        val eventTypeCode = d.eventTypeCode
        val wfmID = d.wfmID

        // Only the id, date, device type id, code, end flag and event type code are stored on the
        // record.
        val model = EventRecord()
        model.eventID = eventId
        model.date = eventTm
        model.deviceTypeId = deviceTypeId
        model.code = code
        model.endEvent = endEvent
        model.eventTypeCode = eventTypeCode
        result.add(model)
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLPatientDeviceEvents: WARN: Error on parsing PatientDeviceEventDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dtos.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a PatientLabDataDTO object to an [ArrayList] of mapped [ParameterConfig] objects.
   *
   * @param[patientLabData] the [PatientLabDataDTO] object to be mapped
   * @return the [ArrayList] of mapped [ParameterConfig] objects
   */
  @JvmStatic
  fun mapPatientLabDataAsRow(patientLabData: PatientLabDataDTO): ArrayList<ParameterConfig> {
    // param_nr counts the groups processed. It is used only in the debug log below.
    val result = ArrayList<ParameterConfig>()
    var param_nr: Int = 0
    try {
      patientLabData.rows?.let { groups ->
        for (group in groups) {
          // Parse Data
          val index = group.header?.index ?: 0
          val parameterId = group.header?.parameterID ?: 0
          val unitId = group.header?.unitID ?: 0
          val queryId = group.header?.queryID ?: 0
          val parameterNm = group.header?.parameterName ?: ""
          val unitName = group.header?.unitName ?: ""
          val agg1 = group.header?.aggregator1Text ?: ""
          val agg2 = group.header?.aggregator2Text ?: ""
          val agg3 = group.header?.aggregator3Text ?: ""
          val range = group.header?.range ?: ""

          val groupData =
            ParameterConfig(
              index,
              parameterId,
              unitId,
              queryId,
              parameterNm,
              unitName,
              agg1,
              agg2,
              agg3,
              range
            )

          // data_nr counts every record tried, including those rejected below. For example, a
          // group with five records, one of them rejected, logs 5.
          var data_nr = 0
          group.data?.forEach { record ->
            val clTmUTCMs = record.clTmUTCMs ?: 0L
            // A TimedValue keeps both the clinical and the acquisition timestamps, each defaulting
            // to 0 ms when missing. The alarm flag defaults to false.
            val aqTmUTCMs = record.aqTmUTCMs ?: 0L
            val value = record.value ?: ""
            val alarm = record.alarm ?: false

            val dataPoint = TimedValue(clTmUTCMs, aqTmUTCMs, value, alarm)

            // addDataPoint reports whether the point was accepted. A rejected point is only logged
            // with the parameter id and the current point count, and the group is still added to
            // the result.
            val added = groupData.addDataPoint(dataPoint, true)
            if (!added) {
              Logger2.warn(
                "a",
                String.format(
                  "mapOLPatientLabDataAsRow: WARN: addDataPoint failed parameterId=%d, data.size=%d! Not added %s",
                  groupData.parameterId,
                  groupData.dataPoints.size,
                  dataPoint
                )
              )
            }
            data_nr++
          }
          // One debug line is written per group, with its ordinal and the number of records tried.
          Logger2.debug("a", "Param nr:" + param_nr + " Datapoint nr:" + data_nr)
          // Incremented only after the group's points are processed. A group that throws is
          // therefore not counted, and it is not added to the result.
          param_nr++

          result.add(groupData)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLPatientLabDataAsRow: WARN: Error on parsing PatientLabDataAsRowDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(patientLabData.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a PatientMicroDataDTO object to an [ArrayList] of mapped [SpecimenDataGroup] objects.
   *
   * @param[patientMicroData] the [PatientMicroDataDTO] object to be mapped
   * @return the [ArrayList] of mapped [SpecimenDataGroup] objects
   */
  @JvmStatic
  fun mapPatientMicroData(patientMicroData: PatientMicroDataDTO): ArrayList<SpecimenDataGroup> {
    // The result is built outside the try. On an exception, the groups completed before the
    // failure are returned.
    val result = ArrayList<SpecimenDataGroup>()
    try {
      patientMicroData.rows?.let { rows ->
        for (row in rows) {
          // Parse Data
          val headerIndex = row.header?.index ?: 0
          val headerIndexCode = row.header?.id ?: ""
          val headerText = row.header?.text ?: ""
          val headerDisplayDateTimeUTC = row.header?.code ?: ""

          val headerGroup =
            SpecimenDataGroup(
              headerIndexCode,
              headerIndex,
              headerText,
              headerDisplayDateTimeUTC
            )

          row.data?.forEach { specimenRecord ->
            val clTsMs = specimenRecord.clTmUTCMs ?: 0L
            val specimenId = specimenRecord.specimenID ?: ""
            val specimenDataIndex = specimenRecord.dshID ?: 0
            val germFound = specimenRecord.isGermFound ?: false
            val atLeastOneResultIsDefinitive = specimenRecord.atLeastOneResultIsDefinitive ?: false

            val data = SpecimenTimestamp(clTsMs, specimenId, specimenDataIndex, germFound, atLeastOneResultIsDefinitive)

            // Records are added to the group in DTO order. The group is added to the result only
            // after all of its records.
            headerGroup.addData(data)
          }

          result.add(headerGroup)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLPatientMicroData: WARN: Error on parsing PatientMicroDataAsRowDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(patientMicroData.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a PatientMicroDetailsDTO object to a [TaskHandler] object.
   *
   * @param[dto] the [PatientMicroDetailsDTO] object to be mapped
   * @return the mapped [TaskHandler] object
   */
  @JvmStatic
  fun mapPatientMicroDetails(dto: PatientMicroDetailsDTO?): TaskHandler? {
    // A null DTO logs a warning and returns null, without creating a handler.
    if (dto == null) {
      Logger2.warn("a", "mapOLPatientMicroDetails: WARN: Calling parser with null arg")
      return null
    }

    try {
      val result = TaskHandler(16)
      // The patient id is stored in first and the DTO id in second. The mapped specimen, when
      // present, goes into third.
      result.first = dto.patientID
      val specimen = dto.specimen
      // Without a specimen, third keeps TaskHandler's default. If mapMicroSpecimen fails it
      // returns null, and third is set to null while the handler is still returned.
      if (specimen != null) {
        result.third = mapMicroSpecimen(specimen)
      }
      result.second = dto.id
      return result
    } catch (e: java.lang.Exception) {
      // An exception from any assignment discards the handler and returns null.
      SavedStateHelpers.logWarn(
        "mapOLPatientMicroDetails: WARN: Error on parsing PatientMicroDetailsDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
      return null
    }
  }

  /**
   * Maps a SpecimenExamDTO to an [ExamResult].
   *
   * @param[dto] the source [SpecimenExamDTO]
   */
  @JvmStatic
  fun mapSpecimenExam(dto: SpecimenExamDTO?): ExamResult? {
    // A null DTO logs a warning and returns null. mapMicroSpecimen leaves such exams out of its
    // list.
    if (dto == null) {
      Logger2.warn("a", "mapOLSpecimenExam: WARN: Calling parser with null arg")
      return null
    }

    try {
      val result = ExamResult()
      // results is initialised before any mapping, so the ExamResult always has a list, possibly
      // empty.
      result.results = ArrayList<LabResult>()
      result.examId = dto.examId

      val results = dto.results
      if (results != null) {
        // Each result goes through mapExamResult, and null results are skipped. A malformed lab
        // result therefore drops only itself.
        for (examResult in results) {
          val entryExamResult = mapExamResult(examResult)
          if (entryExamResult != null) {
            result.results.add(entryExamResult)
          }
        }
      }

      dto.placerOrder
      dto.fillerOrder
      dto.fillerOrderUniversalId
      // The DTO's text is stored in note. The code, observation date, dshID and germ flag are
      // copied unchanged.
      result.code = dto.code
      result.note = dto.text
      result.observationDateUtc = dto.observationDateUtc
      result.dshId = dto.dshID
      result.isGermFound = dto.isGermFound
      dto.atLeastOneResultIsDefinitive
      return result
    } catch (e: java.lang.Exception) {
      // Any exception discards the ExamResult, including the results already mapped, and returns
      // null.
      SavedStateHelpers.logWarn("mapOLSpecimenExam: WARN: Error on parsing SpecimenExamDTO=%s err=%s", 2, "a", arrayOf<Any?>(dto.toString(), e.message))
      return null
    }
  }

  /**
   * Maps a SpecimenHeaderDTO to an [OnlineChartRequest].
   *
   * @param[dto] the source [SpecimenHeaderDTO]
   */
  @JvmStatic
  fun mapSpecimenHeader(dto: SpecimenHeaderDTO?): OnlineChartRequest? {
    // A null header logs a warning and returns null. mapMicroSpecimen stores that null as its
    // target.
    if (dto == null) {
      Logger2.warn("a", "mapOLSpecimenHeader: WARN: Calling parser with null arg")
      return null
    }

    try {
      val result = OnlineChartRequest(3)
      // Each header field is copied into one OnlineChartRequest field: specimen id into url, id
      // into logTag, index into labelFilter, text into headers, code into body and collection date
      // into tags.
      result.url = dto.specimenId
      result.logTag = dto.id
      result.labelFilter = dto.index
      result.headers = dto.text
      result.body = dto.code
      result.tags = dto.collectionDateUTC
      return result
    } catch (e: java.lang.Exception) {
      // An exception discards the request object and returns null.
      SavedStateHelpers.logWarn(
        "mapOLSpecimenHeader: WARN: Error on parsing SpecimenHeaderDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
      return null
    }
  }

  /**
   * Maps a ValidationHistoryResponseDTO object to an [ArrayList] of the mapped objects.
   *
   * @param[history] the [ValidationHistoryResponseDTO] object to be mapped
   * @return the [ArrayList] of mapped [PatientRecord] objects
   */
  @JvmStatic
  fun mapValidationHistory(history: ValidationHistoryResponseDTO): ArrayList<PatientRecord> {
    // The list is created outside the try. An exception returns the records added before the
    // failure.
    val result = ArrayList<PatientRecord>()
    try {
      val data = history.data
      if (data != null) {
        // One PatientRecord is produced per history entry, in input order.
        for (d in data) {
          val patientIDId = d.patientId
          val dateTimeClinicalUTC = d.dateTimeClinicalUTC
          val headerID = d.headerID
          val parameterID = d.parameterID
          val unitID = d.unitID
          val bedID = d.bedID
          val actualDeviceID = d.actualDeviceID
          val actualDeviceChannel = d.actualDeviceChannel
          val rowID = d.rowID
          val rowVersion = d.rowVersion
          val deviceDriverId = d.deviceDriverId
          val driverId = d.driverId
          val sourceType = d.sourceType
          // The value, original value, validation note, insertion date and user name default to an
          // empty string, so the record's string fields are never set to null from these.
          val value = d.value ?: ""
          val unit = d.unit
          val originalValue = d.originalValue ?: ""
          val validationNote = d.validationNote ?: ""
          val validationType = d.validationType
          val validationUser = d.validationUser
          val validationUserVersion = d.validationUserVersion
          val validationDateTime = d.validationDateTime
          val firstValidationDateTime = d.firstValidationDateTime
          val attachedDocumentId = d.attachedDocumentId
          val alarm = d.isAlarm
          val devalidated = d.isDevalidated
          val dateInsertedInHistory = d.dateInsertedInHistory ?: ""
          val userName = d.userName ?: ""
          val userAbbreviation = d.userAbbreviation

          // Only seven of the values read above are stored: the patient id, row version, value,
          // original value, validation note, insertion date and user name.
          val patient = PatientRecord()
          patient.patientId = patientIDId
          patient.unitId = rowVersion
          patient.firstName = value
          patient.lastName = originalValue
          patient.birthDate = validationNote
          patient.gender = dateInsertedInHistory
          patient.roomName = userName
          result.add(patient)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLValidationHistory: WARN: Error on parsing ValidationHistoryResponseDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(history.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a WidgetDTO object to a [WidgetPatientData] object.
   *
   * @param[widgetDTO] the [WidgetDTO] object to be mapped
   * @return the mapped [WidgetPatientData] object
   */
  @JvmStatic
  fun mapWidget(widgetDTO: WidgetDTO): WidgetPatientData {
    // The result is created outside the try. If configuration parsing fails, the widget still
    // carries the label, ids, type and active flag set before the failure.
    val result = WidgetPatientData()
    try {
      val name = widgetDTO.name
      if (name != null) {
        result.label = name
      }
      val title = widgetDTO.title
      if (title != null) {
        result.hint = title
      }
      val pageId = widgetDTO.pageID
      if (pageId != null) {
        // The ids go through toInt() and then toString(), so they are stored as integer text, as
        // mapPage does for page ids.
        result.pageId = pageId.toInt().toString()
      }
      val id = widgetDTO.id
      if (id != null) {
        result.widgetId = id.toInt().toString()
      }
      val widgetTypeId = widgetDTO.widgetType
      if (widgetTypeId != null) {
        // The numeric type is converted by AttachmentTypeMapper. When the DTO has no type,
        // widgetType keeps WidgetPatientData's default.
        result.widgetType = AttachmentTypeMapper.widgetTypeFromInt(widgetTypeId.toInt())
      }

      val availableForMobileClient = widgetDTO.isAvailableForMobileClient
      if (availableForMobileClient != null) {
        // Only text equal to "true", ignoring case, gives an active widget.
        result.active = availableForMobileClient.toString().toBoolean()
      }

      val widgetType = result.widgetType

      // The class chosen here must match the cast in the branch below. GRID and GRID_CUSTOM_QUERY
      // share the text-grid DTO, and every other type, including a missing type, is parsed as a
      // chart.
      val clazz: Class<*> =
        if (widgetType == WidgetType.LABORATORY) {
          WidgetConfigLaboratoryDTO::class.java
        } else if (widgetType == WidgetType.MICROBIOLOGY) {
          WidgetConfigMicrobiologyDTO::class.java
        } else if (widgetType == WidgetType.GRID || widgetType == WidgetType.GRID_CUSTOM_QUERY) {
          WidgetConfigTextGridDTO::class.java
        } else {
          WidgetConfigChartDTO::class.java
        }

      // widgetDTO.config!! throws NullPointerException when the config is absent, and a null parse
      // result makes the casts below throw. Both cases are caught below, which leaves
      // patientFilter unset.
      val mappedDTO = ClientConfig.dispatcher.parseJson(clazz, widgetDTO.config!!) as WidgetConfigBaseDTO?
      if (result.widgetType == WidgetType.LABORATORY) {
        val mapped = mapWidgetLaboratoryConfiguration(
          mappedDTO as WidgetConfigLaboratoryDTO
        )
        result.patientFilter = mapped
      } else if (result.widgetType == WidgetType.MICROBIOLOGY) {
        val mapped = mapWidgetMicrobiologyConfiguration(
          mappedDTO as WidgetConfigMicrobiologyDTO
        )
        result.patientFilter = mapped
      } else if (result.widgetType == WidgetType.GRID) {
        result.patientFilter =
          mapWidgetTextGridConfiguration(
            mappedDTO as WidgetConfigTextGridDTO
          )
      } else if (result.widgetType == WidgetType.GRID_CUSTOM_QUERY) {
        // Same config as GRID ...
        result.patientFilter =
          mapWidgetTextGridConfiguration(
            mappedDTO as WidgetConfigTextGridDTO
          )
      } else {
        result.patientFilter = mapWidgetChartConfiguration(mappedDTO as WidgetConfigChartDTO)
      }
    } catch (e: java.lang.Exception) {
      // This message lists the exception message before the DTO text, the reverse of the other
      // mappers.
      SavedStateHelpers.logWarn(
        "mapOLWidget: WARN: Error '%s' on parsing WidgetDTO=%s", 2, "a",
        arrayOf<Any?>(e.message, widgetDTO.toString())
      )
    }
    return result
  }

  /**
   * Maps the configuration of a chart widget to a [ChartWidgetConfig].
   *
   * @param[dto] the [WidgetConfigChartDTO] object used to configure a chart widget
   * @return the mapped [ChartWidgetConfig] object
   */
  @JvmStatic
  fun mapWidgetChartConfiguration(dto: WidgetConfigChartDTO): ChartWidgetConfig {
    // Each field is copied only when present, and absent fields keep ChartWidgetConfig's defaults.
    // An exception partway through returns the config with the earlier fields already set.
    val result = ChartWidgetConfig()
    try {
      val axisYLeft = dto.AxisY_left
      if (axisYLeft != null) {
        result.leftAxisRange = axisYLeft
      }
      val axisYLeftTextColorDark = dto.AxisY_left_textcolor_dark
      if (axisYLeftTextColorDark != null) {
        result.leftAxisTextColorDark = axisYLeftTextColorDark
      }
      val axisYLeftTextColorLight = dto.AxisY_left_textcolor_light
      if (axisYLeftTextColorLight != null) {
        result.leftAxisTextColorLight = axisYLeftTextColorLight
      }
      val axisYRight = dto.AxisY_right
      if (axisYRight != null) {
        result.rightAxisRange = axisYRight
      }
      val axisYRightTextColorDark = dto.AxisY_right_textcolor_dark
      if (axisYRightTextColorDark != null) {
        result.rightAxisTextColorDark = axisYRightTextColorDark
      }
      val axisYRightTextColorLight = dto.AxisY_right_textcolor_light
      if (axisYRightTextColorLight != null) {
        result.rightAxisTextColorLight = axisYRightTextColorLight
      }
      val axisXTextColorDark = dto.AxisX_textcolor_dark
      if (axisXTextColorDark != null) {
        result.axisXTextColorDark = axisXTextColorDark
      }
      val axisXTextColorLight = dto.AxisX_textcolor_light
      if (axisXTextColorLight != null) {
        result.axisXTextColorLight = axisXTextColorLight
      }
      val absolutePosition = dto.absolute_position
      if (absolutePosition != null) {
        result.absolutePosition = absolutePosition
      }
      val animate = dto.animate
      if (animate != null) {
        // toInt() narrows the DTO number to the Int stored on the config.
        result.animate = animate.toInt()
      }
      val dataSource = dto.dataSource
      if (dataSource != null) {
        // The numeric data source is converted by AttachmentTypeMapper, as in the laboratory,
        // microbiology and grid mappers.
        result.dataSource = AttachmentTypeMapper.dataSourceFromInt(dataSource.toInt())
      }
      val backgroundColorDark = dto.background_color_dark
      if (backgroundColorDark != null) {
        result.backgroundColorDark = backgroundColorDark
      }
      val backgroundColorLight = dto.background_color_light
      if (backgroundColorLight != null) {
        result.backgroundColorLight = backgroundColorLight
      }
      val chartType = dto.chart_type
      if (chartType != null) {
        val intValue = chartType.toInt()
        // The code is mapped explicitly. For example, 3 gives HORIZONTAL_BAR, while an unlisted
        // code such as 7 logs a warning and falls back to UNKNOWN, the same value as code 0.
        result.chartType = when (intValue) {
          0 -> ChartType.UNKNOWN
          1 -> ChartType.LINE
          2 -> ChartType.VERTICAL_BAR
          3 -> ChartType.HORIZONTAL_BAR
          4 -> ChartType.SCATTER
          else -> {
            Logger2.warn(
              "ChartType",
              String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", intValue)
            )
            ChartType.UNKNOWN
          }
        }
      }
      val width = dto.width
      if (width != null) {
        result.width = width.toInt()
      }
      val height = dto.height
      if (height != null) {
        result.height = height.toInt()
      }
      val showLegend = dto.showLegend
      if (showLegend != null) {
        val intValue = showLegend.toInt()
        // showLegend is numeric, not a boolean: 0 puts the legend on top, 1 at the bottom, and 2
        // hides it. Any other code logs a warning and also hides it.
        result.legendPosition = when (intValue) {
          0 -> LegendPositionType.TOP
          1 -> LegendPositionType.BOTTOM
          2 -> LegendPositionType.NONE
          else -> {
            Logger2.warn(
              "LegendPositionType",
              String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", intValue)
            )
            LegendPositionType.NONE
          }
        }
      }
      val showValues = dto.showValues
      if (showValues != null) {
        result.showValues = showValues
      }
      val gridLines = dto.gridLines
      if (gridLines != null) {
        val intValue = gridLines.toInt()
        // 0 shows the grid on both axes and 1 shows none. Unknown codes fall back to showing both,
        // not to hiding the grid.
        result.gridLines = when (intValue) {
          0 -> GridShowType.BOTH_AXIS
          1 -> GridShowType.NONE
          else -> {
            Logger2.warn(
              "GridShowType",
              String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", intValue)
            )
            GridShowType.BOTH_AXIS
          }
        }
      }
      val parameters = dto.parameters
      if (parameters != null) {
        // Parameters are mapped one by one and appended in DTO order. mapWidgetParameter never
        // returns null, so each entry yields one parameter.
        parameters.forEach { item ->
          val mdf: OLWidgetParameter = mapWidgetParameter(item)
          result.parameters.add(mdf)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLWidgetCHARTConfiguration: WARN: Error on parsing WidgetConfigDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps the configuration of a [WidgetType.LABORATORY] widget to a [ParameterizedQuery] object.
   *
   * @param[dto] the [WidgetConfigLaboratoryDTO] object used to configure a [WidgetType.LABORATORY]
   * @return the mapped [ParameterizedQuery] object
   */
  @JvmStatic
  fun mapWidgetLaboratoryConfiguration(
    dto: WidgetConfigLaboratoryDTO
  ): ParameterizedQuery {
    // Copies the laboratory settings into ParameterizedQuery fields. Each optional field is copied
    // only when present, and an exception returns the object filled so far.
    val result = ParameterizedQuery()
    try {
      val dataSource = dto.dataSource
      if (dataSource != null) {
        result.dataSource = AttachmentTypeMapper.dataSourceFromInt(dataSource.toInt())
      }
      val deviceType = dto.deviceType
      if (deviceType != null) {
        // The device type is stored in maxResults, range visibility in ascending and the alarm
        // rule in filter.
        result.maxResults = deviceType.toInt()
      }
      val rangeVisible = dto.isRangeVisible
      if (rangeVisible != null) {
        result.ascending = rangeVisible
      }
      val alarmRule = dto.alarmRule
      if (alarmRule != null) {
        result.filter = alarmRule
      }
      // The aggregation rule is copied without a null check, so whatever the DTO holds replaces
      // the default, null included if its type allows it.
      result.offset = dto.aggregationRule

      val paramIDsToExclude = dto.paramIDsToExclude
      if (paramIDsToExclude != null) {
        // The list of parameter ids to exclude is stored in sortFields only when present.
        result.sortFields = paramIDsToExclude
      }

      val parameters = dto.parameters
      if (parameters != null) {
        parameters.forEach { item ->
          val mdf = mapWidgetParameter(item)
          // Unlike the chart and grid mappers, each mapped parameter is converted with toDto()
          // before it is stored.
          result.parameters.add(mdf.toDto())
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLWidgetLABORATORYConfiguration: WARN: Error on parsing WidgetConfigDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps the configuration of a [WidgetType.MICROBIOLOGY] widget to a [RequestFilter] object.
   *
   * @param[dto] the [WidgetConfigMicrobiologyDTO] object used to configure a [WidgetType.MICROBIOLOGY]
   * @return the mapped [RequestFilter] object
   */
  @JvmStatic
  fun mapWidgetMicrobiologyConfiguration(
    dto: WidgetConfigMicrobiologyDTO
  ): RequestFilter {
    // Copies the microbiology settings into RequestFilter fields. Each optional field is copied
    // only when present, and an exception returns the object filled so far.
    val result = RequestFilter()
    try {
      val dataSource = dto.dataSource
      if (dataSource != null) {
        result.dataSource = AttachmentTypeMapper.dataSourceFromInt(dataSource.toInt())
      }
      val parameterId = dto.parameterID
      if (parameterId != null) {
        // The parameter id goes into startIndex, the specimen field id into count and the exam
        // field id into flags, each narrowed with toInt().
        result.startIndex = parameterId.toInt()
      }
      val specimenFieldId = dto.specimenFieldID
      if (specimenFieldId != null) {
        result.count = specimenFieldId.toInt()
      }
      val examFieldId = dto.examFieldID
      if (examFieldId != null) {
        result.flags = examFieldId.toInt()
      }
      val codeForGermIdentified = dto.codeForGermIdentified
      if (codeForGermIdentified != null) {
        // The germ-identified code is stored in title, the excluded result codes in format and the
        // definitive result status in filter.
        result.title = codeForGermIdentified
      }
      val resultCodesToExclude = dto.resultCodesToExclude
      if (resultCodesToExclude != null) {
        result.format = resultCodesToExclude
      }
      val resultStatusDefinitive = dto.resultStatusDefinitive
      if (resultStatusDefinitive != null) {
        result.filter = resultStatusDefinitive
      }
      val hideEmptyResults = dto.hideEmptyResults
      if (hideEmptyResults != null) {
        // The hide-empty-results flag is stored in enabled, and the UTC date flag in showHeader.
        result.enabled = hideEmptyResults
      }
      val useDatetimeAsUtc = dto.useDatetimeAsUtc
      if (useDatetimeAsUtc != null) {
        result.showHeader = useDatetimeAsUtc
      }

      // Colors: just pick the light theme
      dto.abgColorSDark
      // The light S colour goes into label and the light R colour into description.
      val abgColorSLight = dto.abgColorSLight
      if (abgColorSLight != null) {
        result.label = abgColorSLight
      }
      dto.abgColorRDark
      val abgColorRLight = dto.abgColorRLight
      if (abgColorRLight != null) {
        result.description = abgColorRLight
      }
      val showSpecimFilters = dto.showSpecimFilters
      if (showSpecimFilters != null) {
        // The flag for showing specimen filters is stored in showFooter.
        result.showFooter = showSpecimFilters
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLWidgetMICROBIOLOGYConfiguration: WARN: Error on parsing WidgetConfigDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps a WidgetParamDTO object to a [OLWidgetParameter] object, which is a parameter line of
   * a parameterized widget.
   *
   * @param[widgetParamDTO] the object used to map the widget
   *
   * @return: the mapped object
   */
  @JvmStatic
  fun mapWidgetParameter(widgetParamDTO: WidgetParamDTO): OLWidgetParameter {
    // The parameter is created outside the try, so a failure returns it with the fields set up to
    // that point. Callers therefore always receive a non-null parameter.
    val result = OLWidgetParameter()

    try {
      val id = widgetParamDTO.id
      if (id != null) {
        // Numeric ids are narrowed with toInt(). The label and unit label are copied as strings
        // when present.
        result.parameterId = id.toInt()
      }

      val label = widgetParamDTO.label
      if (label != null) {
        result.label = label
      }

      val unitId = widgetParamDTO.unitId
      if (unitId != null) {
        result.unitId = unitId.toInt()
      }

      val unitLabel = widgetParamDTO.unitLabel
      if (unitLabel != null) {
        result.unitLabel = unitLabel
      }

      val actualDeviceChannel = widgetParamDTO.actualDeviceChannel
      if (actualDeviceChannel != null) {
        result.actualDeviceChannel = actualDeviceChannel
      }

      val actualDeviceId = widgetParamDTO.actualDeviceId
      if (actualDeviceId != null) {
        result.actualDeviceId = actualDeviceId.toInt()
      }

      val queryId = widgetParamDTO.queryId
      if (queryId != null) {
        result.queryId = queryId.toInt()
      }

      val colorMarkerLight = widgetParamDTO.color_marker_light
      if (colorMarkerLight != null) {
        // The colours are spread over differently named fields: light marker into alarmColor, dark
        // marker into warnColor, light fill into fillColor, dark fill into borderColor, light
        // primary into minLabel and dark primary into maxLabel.
        result.alarmColor = colorMarkerLight
      }
      val colorMarkerDark = widgetParamDTO.color_marker_dark
      if (colorMarkerDark != null) {
        result.warnColor = colorMarkerDark
      }
      val colorFillLight = widgetParamDTO.color_fill_light
      if (colorFillLight != null) {
        result.fillColor = colorFillLight
      }
      val colorFillDark = widgetParamDTO.color_fill_dark
      if (colorFillDark != null) {
        result.borderColor = colorFillDark
      }
      val colorPrimaryLight = widgetParamDTO.color_primary_light
      if (colorPrimaryLight != null) {
        result.minLabel = colorPrimaryLight
      }
      val colorPrimaryDark = widgetParamDTO.color_primary_dark
      if (colorPrimaryDark != null) {
        result.maxLabel = colorPrimaryDark
      }
      val colorFillOpacity = widgetParamDTO.color_fill_opacity
      if (colorFillOpacity != null) {
        // The fill opacity is stored in scale as a Float.
        result.scale = colorFillOpacity.toFloat()
      }

      val symbolId = widgetParamDTO.symbolId
      if (symbolId != null) {
        // The three symbol ids are converted by AttachmentTypeMapper.symbolFromInt into minMode,
        // maxMode and valueMode respectively.
        result.minMode = AttachmentTypeMapper.symbolFromInt(symbolId.toInt())
      }
      val alarmSymbolId = widgetParamDTO.alarmSymbolId
      if (alarmSymbolId != null) {
        result.maxMode = AttachmentTypeMapper.symbolFromInt(alarmSymbolId.toInt())
      }
      val outboundSymbolId = widgetParamDTO.outboundSymbolId
      if (outboundSymbolId != null) {
        result.valueMode = AttachmentTypeMapper.symbolFromInt(outboundSymbolId.toInt())
      }
      val lineStyle = widgetParamDTO.lineStyle
      if (lineStyle != null) {
        val intValue = lineStyle.toInt()
        // Codes 0 to 5 select the line style. For example, 2 gives DASHED, and an unlisted code
        // logs through logWarnLocalized and falls back to NONE.
        result.updateMode = when (intValue) {
          0 -> LineStyleType.NONE
          1 -> LineStyleType.CONTINUOUS
          2 -> LineStyleType.DASHED
          3 -> LineStyleType.DOTTED
          4 -> LineStyleType.DASH_AND_DOT
          5 -> LineStyleType.AREA
          else -> {
            val locale = Locale.getDefault()
            SavedStateHelpers.logWarnLocalized(arrayOf<Any?>(intValue), 1, locale, "fromInt: WARN: '%d' not recognized!", "LineStyleType")
            LineStyleType.NONE
          }
        }
      }
      val lineType = widgetParamDTO.lineType
      if (lineType != null) {
        val intValue = lineType.toInt()
        // Codes 0 to 3 select the interpolation. For example, 3 gives CURVED, and any other code
        // logs a warning and gives NONE.
        result.scaleType = when (intValue) {
          0 -> LineInterpolationType.NONE
          1 -> LineInterpolationType.LINEAR
          2 -> LineInterpolationType.STEP
          3 -> LineInterpolationType.CURVED
          else -> {
            Logger2.warn(
              "LineInterpolationType",
              String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", intValue)
            )
            LineInterpolationType.NONE
          }
        }
      }
      val refYAxis = widgetParamDTO.ref_YAxis
      if (refYAxis != null) {
        val intValue = refYAxis.toInt()
        // 0 gives NONE, 1 LEFT and 2 RIGHT. An unknown code falls back to LEFT, not NONE, so such
        // a parameter is still tied to the left axis.
        result.alignment = when (intValue) {
          0 -> Alignment.NONE
          1 -> Alignment.LEFT
          2 -> Alignment.RIGHT
          else -> {
            Logger2.warn(
              "HorizontalAlignmentType",
              String.format(Locale.getDefault(), "fromInt: WARN: '%d' not recognized!", intValue)
            )
            Alignment.LEFT
          }
        }
      }

      val showLine = widgetParamDTO.showLine
      if (showLine != null) {
        // showLine is stored in visible and showValues in enabled.
        result.visible = showLine
      }
      val showValues = widgetParamDTO.showValues
      if (showValues != null) {
        result.enabled = showValues
      }

      val groupName = widgetParamDTO.groupName
      if (groupName != null) {
        // The group name becomes the title. The driver id, the maximum number of decimals and the
        // position are copied when present.
        result.title = groupName
      }
      val driverId = widgetParamDTO.driverId
      if (driverId != null) {
        result.driverId = driverId
      }
      val maxDecimals = widgetParamDTO.maxDecimals
      if (maxDecimals != null) {
        result.maxDecimals = maxDecimals.toInt()
      }
      val position = widgetParamDTO.position
      if (position != null) {
        result.position = position.toInt()
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLWidgetParameter: WARN: Error on parsing WidgetConfigDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(widgetParamDTO.toString(), e.message)
      )
    }
    return result
  }

  /**
   * Maps the configuration of a [WidgetType.GRID] widget to a [WidgetParameterConfig] object.
   *
   * @param[dto] the [WidgetConfigTextGridDTO] object used to configure a [WidgetType.GRID]
   *
   * @return: the mapped object
   */
  @JvmStatic
  fun mapWidgetTextGridConfiguration(dto: WidgetConfigTextGridDTO): WidgetParameterConfig {
    // The object is created outside the try. On an exception, the parameters added so far are kept
    // in the returned config.
    val result = WidgetParameterConfig()

    try {
      // Widget Level params
      val dataSource = dto.dataSource
      if (dataSource != null) {
        result.dataSource = AttachmentTypeMapper.dataSourceFromInt(dataSource.toInt())
      }
      val hideEmptyRows = dto.hideEmptyRows
      if (hideEmptyRows != null) {
        // The hide-empty-rows flag is stored in valid.
        result.valid = hideEmptyRows
      }

      // Map nested params
      val parameters = dto.parameters
      if (parameters != null) {
        parameters.forEach { item ->
          val mdf = mapWidgetParameter(item)
          val unitId = mdf.unitId
          // Negative unit ids are logged and replaced with 0, while 0 and positive ids are kept.
          // For example, -1 becomes 0. Only grid parameters get this correction.
          if (unitId < 0) {
            Logger2.warn(
              "a",
              String.format("mapOLWidgetTEXTGRIDConfiguration: WARN: Unit id negative (%d)", unitId)
            )
            mdf.unitId = 0
          }
          // Parameters are added in DTO order after the unit id check.
          result.parameters.add(mdf)
        }
      }
    } catch (e: java.lang.Exception) {
      SavedStateHelpers.logWarn(
        "mapOLWidgetTEXTGRIDConfiguration: WARN: Error on parsing WidgetConfigDTO=%s err=%s", 2, "a",
        arrayOf<Any?>(dto.toString(), e.message)
      )
    }

    return result
  }

  /**
   * Applies the display settings to the given activity.
   *
   * @param[activity] the current [BaseActivity]
   */
  @JvmStatic
  fun applyDisplayPolicy(activity: BaseActivity) {
    // The theme flag is read from the settings obtained through the application context.
    val isDuh: Boolean =
      AppSettings.getInstance(activity.applicationContext).duhTheme

    // This is true only when the duh theme is off and DeviceUtils.isSh1() reports true.
    val isSh1 = !isDuh && DeviceUtils.isSh1()

    // With the duh theme on, the activity is left untouched. With it off, the window style is
    // always applied and the system UI is hidden only when isSh1 holds, so the style comes before
    // the hiding.
    if (!isDuh) {
      ToastUtils.applyWindowStyle(activity)
    }

    if (isSh1) {
      ToastUtils.hideSystemUi(activity)
    }
  }

}
