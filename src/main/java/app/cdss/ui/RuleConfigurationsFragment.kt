/*
 * Shows and resets one patient's configuration for a rule. onCreateView reads ruleConfiguration's
 * value kind to pick the layout and the list adapter (key-and-value, table, formula or range). For
 * formula and range kinds it gathers their parameters into CdssParam requests, sent through the
 * module's DGMService with deviceParameterListener installed as the module handler.
 * onResetConfiguration sends either a keyed default request or a hand-built XML default request,
 * and the server callbacks report outcomes in dialogs and set configurationUpdated.
 * ruleConfiguration must be assigned before the view is created, because view setup reads it at
 * once.
 */
package app.cdss.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateHelpers
import app.alarm.rule.AlarmFormula
import app.cdss.messages.ParamsMessage
import app.cdss.messages.RuleConfigurationsToDefaultMessage
import app.cdss.driver.CdssParam
import app.cdss.driver.ParamInfo
import app.cdss.items.ItemData
import app.cdss.model.DeviceAssignment
import app.cdss.model.FormulaKind
import app.cdss.model.FormulaRule
import app.cdss.model.KeyValueRule
import app.cdss.model.RangeParameter
import app.cdss.model.Rule
import app.cdss.model.CdssRule
import app.cdss.model.RuleConfig
import app.cdss.model.TableParameter
import app.zentalin.ui.DatePickerViewHolder
import app.clicks.MultiTypeHandler
import app.collections.KindComparator
import app.collections.ViewUtils
import app.dataset.details.CallbackHolder
import app.dispatch.CommandDispatcher
import app.error.ServerError
import app.archive.Logger2
import app.list.DiaryClickHandler
import app.fennelia.ui.CallbackDispatcher
import app.fennelia.ui.DispatchListener
import app.util.ToastUtils
import app.util.CollectionUtils2
import app.vitals.row.CallbackHandler
import zentalin.ui.FormAdapter
import zentalin.ui.FormulaAdapter
import zentalin.ui.ReadingAdapter
import zentalin.ui.TableConfigAdapter
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule
import com.dorsaza.app.digistatmobile.service.DGMService
import settings.QuareriaSettings as AppSettings

class RuleConfigurationsFragment : DomainPatientFragment() {

	/**
	 * Read by onCreateView and onResetConfiguration; being lateinit, reading it before assignment
	 * throws UninitializedPropertyAccessException.
	 */
	lateinit var ruleConfiguration: RuleConfig
	var previousConfiguration: RuleConfig? = null

	private lateinit var viewEmptyState: View
	private lateinit var loaderView: View
	private lateinit var emptystate_rviewCCConfigurations_text: TextView
	/**
	 * This class only ever sets this to true, from onRequestFailed and onPatientsUpdated, and only
	 * when their error is null.
	 */
	var configurationUpdated = false
	lateinit var configurationsRecyclerView: RecyclerView
	lateinit var layoutManager: LinearLayoutManager

	/**
	 * The class's simple name, used for most log calls here; calls that go through a module use
	 * module.TAG instead.
	 */
	val logTag = RuleConfigurationsFragment::class.java.simpleName

	/**
	 * Acts only when error is null and the displayed patient is among the affected IDs, then shows
	 * a warning dialog. patientItem must be non-null on that path, or the !! throws.
	 */
	override fun onPatientSelectionChanged(ruleId: Int, arrPatientID: ArrayList<*>, error: ServerError?) {
		val message = String.format("onNotifyPatientsRuleSetting: ruleId=%d, error=%s", ruleId, error)
		Logger2.verbose(logTag, message)
		// The elvis-run form runs the block only for a null error; a non-null error is logged and
		// otherwise ignored.
		error ?: run {
			if (arrPatientID.contains(patientItem!!.getPatientId())) {
				ccActivity?.connectionHelper!!.showOkDialog(
					getString(R.string.title_warning_text),
					CallbackHolder(17, this)
				)
			}
		}
	}

	override fun onNotifyRuleEdited(ruleId: Int) {
		super.onNotifyRuleEdited(ruleId)
		val message = String.format("onNotifyRuleEdited: ruleId=%d", ruleId)
		Logger2.verbose(logTag, message)
		// Only an edit to the rule this screen shows opens the dialog; other rule IDs are logged
		// and dropped.
		if (rule.ruleId == ruleId) {
			ccActivity?.connectionHelper!!.showOkDialog(
				getString(R.string.title_warning_text),
				MultiTypeHandler(16, this)
			)
		}
	}

