/*
 * Converts web-service DTOs for diary subjects, datasets, dataset items, sub-items, media, patient
 * datasets and user info into the app's model objects, and converts measurement items to and from
 * the DTO used for saving. It also holds a few standalone helpers: number formatting, content-view
 * lookup, keyboard detection, a progression helper and a URI parameter parser. The list mappers
 * walk an untyped list, keep only elements of the expected DTO class, pass each to its single-item
 * mapper and drop null results, so data flows mapDataset → mapDatasetItems → mapDatasetItem →
 * mapDatasetSubItems → mapDatasetSubItem, and mapActualDatasetHistory → mapShortDatasetItems
 * likewise. Most mappers catch and log exceptions instead of throwing: single-item mappers then
 * return null, and most list mappers return an empty list. The functions keep no shared state, so
 * they can be called in any order.
 */
@file:JvmName("DatasetMapper")

package app.validation2

import android.graphics.Rect
import android.net.Uri
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dorsaza.app.digistatmobile.modules.diary.webservices.dto.DiarySubjectDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.AvailableDatasetPatientDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetBaseDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetItemMediaDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetPatientDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.DatasetSubItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.SavingDatasetItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ShortActualDatasetDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.ShortDatasetItemDTO
import com.dorsaza.app.digistatmobile.modules.vitals.webservices.dto.UserInfoDTO
import app.util.DatasetHolder
import app.archive.Logger2
import app.diary.model2.DateHeaderItem
import logging.LogHelper
import app.model4.ChoiceOption
import app.model4.MeasurementItem
import app.model4.DisplayElement
import app.model4.RemoteInfo
import app.model4.ScheduleEntry
import app.model4.SelectOption
import types.DatasetType
import types.MediaType
import types.TimingType
import types.ValueType
import resource.ResourceInfo
import java.text.NumberFormat
import java.util.Locale
import java.util.regex.Pattern
import com.dorsaza.app.digistatmobile.R

/**
 * Uses the number format for the given locale, or the default locale's when locale is null; for
 * example 1234.5 formats as "1,234.5" under Locale.US.
 */
fun formatNumber(number: Number, locale: Locale?): String {
  val nf = locale?.let { NumberFormat.getInstance(it) } ?: NumberFormat.getInstance()
  return nf.format(number)
}

/**
 * Builds a date header, substituting 0 for a null ID or Index and an empty string for null Text;
 * unlike the DTO mappers below it catches no exceptions.
 */
fun mapDiarySubject(subjectDTO: DiarySubjectDTO): DateHeaderItem {
  Logger2.debug("", String.format("fromDiarySubjectDTO: subjectDTO=%s", subjectDTO))
  val id = subjectDTO.ID ?: 0
  val text = subjectDTO.Text ?: ""
  val index = subjectDTO.Index ?: 0
  return DateHeaderItem(id, index, text)
}

/** Last element reached when stepping from [start] towards [end] with [step]. */
fun getProgressionLastElement(start: Int, end: Int, step: Int): Int {
  // With a positive step only a non-empty range (start < end) is adjusted: end moves down to the
  // nearest value congruent to start modulo step. For example, start 0, end 10, step 3 gives 10 -
  // (1 - 0).mod(3) = 9. mod rather than % keeps remainders in 0 until step even for negative start
  // or end.
  if (step > 0) {
    if (start < end) {
      return end - (end.mod(step) - start.mod(step)).mod(step)
    }
  } else {
    // Reached only when step <= 0, so this test rejects exactly a zero step.
    if (step >= 0) {
      throw IllegalArgumentException("Step is zero.")
    }
    if (start > end) {
      // Mirror case for a negative step: end moves up to the nearest value congruent to start
      // modulo -step. For example, start 10, end 0, step -3 gives 0 + (1 - 0).mod(3) = 1, the last
      // of 10, 7, 4, 1.
      return end + (start.mod(-step) - end.mod(-step)).mod(-step)
    }
  }
  // An empty or single-value progression (start >= end with a positive step, or start <= end with
  // a negative one) returns end unchanged.
  return end
}

