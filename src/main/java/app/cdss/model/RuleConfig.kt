package app.cdss.model

import app.cdss.items.ItemData
import table.Cell
import table.Column
import table.TableRow
import app.alarm.rule.AlarmFormula
import app.archive.Logger2
import app.cdss.driver.ParamInfo
import androidx.savedstate.SavedStateHelpers
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Configuration for a rule item in a CDSS setting.
 */
class RuleConfig{
    private val TAG = RuleConfig::class.java.simpleName

    /**
     * Rule ID.
     */
    private var ruleId = 0

    /**
     * Key which is used as the name of the setting.
     */
    var key = ""

    /**
     * Label of the setting.
     */
    var label = ""

    /**
     * Value for this setting.
     */
    private var value = ""

    /**
     * Item type for the item describing the data in the setting.
     */
    private var type = ItemType.UNKNOWN

    /**
     * Number of decimals for the value.
     */
    var decimals = 0

    /**
     * Min value that can be entered.
     */
    var minValue: Double? = null

    /**
     * Max value that can be entered.
     */
    var maxValue: Double? = null

    /**
     * XML with the choices of a list setting.
     */
    var listData = ""

    /**
     * Kind of value for this setting.
     */
    var valueKind = FormulaKind.UNKNOWN

    /**
     * Rule item containing value for this config.
     */
    var item: Rule = Rule()
        private set


    /**
     * Check if type is formula
     */
    fun isFormula() = (valueKind == FormulaKind.FORMULA)

    /**
     * Check if type is a list of keys and values
     */
    fun isKeyAndValue() = (valueKind == FormulaKind.KEY_AND_VALUE)

    /**
     * Check if type is a range of values
     */
    fun isRange() = (valueKind == FormulaKind.RANGE)

