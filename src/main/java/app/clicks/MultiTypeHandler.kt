/*
 * Routes callbacks from many interfaces through one object: the integer tag picks the branch, and
 * the target is cast to whatever type that branch expects. Picker results, confirmations and
 * errors act on fragments and activities. They finish screens, restore or open rule
 * configurations, send rule messages to the service and edit formula operands. Other entry points
 * fill a list held in the target, print a package fragment, correct Reed-Solomon codewords against
 * a GenericGF target, and forward connection events to an HttpConnectionHolder's listener. Tag and
 * target are the only state, so a handler must be built with the tag and target its caller
 * expects; otherwise the cast in the called method throws ClassCastException.
 */
package app.clicks

import android.graphics.Bitmap
import android.view.View
import app.alarm.rule.ParameterBinding
import app.alarm.rule.ParameterCondition
import app.annotation.Annotations
import app.archive.Logger2
import app.dataset.details.CallbackHolder
import app.cynelio.domain.DomainFragment
import app.cynelio.domain.DomainItemsFragment
import app.dialog.ConfirmCallback
import app.dialog.ResultCallback
import app.cdss.driver.ParamInfo
import app.cdss.messages.CopyRuleOnPatientsMessage
import app.cdss.messages.PatientsListRequest
import app.cdss.ui.RuleConfigurationsFragment
import app.cdss.ui.RuleConfigurationsFragment2
import core.DomainItemContainer
import galterel.GalteRel
import app.collect.ui.CLPatientsFragment
import app.modules2.StatusResult
import app.component.Component
import app.component.ComponentBuilder
import app.component.ComponentOwner
import app.component.Presenter
import app.component.Visibility
import socket.pool.HttpConnectionHolder
import app.dataset.Tools
import app.vitalsigns.dataset.DatasetBaseFragment
import app.vitalsigns.dataset.DatasetSettingsFragment
import app.error.ErrorInfo
import app.form.ParamInputPage
import app.formula.view.FormulaItemView
import app.formula.view.OperandItemView
import identity.ui.PatientIdentityFragment
import app.list.PictureHolder
import app.naming.ComponentName
import app.params.ReceiverParameter
import app.reflect.model.BitmapSaver
import resource.ResourceDownloadListener
import resource.ResourceInfo
import app.scope2.LazyPackageFragment
import app.types.ComponentType
import app.ui.rows.BaseRowView
import app.ui.util2.LayoutCallback
import app.ui.util2.UpdateListener
import common.ToastUtils
import app.vitalsigns.dataset.AbstractType
import com.ralvenex.myco.barcodescanner.ScanListener
import com.ralvenex.myco.barcodescanner.ScanResult
import com.dorsaza.app.digistatmobile.BaseMainActivity
import com.dorsaza.app.digistatmobile.LoginActivityNFC
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.modules.alarmstatistics.ASActivity
import com.dorsaza.app.digistatmobile.modules.zentalin.CCActivity
import com.dorsaza.app.digistatmobile.modules.zentalin.ui.formula.CCFormulaViewGroup
import com.dorsaza.app.digistatmobile.modules.indications.INActivity
import com.dorsaza.app.digistatmobile.modules.online.OLActivity
import com.dorsaza.app.digistatmobile.service.DGMService
import com.dorsaza.commonlib.IGenericClickListener
import com.dorsaza.commonlib.exception.UMSError
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.UUID
import app.reedsolomon.GenericGF
import app.reedsolomon.GenericGFPoly
import app.reedsolomon.ReedSolomonException