/**
 * Looks up the view under android.R.id.content; isKeyboardVisible uses it to measure the window.
 */
fun getContentView(activity: AppCompatActivity): View {
  val contentView = activity.findViewById<View>(android.R.id.content)
  return contentView
}

fun isKeyboardVisible(activity: AppCompatActivity): Boolean {
  val r = Rect()
  // r receives the part of the window left visible, which shrinks when the soft keyboard covers
  // it.
  getContentView(activity).getWindowVisibleDisplayFrame(r)
  // The root view's height is taken as the full window height, so the difference from r's height
  // is what is hidden.
  val screenHeight = getContentView(activity).rootView.height

  // The keyboard counts as shown when it hides more than 50dp of the window
  val keypadHeight = screenHeight - r.height()
  // The 50dp threshold is converted to pixels for the display density and rounded. At density 2.0,
  // for example, the keyboard is reported only when more than 100px of height is hidden.
  return keypadHeight > Math.round(
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          50f,
          activity.getResources().getDisplayMetrics()
      )
  )
}

/**
 * Turns measurement items into the DTOs sent when saving, copying id, value and format into Id,
 * Value and ValidationKey; elements of any other type are skipped.
 */
fun toSavingDatasetItemDTOs(list: ArrayList<*>?): ArrayList<SavingDatasetItemDTO> {
  // Stays null if the walk throws, in which case items gathered so far are discarded and an empty
  // list is returned.
  var mapped: ArrayList<SavingDatasetItemDTO>? = null
  val result = ArrayList<SavingDatasetItemDTO>()
  try {
    val items = ArrayList<SavingDatasetItemDTO>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        if (item is MeasurementItem) {
          // A failure building one DTO is logged and drops only that element, so the rest of the
          // list still maps.
          val dto: SavingDatasetItemDTO? = try {
            SavingDatasetItemDTO().also {
              it.Id = item.id
              it.Value = item.value
              it.ValidationKey = item.format
            }
          } catch (e: Exception) {
            LogHelper.logFormatted("mapSavingDatasetItemDTO:: exception %s", 1, "", arrayOf<Any?>(e.message))
            null
          }
          if (dto != null) {
            items.add(dto)
          }
        }
      }
    }
    mapped = items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapSavingDatasetItemsDTO:: exception %s", 1, "", arrayOf<Any?>(e.message))
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

/**
 * Maps short actual dataset DTOs to display elements for a history list, skipping elements of
 * other types and those whose mapping returned null. An exception during the walk is logged and
 * yields an empty list, not a partial one.
 */
fun mapActualDatasetHistories(list: List<*>?): ArrayList<DisplayElement> {
  val result = ArrayList<DisplayElement>()
  val mapped: ArrayList<DisplayElement>? = try {
    val items = ArrayList<DisplayElement>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        if (item is ShortActualDatasetDTO) {
          val history = mapActualDatasetHistory(item)
          if (history != null) {
            items.add(history)
          }
        }
      }
    }
    items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTActualDatasetHistories:: exception %s", 1, "", arrayOf<Any?>(e.message))
    null
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

/**
 * Returns null for a null dto or when any step throws; otherwise it fills a DisplayElement from
 * the dto, including the nested items and three user-info borders.
 */
fun mapActualDatasetHistory(dto: ShortActualDatasetDTO?): DisplayElement? {
  if (dto != null) {
    try {
      val history = DisplayElement()
      // icon starts as UNKNOWN and is replaced below by DatasetType.fromString(dto.Type);
      // attributes always starts as an empty map.
      history.icon = DatasetType.UNKNOWN
      history.attributes = HashMap<Any?, Any?>()
      history.title = dto.ActualId
      history.subtitle = dto.DateTimeClinicalUTC
      history.enabled = dto.IsDeleted
      dto.IsLocked
      dto.PatientId
      dto.StandardId
      history.description = dto.Name
      history.tooltip = dto.NameTranslated
      history.icon = DatasetType.fromString(dto.Type)
      history.items = mapShortDatasetItems(dto.Items)
      history.weight = dto.ScoreResult
      history.text = dto.ScoreDescription
      history.colorCode = dto.ScoreColorCode
      // mapUserInfo never returns null, so all three borders are always set, to an unfilled
      // ResourceInfo when the matching user DTO is missing.
      history.leftBorder = mapUserInfo(dto.CreatedBy)
      history.rightBorder = mapUserInfo(dto.EditedBy)
      history.topBorder = mapUserInfo(dto.DeletedBy)
      history.placeholder = dto.DeletionReason
      return history
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTActualDatasetHistory:: exception %s", 1, "", arrayOf<Any?>(e.message))
      return null
    }
  }
  return null
}