	fun fetchConfigurationItems() {
		Logger2.verbose(logTag, "fetchConfigurationItems")
		val configuration = ruleConfiguration
		Logger2.info(logTag, String.format("renderConfiguration: %s", configuration))
		val items = mutableListOf<Rule>()
		items.add(configuration.item)
	}

	/**
	 * The loader and the list are never visible together, and the empty state is hidden both here
	 * and in hideLoader.
	 */
	private fun showLoader() {
		Logger2.verbose(logTag, "showLoader")
		loaderView.visibility = View.VISIBLE
		configurationsRecyclerView.visibility = View.GONE
		viewEmptyState.visibility = View.GONE
	}

	fun hideLoader() {
		Logger2.verbose(logTag, "hideLoader")
		loaderView.visibility = View.GONE
		configurationsRecyclerView.visibility = View.VISIBLE
		viewEmptyState.visibility = View.GONE
	}

	/**
	 * Maps each ItemData or ParamInfo to a CdssParam holding its parameter id and its unit id as a
	 * string, then sends all of them in one ParamsMessage. An element of any other type still adds
	 * a CdssParam whose fields this loop leaves unset. An empty list only logs a warning and
	 * leaves view visibility unchanged.
	 */
	fun requestParameterDetails(parameters: ArrayList<Any>) {
		Logger2.debug(logTag, String.format("requestParameterDetails: %s", parameters))
		if (parameters.isEmpty()) {
			SavedStateHelpers.logWarn("requestParameterDetails: WARN: No parameters set!", 0, logTag, arrayOf<Any?>())
		} else {
			// The loader stays shown until hideLoader is called.
			showLoader()
			val parameterObjects = ArrayList<CdssParam>()
			for (parameter in parameters) {
				val paramObject = CdssParam()
				when (parameter) {
					is ItemData -> {
						paramObject.paramId = parameter.parameterId
						paramObject.unitId = parameter.unitId.toString()
					}
					is ParamInfo -> {
						paramObject.paramId = parameter.paramId
						paramObject.unitId = parameter.unitId.toString()
					}
				}
				parameterObjects.add(paramObject)
			}
			// With no activity or module, the loader stays shown and no request is sent.
			ccActivity?.ccModule?.let { module ->
				Logger2.verbose(module.TAG, String.format("getParametersDetails: %s", parameterObjects))
				// The handler is set before the message goes out, so deviceParameterListener is
				// already the module's handler when the reply can arrive.
				module.handler = deviceParameterListener
				(module.serviceHolder!!.holder as DGMService).sendMessageAsync(ParamsMessage(parameterObjects).toXml())
			}
		}
	}

	/**
	 * Replaces the list with the empty-state layout without touching the loader view. A null or
	 * empty message keeps whatever text the layout already holds.
	 */
	fun showEmptyState(message: String?) {
		configurationsRecyclerView.visibility = View.GONE
		viewEmptyState.visibility = View.VISIBLE
		message ?: return
		if (message.isEmpty()) {
			return
		}
		emptystate_rviewCCConfigurations_text.text = message
	}

	/**
	 * Passed as the callback when fetching patients a rule can be copied to.
	 */
	private val retryAction = CommandDispatcher(17, this)
	private val deviceParameterListener = ImageLoaderTask(this)
	/**
	 * Shared as the listener of both the formula adapter and the range adapter.
	 */
	private val rangeListener = CallbackHandler(17, this)

	/**
	 * Builds the request XML by string formatting. The configuration name and the patient ID are
	 * HTML-encoded so that characters such as < or & cannot break the markup; for example, A&B is
	 * written as A&amp;B inside Name. The rule ID is an integer and needs no escaping.
	 */
	private fun setRuleConfigurationToDefault(module: CCModule, ruleId: Int, patientId: String, configurationName: String) {
		Logger2.verbose(
			module.TAG,
			String.format(
				"setRuleConfigurationToDefault: rule_id: %d, patientId: %s",
				ruleId,
				patientId
			)
		)
		// serviceHolder must be non-null, and the cast throws ClassCastException if its holder is
		// not a DGMService.
		val service = module.serviceHolder!!.holder as DGMService
		service.sendMessageAsync(
			String.format(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
						"<MobileMessage>" +
						"<SourceModule>%s</SourceModule>" +
						"<DestinationModule>%s</DestinationModule>" +
						"<Command>%s</Command>" +
						"<Body>" +
						"<DefaultPatientRuleOption>" +
						"<Name>%s</Name>" +
						"<RuleID>%d</RuleID>" +
						"<PatientID>%s</PatientID>" +
						"</DefaultPatientRuleOption>" +
						"</Body>" +
						"</MobileMessage>",
				"ZENTALIN",
				"ZentaLinManager",
				"SetPatientRuleOptionToDefault_RQ",
				TextUtils.htmlEncode(configurationName),
				ruleId,
				TextUtils.htmlEncode(patientId)
			)
		)
	}