    /**
     * Read the choices of a list setting from an XML string.
     *
     * An example of a message with choices:
     * <Choice><Key>0</Key><Label>Key1 Label</Label><Value>/BSystole</Value></Choice>
     * <Choice><Key>2</Key><Label>Key2 Label</Label><Value>/BVent1</Value></Choice>
     *
     * @param ruleMessage XML notation for the choices.
     */
    fun parseChoices(ruleMessage: String): ArrayList<LabeledValue> {

        val text = String.format("parseListData")
        Logger2.verbose(TAG, text)

        val rules = ArrayList<LabeledValue>()
        var rule = LabeledValue()

        try {
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = true
            val xpp = factory.newPullParser()
            xpp.setInput(StringReader(ruleMessage))
            var eventType = xpp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Text and document events have no name. An empty string keeps the
                // case-insensitive comparisons below from running on null.
                val elementName = xpp.name ?: ""

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        // Each Choice starts a fresh LabeledValue, so fields from the previous
                        // choice never carry over. A choice is only added when its closing Choice
                        // tag is reached.
                        if (elementName.equals("Choice", ignoreCase = true)) rule = LabeledValue()

                        if (elementName.equals("Key", ignoreCase = true)) {
                            // next() moves to the element's text. For an empty element it lands on
                            // the end tag instead, and text is null there.
                            xpp.next()
                            rule.code = xpp.text

                        } else if (elementName.equals("Label", ignoreCase = true)) {
                            xpp.next()
                            // Label falls back to an empty string when the element has no text.
                            // Key and Value take the parser text as it is.
                            rule.label = ""
                            val text = xpp.text
                            if (text != null)rule.label=text

                        } else if (elementName.equals("Value", ignoreCase = true)) {
                            xpp.next()
                            rule.detail = xpp.text
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        if (elementName.equals("Choice", ignoreCase = true)) {
                            rules.add(rule)
                        }
                    }
                }
                eventType = xpp.next()
            }
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            rules.clear()
        } catch (e: IOException) {
            e.printStackTrace()
            rules.clear()
        } catch (e: Exception) {
            e.printStackTrace()
            rules.clear()
        }

        return rules
    }

    /**
     * Build the rule item for this setting from its type and value.
     *
     * For XML settings the value is parsed as a CustomData element whose
     * type attribute selects a table (3), formula (2) or range (1) rule.
     */
    fun buildItem() {
        // KEY_AND_VALUE is the default kind. An XML value only changes it when the parsed item is
        // a formula, table or range, or when it cannot be parsed (then UNKNOWN), so an XML value
        // with an unlisted CustomData type still reports key-and-value.
        valueKind = FormulaKind.KEY_AND_VALUE

        if (type != ItemType.XML) {
            // Types not listed below, such as UNKNOWN, leave this rule with no items.
            val rule = KeyValueRule()

            if (type == ItemType.TEXT) {
                rule.addItem(key, label, value, DataType.STRING, decimals, minValue, maxValue)
            } else if (type == ItemType.LIST) {
                val keyData = key
                val labelData = label
                val valueData = value
                val decimalsData = decimals
                val choices = parseChoices(listData)
                // The list item is built by hand because it needs the parsed choices. minValue and
                // maxValue are not set on it.
                val keyValueItem = RuleItem()
                keyValueItem.key = keyData
                keyValueItem.label = labelData
                keyValueItem.value = valueData
                keyValueItem.type = DataType.LIST
                keyValueItem.listData = choices
                keyValueItem.position = decimalsData
                rule.items.add(keyValueItem)
            } else if (type == ItemType.INTEGER) {
                rule.addItem(key, label, value, DataType.NUMERIC, decimals, minValue, maxValue)
            } else if (type == ItemType.DECIMAL) {
                rule.addItem(key, label, value, DataType.NUMERIC_DECIMAL, decimals, minValue, maxValue)
            } else if (type == ItemType.BOOLEAN) {
                rule.addItem(key, label, value, DataType.BOOLEAN, decimals, minValue, maxValue)
            }

            item = rule

        } else {
            val ruleMessage = value
            val text3 = String.format("parseValue")
            Logger2.verbose(TAG, text3)

            var rule: Rule = Rule()

            try {
                val factory = XmlPullParserFactory.newInstance()
                factory.isNamespaceAware = true
                val xpp = factory.newPullParser()
                xpp.setInput(StringReader(ruleMessage))
                var eventType = xpp.eventType
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    val elementName = xpp.name ?: ""

                    when (eventType) {
                        XmlPullParser.START_TAG -> {
                            if (elementName.equals("CustomData", ignoreCase = true)) {
                                // This local type shadows the field type. A value other than 1, 2
                                // or 3 keeps the current rule, so the following elements are only
                                // logged as not handled.
                                val type = xpp.getAttributeValue(null, "type").toInt()
                                // 3 = table, 2 = formula, 1 = range
                                rule = when (type) {
                                    3 -> TableParameter()
                                    2 -> FormulaRule()
                                    1 -> RangeParameter()
                                    else -> rule
                                }
                            }

                            // These checks also run on the CustomData tag itself, right after the
                            // rule was replaced. Tags seen before any known CustomData reach the
                            // warning branch.
                            if (rule is TableParameter) {
                                when {
                                    elementName.equals("Column", ignoreCase = true) -> {
                                        rule.columns.add( Column(
                                                colIndex      = xpp.getAttributeValue(null, "colIndex")      .toInt(),
                                                scoreValue    = xpp.getAttributeValue(null, "scoreValue")    .toInt(),
                                                color         = xpp.getAttributeValue(null, "color")))
                                    }
                                    elementName.equals("Row", ignoreCase = true) -> {
                                        rule.rows.add( TableRow(
                                                paramName     = xpp.getAttributeValue(null, "paramName"),
                                                paramLabel    = xpp.getAttributeValue(null, "paramLabel"),
                                                unitName      = xpp.getAttributeValue(null, "unitName"),
                                                decimals      = xpp.getAttributeValue(null, "dec")          .toInt()))
                                    }
                                    elementName.equals("Range", ignoreCase = true) -> {
                                        // A Range cell goes into the last row read, so each Range
                                        // element has to come after the Row it belongs to.
                                        rule.lastRow().cells.add(Cell(
                                                colIndex      = xpp.getAttributeValue(null, "colIndex")     .toInt(),
                                                min           = xpp.getAttributeValue(null, "min"),
                                                max           = xpp.getAttributeValue(null, "max"),
                                                isStart       = xpp.getAttributeValue(null, "isStart")      .toInt() == 1,
                                                isEditable    = xpp.getAttributeValue(null, "isEditable")   .toInt() == 1))
                                    }
                                }
                            } else if (rule is FormulaRule) {
                                if (elementName.equals("Formula", ignoreCase = true)) {
                                    rule.items.add(AlarmFormula(
                                            text     = xpp.getAttributeValue(null, "text"),
                                            level    = xpp.getAttributeValue(null, "level"),
                                            code      = xpp.getAttributeValue(null, "code"),
                                            paused   = xpp.getAttributeValue(null, "paused").equals("1")))
                                } else if (elementName.equals("Param", ignoreCase = true)) {
                                    // A Param goes into the last formula read, so each Param
                                    // element has to come after its Formula.
                                    rule.lastItem.parameters.add(ParamInfo(
                                            xpp.getAttributeValue(null, "name"),
                                            xpp.getAttributeValue(null, "paramID"),
                                            xpp.getAttributeValue(null, "unitID"),
                                            xpp.getAttributeValue(null, "deviceType")))
                                }
                            } else if (rule is RangeParameter) {
                                if (elementName.equals("Param", ignoreCase = true)) {
                                    rule.parameters.add(ItemData(
                                            parameterId = xpp.getAttributeValue(null, "ID"),
                                            lowLow = xpp.getAttributeValue(null, "lowL"),
                                            lowMedium = xpp.getAttributeValue(null, "lowM"),
                                            lowHigh = xpp.getAttributeValue(null, "lowH"),
                                            highLow = xpp.getAttributeValue(null, "highL"),
                                            highMedium = xpp.getAttributeValue(null, "highM"),
                                            highHigh = xpp.getAttributeValue(null, "highH"),
                                            state = xpp.getAttributeValue(null, "paused").equals("0")).apply {
                                        unitId = xpp.getAttributeValue(null, "Unit")
                                        deviceType = xpp.getAttributeValue(null, "deviceType").toInt()
                                    })
                                }
                            } else {
                                Logger2.warn(TAG, String.format("parseMessage: WARN! Command not handled: %s", rule))
                            }
                        }
                    }
                    eventType = xpp.next()
                }
            } catch (e: XmlPullParserException) {
                e.printStackTrace()
                rule = Rule()
                valueKind = FormulaKind.UNKNOWN
            } catch (e: IOException) {
                e.printStackTrace()
                rule = Rule()
                valueKind = FormulaKind.UNKNOWN
            } catch (e: Exception) {
                e.printStackTrace()
                rule = Rule()
                valueKind = FormulaKind.UNKNOWN
            }
            // Everything above reads value and type as they are now, so buildItem has to run after
            // the setters. Calling it again rebuilds item from scratch.
            item = rule

            SavedStateHelpers.logDebug("parseValue: item type=%s", 1, TAG, arrayOf<Any?>(rule.getType()))

            // No branch matches a plain Rule, so valueKind stays as set above in that case.
            when (item) {
                is FormulaRule -> {
                    valueKind = FormulaKind.FORMULA
                }
                is TableParameter -> {
                    valueKind = FormulaKind.TABLE
                }
                is RangeParameter -> {
                    valueKind = FormulaKind.RANGE
                }
            }
        }
    }

    /**
     * A copy of this setting with a copy of its item, as the configuration screen keeps it to tell
     * the user's edits apart.
     */
    fun copy(): RuleConfig {
        val copy = RuleConfig()
        copy.ruleId = ruleId
        copy.key = key
        copy.label = label
        copy.value = value
        copy.type = type
        copy.decimals = decimals
        copy.minValue = minValue
        copy.maxValue = maxValue
        copy.listData = listData
        copy.valueKind = valueKind
        copy.item = item.copy()
        return copy
    }

    /**
     * Set the item type of this setting.
     */
    fun setType(type: ItemType) {
        this.type = type
    }

    /**
     * Set the value of this setting.
     */
    fun setValue(value: String) {
        this.value = value
    }

    /**
     * Set ID for this setting.
     */
    fun setRuleId(ruleId: Int) {
        this.ruleId = ruleId
    }

    fun getRuleId(): Int = ruleId

    fun getValue(): String = value

    fun getType(): ItemType = type

    override fun toString(): String {

        // For XML settings the parsed item's own type is shown. For all other settings valueKind
        // is shown.
        val kind = if (type == ItemType.XML) item.getType() else valueKind

        return String.format("{%s} ruleId: %d, type: %s, name: %s, item: %s",
                             TAG, ruleId, kind, key, item)
    }
}