/**
 * Same filtering and failure rules as mapActualDatasetHistories, applied to the items nested in
 * one actual dataset.
 */
fun mapShortDatasetItems(list: List<*>?): ArrayList<ChoiceOption> {
  val result = ArrayList<ChoiceOption>()
  val mapped: ArrayList<ChoiceOption>? = try {
    val items = ArrayList<ChoiceOption>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val item = iterator.next()
        if (item is ShortDatasetItemDTO) {
          val option = mapShortDatasetItem(item)
          if (option != null) {
            items.add(option)
          }
        }
      }
    }
    items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTActualDatasetHistories:: exception %s", 1, "", arrayOf<Any?>(e.message))
    null
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

fun mapShortDatasetItem(dto: ShortDatasetItemDTO?): ChoiceOption? {
  // result stays null for a null dto or when building the option throws; an exception inside the
  // numeric-list step is logged on its own and the option is still returned.
  var result: ChoiceOption? = null
  if (dto != null) {
    try {
      val option = ChoiceOption()
      // type and options get defaults first; type is then replaced by
      // MediaType.fromString(dto.Type) before the numeric-list check reads it.
      option.type = MediaType.UNKNOWN
      option.options = ArrayList<Any?>()
      option.id = dto.Id
      dto.Index
      option.defaultLabel = dto.Label
      option.label = dto.LabelTranslated
      option.unit = dto.Unit
      option.type = MediaType.fromString(dto.Type)
      option.value = dto.Value
      option.description = dto.Description
      option.minimum = dto.DescriptionTranslated
      option.icon = dto.SelectedSubItemId
      option.step = dto.SelectedSubItemValue
      option.format = dto.SelectedSubItemLabel
      option.hint = dto.SelectedSubItemLabelTranslated
      option.colorCode = dto.SelectedSubItemColorCode
      option.group = dto.ConditionalItemId
      option.maximum = dto.ConditionalSubItemId
      // A numeric list value made of two parts keeps only its first part
      val value = option.value
      // Runs only when the value is non-empty and the resolved type is NUMERIC_LIST; every other
      // type keeps the value as received.
      if (value != null && value.isNotEmpty() && option.type == MediaType.NUMERIC_LIST) {
        try {
          val parts: List<String>? = option.value?.split(*charArrayOf())
          if (parts != null && parts.size == 2) {
            option.value = parts[0]
          }
        } catch (e: Exception) {
          Logger2.error("", String.format("mapVTActualDatasetHistory:: exception %s", e.message))
        }
      }
      result = option
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTActualDatasetHistory:: exception %s", 1, "", arrayOf<Any?>(e.message))
    }
  }
  return result
}

/**
 * Returns null for a null dto or any exception, so a failure on one field loses the whole dataset.
 * Failures inside single items are absorbed by mapDatasetItems and only drop those items.
 */