	/**
	 * Copies the new enabled flag onto the displayed rule only when error is null and the current
	 * patient is in the list.
	 */
	override fun onPatientsSelectedForRule(ruleId: Int, enabled: Boolean, arrPatientID: ArrayList<*>, error: ServerError?) {
		val message = String.format("onNotifyRuleStatusUpdateOnPatients: ruleId=%d, error=%s", ruleId, error)
		Logger2.verbose(logTag, message)
		error ?: run {
			if (arrPatientID.contains(patientItem!!.getPatientId())) {
				rule.enabled = enabled
			}
		}
	}

	val patientListener = CallHandle(this)

	/**
	 * Does nothing when no module is available. With edit rights, a rule that is not visible is
	 * refused with a toast, and a visible one starts the patient fetch with retryAction. Without
	 * edit rights, a demo-mode toast appears instead. rule must be non-null on the edit path.
	 */
	override fun requestCopyRuleOnPatients(rule: CdssRule?) {
		super.requestCopyRuleOnPatients(rule)
		val message = String.format("onCopyRuleOnPatientsRequest: rule=%s", rule)
		Logger2.info(logTag, message)
		ccActivity?.ccModule?.let {
			when {
				ccActivity?.canEdit()!! -> if (!rule!!.visible) {
					ToastUtils.showToast(ccActivity!!, getString(R.string.message_deactivated_rule_not_copyable))
				} else {
					fetchSelectablePatientsForRuleCopy(rule!!.ruleId, retryAction)
				}
				else -> ToastUtils.showToast(ccActivity!!, getString(R.string.message_demo_mode))
			}
		}
	}

	/**
	 * Three outcomes: without edit rights, a demo-mode toast; with a rule that is both checked and
	 * valid, a reset request; in every other case, a deactivated-rule toast. Key-and-value
	 * configurations send the keys of all their items, while other kinds send the configuration
	 * key through setRuleConfigurationToDefault.
	 */
	override fun onResetConfiguration() {
		super.onResetConfiguration()
		val message = String.format("onResetConfigurationToDefaultValues: rule=%s", rule)
		Logger2.verbose(logTag, message)
		SavedStateHelpers.logInfo(
			"onResetConfigurationToDefaultValues: configuration=%s",
			1,
			logTag,
			arrayOf<Any?>(ruleConfiguration)
		)
		val activity = ccActivity!!
		if (!activity.canEdit()) {
			ToastUtils.showToast(activity, getString(R.string.message_demo_mode))
		} else if (rule.checked && rule.valid) {
			val configuration = ruleConfiguration
			if (configuration.isKeyAndValue()) {
				val configuration2 = ruleConfiguration
				val item = configuration2.item
				// If isKeyAndValue is true but the item is not a KeyValueRule, nothing is sent and
				// no toast is shown.
				if (item is KeyValueRule) {
					// Example: items keyed a and b give keys [a, b], so both entries return to
					// their defaults in one request.
					val array = ArrayList<String>()
					for (field in item.items) {
						array.add(field.key)
					}
					ccActivity?.ccModule?.let { module ->
						val ruleId = rule.ruleId
						val patientId: String = patientItem!!.getPatientId()
						Logger2.verbose(
							module.TAG,
							String.format("setRuleConfigurationsToDefault: rule_id: %d, patientId: %s", ruleId, patientId)
						)
						val service = module.serviceHolder!!.holder as DGMService
						val request = RuleConfigurationsToDefaultMessage()
						request.ruleId = ruleId
						request.patientId = patientId
						request.keys = array
						service.sendMessageAsync(request.toXml())
					}
				}
			} else {
				ccActivity?.ccModule?.let { module ->
					val ruleId = rule.ruleId
					val patientId: String = patientItem!!.getPatientId()
					setRuleConfigurationToDefault(module, ruleId, patientId, ruleConfiguration.key)
				}
			}
		} else {
			ToastUtils.showToast(activity, getString(R.string.message_rule_deactivated))
		}
	}

	/**
	 * Runs the same fetch and onSelectionCleared pair that onCreateView runs when the service is
	 * bound, but skips its patient check.
	 */
	override fun onDataRefresh() {
		Logger2.debug(logTag, "onServiceBound")
		fetchConfigurationItems()
		onSelectionCleared()
	}

