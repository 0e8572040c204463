package app.mapping

import app.diary.model.DisplayMode
import app.diary.model.ParameterAPISourceValidationType
import app.diary.model.WidgetType

/**
 * Turns the numeric codes of the online web services into the widget enums; codes follow each
 * enum's order.
 */
object AttachmentTypeMapper {

    /** The widget kind of [code], or null for a code that names none. */
    @JvmStatic
    fun widgetTypeFromInt(code: Int): WidgetType? = WidgetType.entries.getOrNull(code)

    /** The data source of [code] (0 raw, 1 validated, 2 query), as the data rows name theirs; an unknown code gives UNKNOWN. */
    @JvmStatic
    fun dataSourceFromInt(code: Int): ParameterAPISourceValidationType =
        ParameterAPISourceValidationType.entries.getOrNull(code + 1) ?: ParameterAPISourceValidationType.UNKNOWN

    /** The point symbol of [code]; an unknown code gives NONE. */
    @JvmStatic
    fun symbolFromInt(code: Int): DisplayMode = DisplayMode.fromCode(code)
}