fun mapDataset(dto: DatasetBaseDTO?): DatasetHolder? {
  if (dto != null) {
    try {
      val dataset = DatasetHolder(1)
      dataset.actualId = dto.ActualId
      dataset.dateTimeClinicalUTC = dto.DateTimeClinicalUTC
      dto.IsDeleted
      dto.IsLocked
      dto.PatientId
      dataset.standardId = dto.StandardId
      dto.EnrollId
      dataset.name = dto.Name
      dataset.nameTranslated = dto.NameTranslated
      dataset.type = DatasetType.fromString(dto.Type)
      dataset.ocrDeviceId = dto.OcrDeviceId
      // items gets a fresh list here and is cast back to a mutable list on each pass so mapped
      // items can be appended; a null cast result only skips the add.
      dataset.items = ArrayList<MeasurementItem>()
      for (item in mapDatasetItems(dto.Items)) {
        @Suppress("UNCHECKED_CAST")
        val items = dataset.items as MutableList<MeasurementItem>?
        if (items != null) {
          items.add(item)
        }
      }
      dto.IsPaged
      dataset.helpLink = dto.HelpLink
      dto.IsPublished
      dataset.scoreResult = dto.ScoreResult
      dataset.scoreDescription = dto.ScoreDescription
      dataset.scoreColorCode = dto.ScoreColorCode
      mapUserInfo(dto.CreatedBy)
      mapUserInfo(dto.DeletedBy)
      return dataset
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTDataset:: exception %s", 1, "", arrayOf<Any?>(e.message))
      return null
    }
  }
  return null
}

/**
 * Returns null for a null dto or when copying throws. Sub-items come from mapDatasetSubItems,
 * which already drops failed ones, and a failure in the numeric-list step is only logged.
 */
fun mapDatasetItem(dto: DatasetItemDTO?): MeasurementItem? {
  if (dto != null) {
    try {
      val item = MeasurementItem()
      item.id = dto.Id
      item.name = dto.Name
      item.label = dto.Label
      item.labelTranslated = dto.LabelTranslated
      item.unit = dto.Unit
      item.displayType = MediaType.fromString(dto.Type)
      item.value = dto.Value
      item.description = dto.Description
      item.descriptionTranslated = dto.DescriptionTranslated
      // Index arrives as text; anything that is not a whole number gives null, e.g. "3" gives 3
      // while "3a" or null gives null.
      item.sortOrder = dto.Index?.toIntOrNull()
      item.hasThreshold = dto.Required
      item.minValue = dto.Min
      item.maxValue = dto.Max
      item.dataSource = ValueType.fromString(dto.DefaultValueType)
      item.format = dto.ValidationKey
      // options always ends up as a list, empty when the DTO has no usable sub-items.
      item.options = ArrayList()
      for (subItem in mapDatasetSubItems(dto.SubItems)) {
        item.options?.add(subItem)
      }
      item.conditionalItemId = dto.ConditionalItemId
      item.conditionalSubItemId = dto.ConditionalSubItemId
      item.isPrimary = dto.IsUsedForScore
      item.lastUpdated = dto.DefaultValueDateTimeClinical
      item.ocrParameterId = dto.OcrParameterId
      // A numeric list value made of two parts keeps only its first part
      val value = item.value
      if (value != null && value.isNotEmpty() && item.displayType == MediaType.NUMERIC_LIST) {
        try {
          val parts: List<String>? = item.value?.split(*charArrayOf())
          if (parts != null && parts.size == 2) {
            item.value = parts[0]
            // Returns the same item as the final return below; only its value has changed.
            return item
          }
        } catch (e: Exception) {
          Logger2.error("", String.format("mapVTActualDatasetHistory:: exception %s", e.message))
        }
      }
      return item
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTDatasetItem:: exception %s", 1, "", arrayOf<Any?>(e.message))
      return null
    }
  }
  return null
}

/**
 * Copies the five media fields into a RemoteInfo; a null dto gives null, and so does a logged
 * exception.
 */
fun mapDatasetItemMedia(dto: DatasetItemMediaDTO?): RemoteInfo? {
  if (dto != null) {
    try {
      val media = RemoteInfo()
      media.id = dto.Id
      media.itemId = dto.ItemId
      media.creationDate = dto.CreationDate
      media.fileName = dto.FileName
      media.hasThumbnail = dto.HasThumbnail
      return media
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTDatasetItemMedia:: exception %s", 1, "", arrayOf<Any?>(e.message))
      return null
    }
  }
  return null
}

/**
 * Walks dataset item DTOs for mapDataset. Elements of other types or whose mapping returns null
 * are left out, and an exception during the walk gives an empty list.
 */