// One handler class for many callers; the tag picks the behaviour and the type of target.
class MultiTypeHandler(
    @JvmField
    val tag:Int,
    @JvmField
    var target:Any?
):UpdateListener, ResultCallback,
    ConfirmCallback, ComponentBuilder, IGenericClickListener, LayoutCallback, ResourceDownloadListener,
    ScanListener, Presenter {

    private fun onFailureA(err: UMSError) {
    }

    private fun onFailureB(err: UMSError) {
    }

    private fun onFailureD(err: UMSError) {
    }

    private fun onFailureE(err: UMSError) {
    }

    private fun onFailureF(err: UMSError) {
    }

    private fun onFailureG(err: UMSError) {
    }

    private fun onFailureZ(err: UMSError) {
    }

    /**
     * Only logs the row's item, and the target must be a BaseRowView or the cast throws
     * ClassCastException.
     */
    override fun onLayoutReady() {
        Logger2.verbose("c", "onRowRendered: item=${(target as BaseRowView).item}")

    }


    /**
     * Tag 13 takes a loaded bitmap and tag 17 takes the beds chosen for a rule. Every other tag
     * acts only when the result is a ParameterBinding and silently ignores any other result.
     */
    override fun onSuccess(result:Any?) {
        when(tag) {

            13 ->{
                Logger2.verbose("c", "loadPicture::onSuccess")
                    // A result that is not a Bitmap makes this cast throw, so only bitmap results
                    // may reach tag 13.
                    val img = result as Bitmap
                    E6.BitmapSaver.rotate(90, CallbackHolder(14, this), img)

            }
            17 -> {

                val fragment = target as RuleConfigurationsFragment2
                val endMessage = "onPatientsSelected::onSuccess: $result"
                Logger2.verbose(RuleConfigurationsFragment2::class.java.simpleName, endMessage)
                Logger2.verbose(
                    RuleConfigurationsFragment2::class.java.simpleName,
                    String.format("onPatientsSelected: originator: buttonEnableOnOtherBeds=%s", fragment.copyingRule)
                )


                // Without an activity or a module there is nowhere to send the message, so the
                // selection is dropped with nothing shown to the user.
                if (fragment.ccActivity ?.ccModule == null) return

                // only the String entries of the returned list are taken as beds
                val bedsStr = ArrayList<String>()
                // Any result that is not a list leaves bedsStr empty, and the message is still
                // built with no beds. For example, a result of "3", 5, "7" gives beds "3" and "7".
                if (result is ArrayList<*>) {
                    for(obj in result) {
                        if (obj is String) {
                            bedsStr.add(obj)
                        }
                    }
                }
                // When copyingRule is set, the rule is enabled on the chosen beds after three
                // checks: edit permission, a checked rule and a valid rule. Otherwise the rule is
                // copied from the current patient to those beds, which needs the rule-settings
                // permission instead. Each failed check shows a toast and sends nothing.
                if (fragment.copyingRule) {
                    val activity = fragment.ccActivity!!
                    if (!activity.canEdit()) {
                        ToastUtils.showToast(
                            fragment.ccActivity!!, fragment.getString(R.string.no_permission)
                        )
                        return
                    }

                    if (!fragment.rule.checked) {
                        ToastUtils.showToast(
                            fragment.ccActivity!!, fragment.getString(R.string.select_rule_to_copy)
                        )
                        return
                    }
                    if (!fragment.rule.valid) {
                        ToastUtils.showToast(
                            fragment.ccActivity!!, fragment.getString(R.string.add_params_to_execute)
                        )
                        return
                    }
                    val module = fragment.ccActivity?.ccModule!!
                    val ruleId = fragment.rule.ruleId
                    Logger2.verbose(
                        module.TAG,
                        String.format("enableRuleOnPatients: rule_id: %d, beds: %s", ruleId, bedsStr)
                    )
                    (module.serviceHolder!!.holder as DGMService).sendMessage(
                        PatientsListRequest(bedsStr, ruleId, 0).buildXml()
                    )
                } else {
                    if (!fragment.ccActivity!!.canEditRuleSettings()) {
                        ToastUtils.showToast(
                            fragment.ccActivity!!, fragment.getString(R.string.no_permission)
                        )
                        return
                    }
                    val module = fragment.ccActivity?.ccModule!!
                    val ruleId = fragment.rule.ruleId
                    // The copy branch needs a current patient, and a null patientItem throws
                    // NullPointerException here.
                    val patientId = fragment.patientItem!!.getPatientId()
                    Logger2.verbose(
                        module.TAG,
                        String.format(
                            "copyRuleOnPatients: rule_id: %d, sourcePatientId: %s, destPatientID: %s",
                            ruleId, patientId, bedsStr
                        )
                    )
                    (module.serviceHolder!!.holder as DGMService).sendMessage(
                        CopyRuleOnPatientsMessage(ruleId, patientId, bedsStr).buildXml()
                    )
                }

            }
            else ->{
                // Fills the operand view's condition from the picked binding, translating the
                // binding's parameter spec into the ParamInfo form the formula stores.
                if (result is ParameterBinding) {
                    val v = target as OperandItemView
                    Logger2.debug(v.TAG, String.format("onDeviceParameterSelected: %s", result))

                    val toSend = ParamInfo()
                    val spec = result.parameter
                    val id: String = spec.unitId
                    // the unit falls back to 0 when it is not a number
                    val deviceId:Int = id.toIntOrNull() ?: 0
                    toSend.unitId = deviceId
                    toSend.paramId = spec.paramId
                    // A missing type is stored as 0, so ParamInfo always receives a number.
                    toSend.type = spec.type ?: 0
                    toSend.name = spec.label
                    toSend.paramName = spec.paramName
                    toSend.unitName = spec.unitName
                    toSend.category = spec.category
                    // A new ParameterCondition is created only when the view has no item. An
                    // existing item of another kind is left untouched, but the view is still
                    // refreshed.
                    if (v.mFormulaItem == null) {
                        v.mFormulaItem = ParameterCondition()
                    }
                    val formulaItem = v.mFormulaItem
                    if (formulaItem is ParameterCondition) {
                        formulaItem.parameter = toSend
                        formulaItem.operator = result.operator
                        formulaItem.setValue(spec.value)
                    }

                    v.refreshView()

                }
            }
        }
    }

    override fun onConfirm() {

        // Most tags close the target screen. Any tag without its own case falls to the last
        // branch, which requires an OLActivity target.
        when(tag) {

            0 -> {
                val runnable = target as WebCamActionRunnable
                runnable.activity.finish()
            }
            21 -> {
                val activity = target as INActivity
                activity.finish()
            }
            12 -> {
                val activity = target as CCActivity
                activity.finish()
            }
            16 -> {
                val fragment = target as RuleConfigurationsFragment
                // Tag 16 undoes the edit by putting back the configuration saved when the screen
                // was opened from tag 18's click. With no saved copy, only the refresh happens.
                fragment.previousConfiguration?.let { fragment.ruleConfiguration = it }
                fragment.ccActivity?.refresh()
            }
            5 -> {
                val fragment = target as DomainFragment
                val bmActivity = fragment.bmActivity
                // A fragment without a bmActivity skips the reset, and no error is raised.
                bmActivity?.resetSession()
            }
            8 -> {
                val activity = target as LoginActivityNFC
                activity.finish()
            }
            3 -> {
                val fragment = target as DatasetSettingsFragment
                // Goes back through the dispatcher, so any registered back callbacks run just as
                // for a Back key press.
                fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            7 -> {
                val activity = target as BaseMainActivity
                // A missing helper or service skips the badge removal.
                activity.serviceHelper ?.service ?.removeUserBadge()
            }
            2 -> {
                val fragment = target as DatasetBaseFragment
                fragment.closeOk()
            }
            25 -> {
                val activity = target as ASActivity
                activity.finish()
            }
            else -> {
                val activity = target as OLActivity
                activity.finish()
            }

        }
    }

    override fun onError(error: UMSError) {
        // Tags 2, 5, 7, 12, 16, 21 and 25 ignore errors. Unlisted tags finish an OLActivity
        // target, the same as onConfirm's fallback.
        when(tag) {

            2, 5, 7, 12, 16, 21, 25 -> {}
            0 -> {
                val runnable = target as WebCamActionRunnable
                runnable.activity.finish()
            }
            13 -> {
                Logger2.warn("c", "loadPicture::onFailure: $error")
                (target as PictureHolder).picture.visibility = View.GONE
            }
            17 -> {
                val fragment = target as RuleConfigurationsFragment2

                Logger2.verbose(
                    RuleConfigurationsFragment2::class.java.simpleName, String.format("onPatientsSelected::onFailure: %s", error)
                )
            }
            8 -> {
                val activity = target as LoginActivityNFC
                activity.finish()
            }
            3 -> {
                val fragment = target as DatasetSettingsFragment
                fragment.requireActivity().onBackPressedDispatcher.onBackPressed()
            }
            22 -> {
                val v = target as OperandItemView

                Logger2.debug(v.TAG, "onDeviceParameterSelected: canceled")

                // a parameter item left without a parameter is removed from the formula
                val item = v.mFormulaItem
                // Only a ParameterCondition that never received a parameter is removed. A
                // cancelled pick on an already filled item leaves the formula unchanged.
                if (item != null && item is ParameterCondition && item.parameter == null) {
                    val listener = v.mItemEventListener
                    if (listener != null) {
                        // The item listener is assumed to be the formula's CCFormulaViewGroup, and
                        // any other listener type makes this cast throw.
                        val container = listener as CCFormulaViewGroup
                        val childCount = container.childCount
                        for (i in 0 until childCount) {
                            val view = container.getChildAt(i)
                            if (view is FormulaItemView) {
                                val formulaItem = view.formulaItem
                                // Matches by equality with the cancelled item, and after each
                                // removal the formula is rebuilt through refreshFormula.
                                if (formulaItem != null && formulaItem == item) {
                                    container.removeView(view)
                                    container.refreshFormula()
                                }
                            }
                        }
                    }
                }

            }
            else -> {
                val activity = target as OLActivity
                activity.finish()
            }
        }
    }

    /**
     * Empty input is ignored; otherwise the page keeps the typed text as its value.
     */
    override fun onUpdate() {
        val v = target as ParamInputPage
        val text = v.inputField.text.toString()
        // Only truly empty text is skipped, so text made only of spaces still reaches refresh. The
        // typed text is not passed to the page here; refresh alone runs.
        if (text.isEmpty()) return
        v.refresh()
    }

    override fun onDownloadResult(resourceInfo: ResourceInfo, err: ErrorInfo?) {
        val fragment = target as PatientIdentityFragment
        // Both outcomes first check that the fragment still has its idActivity and is attached, so
        // a late download result does nothing on a screen that has gone.
        if (err == null) {
        if (fragment.idActivity == null || fragment.isDetached) return
        // The success result is handed on as a DispatchRunnable built from tag 22, this handler
        // and the resource info, and run on the UI thread.
        fragment.activity!!.runOnUiThread(DispatchRunnable(22, this, resourceInfo))
    } else {
        if (fragment.idActivity == null || fragment.isDetached) return
        with(fragment) {
            val activity = idActivity
            val string = getString(R.string.ERROR_DOWNLOAD)
            ToastUtils.showToast(activity!!, string)
        }
    }
    }

    /**
     * All of these ComponentBuilder overrides ignore their arguments and return this. A chain of
     * them ends at build with nothing recorded.
     */
    override fun onStart(): ComponentBuilder {
        return this
    }

    override fun onStop(): ComponentBuilder {
        return this
    }

    override fun onDestroy(): ComponentBuilder {
        return this
    }

    override fun onReset(): ComponentBuilder {
        return this
    }

    override fun onClear():ComponentBuilder {
        return this
    }

    override fun onDefaultsApplied(): ComponentBuilder {
        return this
    }

    override fun onRestore(): ComponentBuilder {
        return this
    }

    override fun setKind(kind: Int): ComponentBuilder {
        return this
    }

    override fun setModality(modality: Int): ComponentBuilder {
        return this
    }

    override fun setType(type: ComponentType): ComponentBuilder {
        return this
    }

    override fun setVisibility(visibility: Visibility): ComponentBuilder {
        return this
    }

    override fun setOwner(owner: ComponentOwner): ComponentBuilder {
        return this
    }

    override fun setReceiver(receiver: ReceiverParameter?): ComponentBuilder {
        return this
    }

    override fun setAnnotations(additionalAnnotations: Annotations): ComponentBuilder {
        return this
    }

    override fun setName(name: ComponentName): ComponentBuilder {
        return this
    }

    override fun setItems(items: List<*>?): ComponentBuilder {
        return this
    }

    override fun build(): Component {
        // The built component is the target itself, which must be an AbstractType.
        return target as AbstractType
    }

    /**
     * Scan start and stop need no handling here.
     */
    override fun onScanStart(requestID: UUID) {
    }

    override fun onScanStop(requestID: UUID) {
    }

    override fun onScanSuccess(scanResult: ScanResult) {
        val fragment = target as DomainItemsFragment
        Logger2.verbose(DomainItemsFragment::class.java.simpleName, "onScanSuccess")
        val code = scanResult.dataAsString
        // pendingBarcode holds the scanned code only while searchForBarcode runs and is reset
        // right after it returns.
        fragment.pendingBarcode = code
        fragment.searchForBarcode(scanResult.dataAsString)
        fragment.pendingBarcode = ""
    }

    override fun onScanFail(status: Int) {
        val fragment = target as DomainItemsFragment
        Logger2.verbose(DomainItemsFragment::class.java.simpleName, "onScanFail")
        // The failure toast needs the fragment's bmActivity, so without one the failure is only
        // logged.
        fragment.bmActivity?.let {
            ToastUtils.showToast(it, fragment.getString(R.string.ERROR_SCAN))
        }

    }

    override fun onClick(data: Any?) {
        // Plain clicks take the same path as item clicks.
        onItemClick(data)
    }

    override fun onItemClick(item: Any?) {
        // Tag 18 opens the configuration editor for the clicked rule configuration. It keeps
        // item.copy() as previousConfiguration so that tag 16's confirm can restore it.
        if (tag == 18) {
            val rulesFragment = target as RuleConfigurationsFragment2
            val configurationFragment = app.cdss.ui.RuleConfigurationsFragment()
            configurationFragment.setDomainItem(rulesFragment.patientItem)
            configurationFragment.rule = rulesFragment.rule
            configurationFragment.ruleConfiguration = item as app.cdss.model.RuleConfig
            configurationFragment.previousConfiguration = item.copy()
            rulesFragment.ccActivity!!.configurationsFragment = configurationFragment
            // The editor replaces the content fragment and is added to the back stack, so Back
            // returns to the rule list.
            rulesFragment.parentFragmentManager.beginTransaction()
                .replace(R.id.content_fragment, configurationFragment, "CCConfiguration").addToBackStack(null).commit()
            return
        }
        // Every other tag treats the item as a DomainItemContainer and hands it, cast to GalteRel,
        // to the host's detail screen. A null item passes null through both casts.
        val container = item as DomainItemContainer?
        Logger2.verbose("d", "onItemClick: $container")

        (target as CLPatientsFragment).host.startDetailFragment(container as GalteRel?)
    }


    /**
     * Tag 26 marks a LazyPackageFragment target, and toString reads its entries.
     */
    constructor(packageFragment: LazyPackageFragment):this(26, packageFragment)

    /**
     * Tag 29 starts with an empty ArrayList sized to listSize, which is the target that add2 and
     * addAll expect.
     */
    constructor(listSize:Int ): this(29, ArrayList<Any?>(listSize))

    // tag 23 starts without a target, every other tag with an empty set
    constructor(tag: Int, marker: Byte): this(tag, if (tag == 23) null else HashSet<Any?>())

    /**
     * Appends one element, which may be null; the target must be an ArrayList.
     */
    fun add2(element:Any?) {
        (target as ArrayList<Any?>).add(element)
    }

    fun addAll(elements:Any?) {
        // A null argument adds nothing and raises no error.
        if (elements == null) return
        val list = target as ArrayList<Any?>
        // Arrays grow the list's capacity once before copying; for example, two elements added to
        // a list of 3 reserve room for 5. An empty array adds nothing.
        if (elements is Array<*>) {
            if (elements.size > 0) {
                list.ensureCapacity(list.size + elements.size)
                Collections.addAll(list, *elements)
            }
        } else if (elements is Collection<*>) {
            list.addAll(elements)
        } else if (elements is Iterable<*>) {
            for (element in elements) {
                list.add(element)
            }
        } else if (elements is Iterator<*>) {
            // An iterator is drained, so it is left empty after the call.
            while (elements.hasNext()) {
                list.add(elements.next())
            }
        } else {
            // Any other type cannot be spread into the list and throws
            // UnsupportedOperationException.
            throw UnsupportedOperationException("Don't know how to spread " + elements.javaClass)
        }
    }

    override fun toString(): String {


        // Every tag other than 26 uses the default Object text.
        if (tag == 26) {
            val packageFragment = target as LazyPackageFragment
            // The lazy entries give the map whose keys are printed.
            val entries = packageFragment.lazyEntries.value
            return "${packageFragment}: ${entries.keys}"
        }
        return super.toString()
    }

    // Reed-Solomon error correction in place on the received codewords
    @Throws(ReedSolomonException::class)
    fun correctErrors(numEcCodewords:Int, received:IntArray): Unit {

        // Syndromes are computed from a trimmed copy held in coefficients, while corrections are
        // still written into received at its full length.
        var coefficients = received

        val codewordsCount = received.size
        // An empty codeword array cannot be evaluated, so it is rejected at once.
        if (codewordsCount == 0) {
            throw IllegalArgumentException()
        }
        // leading zeros are stripped before the polynomial is evaluated
        if (codewordsCount > 1 && received[0] == 0) {
            // For example, 0, 0, 5, 7 trims to 5, 7, and an array that is all zeros becomes a
            // single 0.
            var firstNonZero = 1
            while (firstNonZero < codewordsCount && received[firstNonZero] == 0) {
                firstNonZero++
            }
            if (firstNonZero == codewordsCount) {
                coefficients = intArrayOf(0)
            } else {
                val trimmedLen = codewordsCount - firstNonZero
                val trimmed = IntArray(trimmedLen)
                System.arraycopy(received, firstNonZero, trimmed, 0, trimmedLen)
                coefficients = trimmed
            }
        }

        // Index 0 of every coefficient array is the highest-degree term. Syndrome i is stored at
        // numEcCodewords - 1 - i, so the last syndrome becomes the leading coefficient.
        val syndromeCoefficients = IntArray(numEcCodewords)
        var noError = true
        val field = target as GenericGF
        for (i in 0 until numEcCodewords) {
            // The evaluation point for syndrome i is the field's exp-table entry at generatorBase
            // + i.
            val point = field.expTable[field.generatorBase + i]
            var eval: Int
            if (point == 0) {
                // At 0 every term but the constant vanishes, and the constant is the last
                // coefficient.
                eval = coefficients[coefficients.size - 1]
            } else if (point == 1) {
                // At 1 every power equals 1, so the value is the sum of the coefficients, which in
                // this field is their XOR.
                eval = 0
                for (coefficient in coefficients) {
                    eval = eval xor coefficient
                }
            } else {
                eval = coefficients[0]
                for (j in 1 until coefficients.size) {
                    // This is Horner's rule: for coefficients a, b, c the value is (a·p xor b)·p
                    // xor c.
                    eval = field.multiply(point, eval) xor coefficients[j]
                }
            }
            syndromeCoefficients[numEcCodewords - 1 - i] = eval
            if (eval != 0) {
                noError = false
            }
        }
        // All-zero syndromes mean the codeword is consistent, and received is returned unchanged.
        if (noError) {
            return
        }

        // Euclidean algorithm
        var rLast = GenericGFPoly(field, syndromeCoefficients)
        // The Euclidean algorithm runs on x to the power numEcCodewords and the syndrome
        // polynomial. The swap puts the one of higher degree into rLast.
        var r = field.buildMonomial(numEcCodewords, 1)
        if (r.getDegree() >= rLast.getDegree()) {
            val temp = r
            r = rLast
            rLast = temp
        }
        val zero = field.zero
        var t = field.one
        var tLast = zero
        // The loop stops once the remainder's degree falls below half the EC count; with 10 EC
        // codewords it stops below degree 5. t tracks the multiplier of the syndrome polynomial
        // that yields r.
        while (r.getDegree() >= numEcCodewords / 2) {
            if (r.isZero()) {
                throw ReedSolomonException("r_{i-1} was zero")
            }
            // The inverse of r's leading coefficient lets each division step cancel rLast's
            // leading term.
            val dltInverse = field.inverse(r.getCoefficient(r.getDegree()))
            var q = zero
            // Long division: each pass subtracts a scaled shift of r to clear rLast's top term and
            // adds that monomial to the quotient q.
            while (rLast.getDegree() >= r.getDegree() && !rLast.isZero()) {
                val degreeDiff = rLast.getDegree() - r.getDegree()
                val scale = field.multiply(rLast.getCoefficient(rLast.getDegree()), dltInverse)
                q = q.addOrSubtract(field.buildMonomial(degreeDiff, scale))
                rLast = rLast.addOrSubtract(r.multiplyByMonomial(degreeDiff, scale))
            }
            // Subtraction equals addition in this field, so the new multiplier is q·t + tLast.
            val newT = q.multiply(t).addOrSubtract(tLast)
            if (rLast.getDegree() >= r.getDegree()) {
                // Each pass must leave rLast's degree below r's. If it does not, the loop would never
                // end, so it fails instead.
                throw IllegalStateException("Division algorithm failed to reduce polynomial?")
            }
            val temp = rLast
            rLast = r
            r = temp
            tLast = t
            t = newT
        }
        val sigmaTildeAtZero = t.getCoefficient(0)
        // A zero here would have no value from field.inverse to scale by, so decoding stops with ReedSolomonException.
        if (sigmaTildeAtZero == 0) {
            throw ReedSolomonException("sigmaTilde(0) was zero")
        }
        // Scaling both polynomials by the inverse of t(0) makes sigma's constant term 1, giving
        // the error locator sigma and the error evaluator omega.
        val inverse = field.inverse(sigmaTildeAtZero)
        val sigmaOmega = arrayOf(t.scale(inverse), r.scale(inverse))
        val sigma = sigmaOmega[0]
        val omega  = sigmaOmega[1]

        // error locations
        val numErrors = sigma.getDegree()
        val errorLocations: IntArray
        // A single error takes its location straight from sigma.getCoefficient(1) without searching. Otherwise
        // i is tried from 1 up to field.size, stopping once numErrors hits are found, and any
        // shortfall throws.
        if (numErrors == 1) {
            // For sigma(x) = 1 + c·x the single root is the inverse of c, and the location is the
            // inverse of that root, which is c itself.
            errorLocations = intArrayOf(sigma.getCoefficient(1))
        } else {
            errorLocations = IntArray(numErrors)
            var found = 0
            var i = 1
            while (i < field.size && found < numErrors) {
                if (sigma.evaluateAt(i) == 0) {
                    // Each root i of sigma marks an error whose location is the inverse of i.
                    errorLocations[found] = field.inverse(i)
                    found++
                }
                i++
            }
            if (found != numErrors) {
                throw ReedSolomonException("Error locator degree does not match number of roots")
            }
        }

        // error magnitudes
        val errorCount = errorLocations.size
        val errorMagnitudes = IntArray(errorCount)
        // For each error the magnitude is omega at the inverse location, divided by the product of
        // (1 + Xj·Xi⁻¹) over the other locations.
        for (i in 0 until errorCount) {
            val xiInverse = field.inverse(errorLocations[i])
            var denominator = 1
            for (j in 0 until errorCount) {
                if (i != j) {
                    val term = field.multiply(errorLocations[j], xiInverse)
                    // Flipping the low bit adds 1 in this field; for example, a term of 6 becomes
                    // 7 and a term of 7 becomes 6.
                    denominator = field.multiply(denominator, if ((term and 1) == 0) term or 1 else term and 1.inv())
                }
            }
            errorMagnitudes[i] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator))
            // The extra factor of xiInverse is applied only when field.generatorBase is nonzero, the same
            // offset used when choosing syndrome points.
            if (field.generatorBase != 0) {
                errorMagnitudes[i] = field.multiply(errorMagnitudes[i], xiInverse)
            }
        }

        for (i in errorLocations.indices) {
            val last = received.size - 1
            val location = errorLocations[i]
            // A location of 0 is rejected before it is used as an index into field.logTable.
            if (location == 0) {
                throw IllegalArgumentException()
            }
            // The location's log counts positions from the end. For example, with 10 codewords and
            // a log of 3, the fix goes to index 6; a log beyond the array gives a negative index,
            // which is rejected.
            val position = last - field.logTable[location]
            if (position < 0) {
                throw ReedSolomonException("Bad error location")
            }
            // Adding the magnitude by XOR cancels the error in place, so the caller's array holds
            // the corrected codewords afterwards.
            received[position] = received[position] xor errorMagnitudes[i]
        }
    }

    fun onMessageReceived(message:String) {

        Logger2.verbose("g", "messageReceived: " + message)
        // Messages go only to the holder's current listener. With no listener the message is
        // dropped after a warning.
        val listener = (target as HttpConnectionHolder).listener
        if (listener != null) {
            listener.onMessage(message)
            return
        }
        Logger2.warn("g", "messageReceived: WARN: no listener attached to the event")
    }

    fun onDisconnected(response:StatusResult?) {

        // A null response passes a null ErrorInfo to the listener; otherwise its description and
        // code are carried over.
        val errorInfo = response?.let{ErrorInfo(it.description, it.code) }


        val listener = (target as HttpConnectionHolder).listener
        if (listener != null) {
            listener.onDisconnected(errorInfo)
            return
        }
        Logger2.warn("g", "onDisconnected: WARN: no listener attached to the event")
    }
}