	/**
	 * Works in a fixed order: find the views, adjust the layout for the value kind, install the
	 * layout manager, choose an adapter, then fetch if the service is bound. The adapter is chosen
	 * by testing isKeyAndValue, then the TABLE kind, then isFormula, then isRange. A configuration
	 * that matches none of these gets no adapter.
	 */
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		Logger2.debug(logTag, "onCreateView")
		val rootView = inflater.inflate(R.layout.fragment_config_form, container, false)
		val buttonResetConfiguration = rootView.findViewById<View>(R.id.button_reset_configuration)
		buttonResetConfiguration.setOnClickListener { onResetConfiguration() }
		val userActionListener = DiaryClickHandler(1, this, rootView)
		ToastUtils.runWhenReady(null, Runnable { userActionListener.onLayoutReady() }, buttonResetConfiguration)
		ruleLoader = DatePickerViewHolder(rootView)
		viewEmptyState = rootView.findViewById<View>(R.id.layout_empty_state)
		emptystate_rviewCCConfigurations_text = rootView.findViewById<TextView>(R.id.text_empty_state)
		loaderView = rootView.findViewById<View>(R.id.loader_view)
		configurationsRecyclerView = rootView.findViewById<RecyclerView>(R.id.list_config)
		val recyclerViewTableScrollParent: ViewGroup = rootView.findViewById(R.id.layout_recycler_view_table_scroll)
		// Key-and-value and table kinds get a card background and a 5dp margin around the scroll
		// parent. The dp value is converted to pixels using the display density, so 5dp at density
		// 2.0 becomes 10px.
		if (ruleConfiguration.valueKind == FormulaKind.KEY_AND_VALUE || ruleConfiguration.valueKind == FormulaKind.TABLE) {

			// Set background for the configurations list
			configurationsRecyclerView.setBackgroundResource(R.drawable.background_card)

			// Set margin for table-scroll view as 5dp
			val margin = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				5f, requireContext().resources.displayMetrics
			).toInt()
			// The cast requires the scroll parent to sit inside a LinearLayout, and the margins
			// are changed on the existing params object.
			val params = recyclerViewTableScrollParent.layoutParams as LinearLayout.LayoutParams
			params.setMargins(margin, margin, margin, margin)
		}

		if (ruleConfiguration.valueKind == FormulaKind.TABLE) {
			val tableParameterHorizontalScrollbar: HorizontalScrollView =
				rootView.findViewById<HorizontalScrollView>(R.id.scroll_view_table_horizontal_scroll)
			// With fading disabled, the horizontal scrollbar stays drawn instead of fading out
			// when idle.
			tableParameterHorizontalScrollbar.setScrollbarFadingEnabled(false)
			// A view can have only one parent, so the list must leave its current container before
			// the horizontal scroll view can take it; this lets wide tables scroll sideways.
			recyclerViewTableScrollParent.removeView(configurationsRecyclerView)
			tableParameterHorizontalScrollbar.addView(configurationsRecyclerView)
		}

		if (ruleConfiguration.valueKind == FormulaKind.RANGE) {
			// Only range configurations show the key-parameter header.
			rootView.findViewById<View>(R.id.text_key_parameter).visibility = View.VISIBLE
		}

		Logger2.debug(logTag, "setupRecyclerView")
		layoutManager = LinearLayoutManager(getActivity())
		layoutManager.orientation = RecyclerView.VERTICAL
		layoutManager.isAutoMeasureEnabled = true
		configurationsRecyclerView.layoutManager = layoutManager
		ViewUtils.decorate(configurationsRecyclerView)
		configurationsRecyclerView.setHasFixedSize(false)

		if (ruleConfiguration.isKeyAndValue()) {
			val configuration = ruleConfiguration
			val rule1 = configuration.item as KeyValueRule
			// The adapter receives the result sorted with KindComparator(7), not rule1.items in
			// its stored order.
			val items = CollectionUtils2.sortedWith(rule1.items, KindComparator(7))
			val adapter = FormAdapter(items)
			adapter.hostActivity = ccActivity!!
			adapter.decimalSeparator = ccActivity!!.decimalSeparator
			configurationsRecyclerView.adapter = adapter
		} else {
			val configuration3 = ruleConfiguration
			if (configuration3.valueKind == FormulaKind.TABLE) {
				val tableParameter2 = ruleConfiguration.item as TableParameter
				val adapter2 = TableConfigAdapter(tableParameter2)
				adapter2.activity = ccActivity!!
				adapter2.decimalSeparator = ccActivity!!.decimalSeparator
				configurationsRecyclerView.adapter = adapter2
			} else {
				val configuration5 = ruleConfiguration
				if (configuration5.isFormula()) {
					val configuration6 = ruleConfiguration
					val rule2 = configuration6.item as FormulaRule
					val adapter3 = FormulaAdapter()
					val items2 = rule2.items
					adapter3.formulas = items2
					adapter3.activity = ccActivity!!
					adapter3.uiListener = rangeListener
					configurationsRecyclerView.adapter = adapter3
					// An empty formula list shows the empty state and sends no parameter request,
					// so the loader never appears.
					if (items2.isEmpty()) {
						showEmptyState(getString(R.string.message_no_formula_parameters))
					} else {
						// Flattens the parameters of every formula into one list, in formula
						// order, keeping repeats. For example, formulas with 2 and 3 parameters
						// give 5 entries.
						val list2 = mutableListOf<Any>()
						val iterator = items2.iterator()
						while (iterator.hasNext()) {
							val item = iterator.next()
							for (parameter in (item as AlarmFormula).parameters) {
								list2.add(parameter)
							}
						}
						requestParameterDetails(list2 as ArrayList<Any>)
					}
				} else {
					val configuration8 = ruleConfiguration
					if (configuration8.isRange()) {
						val rangeParameter1 = ruleConfiguration.item as RangeParameter
						val items3 = rangeParameter1.parameters
						val adapter4 = ReadingAdapter(items3 as ArrayList<Any>)
						adapter4.compactIcons = AppSettings.getInstance(context).duhTheme
						adapter4.activity = ccActivity!!
						adapter4.decimalSeparator = ccActivity!!.decimalSeparator
						adapter4.config = rangeListener
						configurationsRecyclerView.adapter = adapter4
						// Same rule as for formulas: no parameters means the empty state and no
						// request.
						if (items3.isEmpty()) {
							showEmptyState(getString(R.string.message_no_formula_parameters))
						} else {
							requestParameterDetails(items3 as ArrayList<Any>)
						}
					}
				}
			}
		}

		val activity = ccActivity
		// Fetching needs both a module and a bound service. When the service is unbound, only a
		// warning is logged and onSelectionCleared is skipped.
		if (activity != null && activity.ccModule != null) {
			val serviceHelper = activity.serviceHelper!!
			if (!serviceHelper.serviceBound) {
				Logger2.warn(logTag, "onCreateView: fetchConfigurations: WARN: service not bound!")
			} else {
				val patientItem = patientItem
				if (patientItem != null && patientItem.hasPatient()) {
					if (patientItem.getPatientId() != null) {
						Logger2.verbose(logTag, "onCreateView: fetchConfigurations")
						fetchConfigurationItems()
					}
				}
				// Runs whenever the service is bound, even when no patient is selected or the
				// patient ID is null.
				onSelectionCleared()
			}
		}
		setHasOptionsMenu(true)
		return rootView
	}

	override fun onRuleConfigured(acquisitions: DeviceAssignment?, error: ServerError?) {
		val message = String.format("onCCAcquisition: error=%s, %s", acquisitions, error)
		Logger2.verbose(logTag, message)
	}

	/**
	 * A null error counts as success: configurationUpdated is set and a confirmation dialog opens
	 * with its own callback. A non-null error is shown using its formatted message, with no
	 * callback.
	 */
	override fun onRequestFailed(error: ServerError?) {
		val message = String.format("onSetPatientRuleOptionToDefault: error=%s", error)
		Logger2.verbose(logTag, message)
		if (error == null) {
			configurationUpdated = true
			ccActivity?.connectionHelper!!.showOkDialog(
				requireActivity().getString(R.string.title_ok_dialog),
				CallbackDispatcher(17, this)
			)
			return
		}
		ccActivity?.connectionHelper!!.showOkDialog(error.formatMessage(), null)
	}

	/**
	 * Same success and failure split as onRequestFailed, but with a different callback on the
	 * success dialog.
	 */
	override fun onPatientsUpdated(error: ServerError?) {
		val message = String.format("onUpdatePatientRuleOptions: error=%s", error)
		Logger2.verbose(logTag, message)
		if (error == null) {
			configurationUpdated = true
			ccActivity?.connectionHelper!!.showOkDialog(
				requireActivity().getString(R.string.title_ok_dialog),
				DispatchListener(18, this)
			)
			return
		}
		ccActivity?.connectionHelper!!.showOkDialog(error.formatMessage(), null)
	}

	/**
	 * Adds only a log line after the base handling.
	 */
	override fun showConfirmation(error: ServerError?) {
		super.showConfirmation(error)
		val message = String.format("onEnableRuleOnPatients: error=%s", error)
		Logger2.verbose(logTag, message)
	}
}