fun mapDatasetItems(list: List<*>?): ArrayList<MeasurementItem> {
  val result = ArrayList<MeasurementItem>()
  val mapped: ArrayList<MeasurementItem>? = try {
    val items = ArrayList<MeasurementItem>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val element = iterator.next()
        if (element is DatasetItemDTO) {
          val item = mapDatasetItem(element)
          if (item != null) {
            items.add(item)
          }
        }
      }
    }
    items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTDatasetItems:: exception %s", 1, "", arrayOf<Any?>(e.message))
    null
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

/**
 * Returns null for a null dto or a logged exception.
 */
fun mapDatasetSubItem(dto: DatasetSubItemDTO?): SelectOption? {
  if (dto != null) {
    try {
      val option = SelectOption()
      dto.Code
      dto.Index
      option.selected = dto.Checked
      option.id = dto.Id
      option.defaultLabel = dto.Label
      // label falls back to the untranslated Label when LabelTranslated is null, while
      // defaultLabel always holds Label.
      option.label = dto.LabelTranslated ?: dto.Label
      option.value = dto.Value
      option.colorCode = dto.ColorCode
      return option
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTDatasetSubItem:: exception %s", 1, "", arrayOf<Any?>(e.message))
      return null
    }
  }
  return null
}

/**
 * Same filtering and failure rules as mapDatasetItems, for the sub-items of one dataset item.
 */
fun mapDatasetSubItems(list: List<*>?): ArrayList<SelectOption> {
  val result = ArrayList<SelectOption>()
  val mapped: ArrayList<SelectOption>? = try {
    val items = ArrayList<SelectOption>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val element = iterator.next()
        if (element is DatasetSubItemDTO) {
          val option = mapDatasetSubItem(element)
          if (option != null) {
            items.add(option)
          }
        }
      }
    }
    items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTDatasetSubItems:: exception %s", 1, "", arrayOf<Any?>(e.message))
    null
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

/**
 * Accepts any object but maps only the two patient dataset DTO classes; anything else, a null
 * source or a thrown exception gives null. The DatasetPatientDTO branch also fills count,
 * lastEntryUtc, expiredFlag and isVisible, which the other branch leaves at ScheduleEntry's own
 * initial values.
 */
fun mapPatientDataset(source: Any?): ScheduleEntry? {
  if (source != null) {
    try {
      if (source is DatasetPatientDTO) {
        val entry = ScheduleEntry()
        source.EnrollId
        source.PatientId
        entry.id = source.StandardId
        entry.name = source.Name
        entry.label = source.NameTranslated
        entry.timing = TimingType.fromString(source.Timing)
        entry.durationMinutes = source.Interval
        entry.hasAlert = source.Reminder
        entry.isDisabled = source.IsEnabled
        entry.isPaused = source.IsEnabledByDefault
        entry.type = DatasetType.fromString(source.Type)
        entry.count = source.EntriesCount
        entry.lastEntryUtc = source.LastEntryUTC
        source.IsPaged
        source.ExpirationTime
        entry.expiredFlag = source.IsExpired
        source.IsEnabledForProcess
        entry.isVisible = source.IsPublished
        entry.note = source.HelpLink
        return entry
      }
      if (source is AvailableDatasetPatientDTO) {
        val entry = ScheduleEntry()
        source.PatientId
        entry.id = source.StandardId
        entry.name = source.Name
        entry.label = source.NameTranslated
        entry.timing = TimingType.fromString(source.Timing)
        entry.durationMinutes = source.Interval
        entry.hasAlert = source.Reminder
        entry.isDisabled = source.IsEnabled
        entry.isPaused = source.IsEnabledByDefault
        entry.note = source.HelpLink
        entry.type = DatasetType.fromString(source.Type)
        return entry
      }
    } catch (e: Exception) {
      LogHelper.logFormatted("mapVTPatientDataset:: exception %s", 1, "", arrayOf<Any?>(e.message))
    }
  }
  return null
}

/**
 * iteratorProvider turns the caller's container into an iterator, so any container type can be
 * passed. A null source gives an empty list and unmappable elements are skipped. Unlike the other
 * list mappers, an exception returns null rather than an empty list.
 */
fun mapPatientDatasets(source: Any?, iteratorProvider: (Any) -> Iterator<*>): ArrayList<ScheduleEntry>? {
  return try {
    val list = ArrayList<ScheduleEntry>()
    if (source != null) {
      val iterator = iteratorProvider(source)
      while (iterator.hasNext()) {
        val entry = mapPatientDataset(iterator.next())
        if (entry != null) {
          list.add(entry)
        }
      }
    }
    list
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTPatientDatasets:: exception %s", 1, "", arrayOf<Any?>(e.message))
    null
  }
}

/**
 * Reverse of toSavingDatasetItemDTOs: copies Id, Value and ValidationKey back into new measurement
 * items, so a round trip keeps only those three fields. Its failure rules are the same as that
 * function's.
 */
fun toSavingDatasetItems(list: List<*>?): ArrayList<MeasurementItem> {
  var mapped: ArrayList<MeasurementItem>? = null
  val result = ArrayList<MeasurementItem>()
  try {
    val items = ArrayList<MeasurementItem>()
    if (list != null) {
      val iterator = list.iterator()
      while (iterator.hasNext()) {
        val element = iterator.next()
        if (element is SavingDatasetItemDTO) {
          val item: MeasurementItem? = try {
            MeasurementItem().also {
              it.id = element.Id
              it.value = element.Value
              it.format = element.ValidationKey
            }
          } catch (e: Exception) {
            LogHelper.logFormatted("mapVTSavingDatasetItem:: exception %s", 1, "", arrayOf<Any?>(e.message))
            null
          }
          if (item != null) {
            items.add(item)
          }
        }
      }
    }
    mapped = items
  } catch (e: Exception) {
    LogHelper.logFormatted("mapVTSavingDatasetItems:: exception %s", 1, "", arrayOf<Any?>(e.message))
  }
  if (mapped != null) {
    result.addAll(mapped)
  }
  return result
}

/**
 * Always returns a new ResourceInfo. When dto is null, its fields keep whatever the constructor
 * set; otherwise four user fields are copied in.
 */
fun mapUserInfo(dto: UserInfoDTO?): ResourceInfo {
  val userInfo = ResourceInfo(2)
  if (dto != null) {
    userInfo.version = dto.Firstname
    userInfo.name = dto.Lastname
    userInfo.size = dto.Abbrev
    userInfo.md5 = dto.ActionDate
  }
  return userInfo
}

/** Collects the key/value pairs found after [param] in the uri; the first occurrence of a key wins. */
fun parseUriParams(uri: Uri, param: String): HashMap<String, String?> {
  // Stays empty when param is absent or parsing throws; pairs added before an exception are kept.
  val queryParams = HashMap<String, String?>()
  try {
    val paramsStr = uri.toString()
    if (paramsStr.contains(param)) {
      // param is compiled as a regular expression, so characters with regex meaning are not
      // matched literally, whereas contains above compared plain text. An invalid pattern throws
      // and is caught below.
      val params = Pattern.compile(param).split(paramsStr)
      // Parsing goes on only when the split yields exactly two pieces with a non-empty tail, e.g.
      // param occurs once and is followed by text. A second occurrence with text after it gives
      // more pieces and an empty map.
      if (params.size == 2 && params[1].isNotEmpty()) {
        val matcher = Pattern.compile("", Pattern.CASE_INSENSITIVE).matcher(params[1])
        while (matcher.find()) {
          // Only matches with two groups are used, group 1 as key and group 2 as value; empty keys
          // are ignored.
          if (matcher.groupCount() == 2) {
            val key = matcher.group(1)
            val value = matcher.group(2)
            if (key.isNotEmpty() && !queryParams.containsKey(key)) {
              queryParams[key] = value
            }
          }
        }
      }
    }
  } catch (e: Exception) {
    LogHelper.log("parseParamsFormIntentUri:: err: ", e.message, "")
  }
  return queryParams
}
