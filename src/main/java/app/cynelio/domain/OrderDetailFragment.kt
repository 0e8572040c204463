/*
 * Shows one order and lets the user confirm or cancel an action on it. order and action must be
 * assigned before onCreateView. That method fills action's editable properties, read-only fields,
 * sections and keyed alert values from order.details, picks the icon for the action mode and hands
 * everything to a NoteRenderer. Server results come back through the overridden base hooks:
 * onUpdateApplied merges returned values into the order's details and renders the notes again,
 * onActionSelected leaves the screen on success, and the allergy hooks raise warning dialogs. The
 * action-time receiver is registered in onResume and unregistered in onPause.
 */
package app.cynelio.domain

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import app.cynelio.actions.NoteCollection
import app.archive.Logger2
import app.cynelio.listeners.ImageHolder
import app.cynelio.listeners.NoteRenderer
import app.cynelio.listeners2.ActionMode
import app.cynelio.listeners2.ActionType
import app.cynelio.listeners2.OrderKind
import app.cynelio.listeners2.OrderStatus
import app.dataset.Intervals
import app.error.ServerError
import app.model.display.CaptionedField
import app.model.display.DisplayField
import app.model.display.Order
import app.model.display.Section
import app.model.display.ParamBinding
import callbacks.ActionTimeCallback
import app.vitals.row.CallbackHandler
import com.dorsaza.app.digistatmobile.R
import com.dorsaza.app.digistatmobile.receiver.DGMActionTimeReceiver
import matching.PatientMatchState
import app.clicks.DispatchingCallback

class OrderDetailFragment : DomainFragment() {
    val TAG2: String = javaClass.getSimpleName()
    
    /**
     * Like action, this is lateinit: reading either before it is assigned throws
     * UninitializedPropertyAccessException, so both must be set before the view is created.
     */
    lateinit var order: Order
    
    lateinit var action: NoteCollection
    
    lateinit var orderSchedule: TextView
    
    var warningLayout: FrameLayout? = null
    
    lateinit var mainActionView: ViewGroup
    
    val subtitle: String = ""
    
    var session = PatientMatchState()

    var bmSession: app.cynelio.session.PatientMatchState? = null
    
    /**
     * Holds the registration made in onResume so that onPause can unregister the same receiver.
     */
    var actionTimeReceiver: DGMActionTimeReceiver? = null
    
    lateinit var imgAllergy: AppCompatImageView
    
    lateinit var notesView: NoteRenderer
    
    /**
     * Built once per fragment, so every onResume registers the receiver with the same callback
     * instance.
     */
    private val actionTimeCallback = ActionTimeCallback(6, this)
    
    /**
     * Shared OK-dialog callback for the error paths of both onActionSelected and onUpdateApplied.
     */
    private val updateCallback = CallbackHandler(6, this)
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Logger2.debug(TAG2, "onCreateView")

        val rootView = inflater.inflate(R.layout.order_detail_view, container, false)
        androidx.savedstate.SavedStateHelpers.logDebug("onLayoutReady", 0, TAG2, arrayOfNulls<Any>(0))

        warningLayout = rootView.findViewById(R.id.warning_card)
        // The warning card starts hidden and the main action holder visible; the result hooks
        // restore this same pair.
        warningLayout?.visibility = View.GONE;

        mainActionView = rootView.findViewById(R.id.main_action_holder)
        mainActionView.visibility = View.VISIBLE;

        headerView = ImageHolder(rootView)
        headerView?.image?.visibility = View.GONE;
        imgAllergy = rootView.findViewById(R.id.imgAllergy)
        // The header image is shown and clickable only when a domain item with at least one log
        // entry is present.
        if (domainItem != null && domainItem?.logEntries?.isNotEmpty()!!) {
            headerView?.image?.visibility = View.VISIBLE;
            headerView?.image?.setOnClickListener(NotesConfirmListener(this, 0));
        }

        // INVISIBLE rather than GONE keeps the icon's space in the layout when the order matches
        // no allergy, so the header doesn't shift.
        if(bmActivity?.bmModule != null && bmActivity?.bmModule!!.matchesAllergy(order)) {
            imgAllergy.visibility = View.VISIBLE
        } else {
            imgAllergy.visibility = View.INVISIBLE
        }

        // Orders are refreshed at view creation only when the module exists and its service is
        // already bound.
        if(bmActivity?.bmModule != null && bmActivity?.serviceHelper!!.serviceBound) {
            refreshOrders()
        }
        
        val cancel = rootView.findViewById<View>(R.id.action_cancel)
        cancel.visibility = View.VISIBLE
        // Cancel, OK and the header image each get a NotesConfirmListener built with this fragment
        // and a different integer.
        cancel.setOnClickListener(NotesConfirmListener(this, 1))

        val done = rootView.findViewById<View>(R.id.action_ok)
        done.visibility = View.VISIBLE
        done.setOnClickListener(NotesConfirmListener(this, 2))

        // Show the icon of the action mode
        val actionIcon = rootView.findViewById<AppCompatImageView>(R.id.action_icon)

        // Any mode other than these five leaves the icon as the layout sets it and hides the OK
        // button, so the action can only be cancelled.
        when (action.mode) {
            ActionMode.START -> {
                actionIcon.setImageResource(R.drawable.wa_ic_play)
                actionIcon.setBackgroundResource(R.drawable.icon_blue)
            }
            ActionMode.CPOE -> {
                actionIcon.setImageResource(R.drawable.wa_ic_administer)
                actionIcon.setBackgroundResource(R.drawable.icon_blue)
            }
            ActionMode.STOP -> {
                actionIcon.setImageResource(R.drawable.wa_ic_silent1)
                actionIcon.setBackgroundResource(R.drawable.icon_red)
            }
            ActionMode.PAUSE -> {
                actionIcon.setImageResource(R.drawable.wa_ic_pause)
                actionIcon.setBackgroundResource(R.drawable.icon_yellow)
            }
            ActionMode.RESTART -> {
                actionIcon.setImageResource(R.drawable.wa_ic_restart)
                actionIcon.setBackgroundResource(R.drawable.icon_yellow)
            }
            else -> {
                done.visibility = View.GONE;
            }
        }

        orderSchedule = rootView.findViewById(R.id.order_schedule)
        val orderName = rootView.findViewById<TextView>(R.id.order_name)
        val orderWay = rootView.findViewById<TextView>(R.id.order_way)
        orderWay.visibility = View.VISIBLE;

        orderSchedule.setText(order.getHeaderText(orderSchedule.getContext()))
        orderName.setText(order.reference)
        orderWay.setText(order.details.getWaySelect())
        // Expired orders get a dark red name and all others dark yellow; with no context the
        // colour is left as the layout sets it.
        if(order.status == OrderStatus.EXPIRED) {
            if (context != null) {
                orderName.setTextColor(ContextCompat.getColor(context!!, R.color.red_dark));
            }
        } else if (context != null) {
            orderName.setTextColor(ContextCompat.getColor(context!!, R.color.yellow_dark));
        }

        val details = order.details

        // Cleared first because action outlives the view: a second onCreateView on the same
        // fragment would otherwise append every entry again.
        action.properties.clear()
        action.readOnlyFields.clear()
        action.sections.clear()
        action.modified = details.modified

        // An entry becomes an editable CaptionedField only when it is editable and the mode isn't
        // STOP, with its caption starting as its current value; in STOP mode every entry goes to
        // readOnlyFields.
        for (entry in details.entries) {
            if (entry.editable && action.mode != ActionMode.STOP) {
                val captionedField = CaptionedField()
                captionedField.editable = true
                captionedField.key = entry.key
                captionedField.name = entry.name
                captionedField.unit = entry.unit
                captionedField.value = entry.value
                captionedField.label = entry.label
                captionedField.caption = entry.value

                action.properties.add(captionedField)
            } else {
                action.readOnlyFields.add(entry)
            }
        }
        for(noteEntry in details.notes) {
            action.sections.add(noteEntry as Section)
        }

        action.valueChangePolicy = details.getValueChangeAllowed()
        action.timeChangePolicy = details.getTimeChangeAllowed()

        // The activity's session gets the order's start time only for a flagged order whose action
        // type is UNKNOWN but whose kind is known; every other order resets it with null.
        if (order.flagged && details.actionType == ActionType.UNKNOWN && details.type != OrderKind.UNKNOWN) {
            val start = order.startTime
            bmActivity?.session?.update(start)
        } else {
            bmActivity?.session?.update(null)
        }

        // Index the order's alerts by key
        val alerts = bmActivity!!.buildActionItems(order, action)

        // Cleared so that keys from a previous view don't linger; building the alerts above
        // dereferences bmActivity with !!, so the fragment must be attached at this point.
        action.valuesByKey.clear()

        for (alert in alerts) {
            action.valuesByKey.put(alert.id.toString(), alert)
        }

        // Called only after the properties, sections and keyed values are all filled.
        action.reset()

        val warning = rootView.findViewById<View>(R.id.warning_icon)
        warning?.visibility = View.INVISIBLE;

        val notesGroup = rootView.findViewById<ViewGroup>(R.id.dynamic_view)!!
        this.notesView = NoteRenderer(notesGroup)
        // Rendered with true here and with false when onUpdateApplied renders the same order
        // again.
        this.notesView.renderLayout(bmActivity, order, action, true)
        // The handlers are attached after the first render, each built with this fragment and its
        // own integer.
        notesView.noteData = CallbackHandler(6, this);
        notesView.dialogHelper = EventDispatcher(0, this)
        notesView.timer = DispatchingCallback(5, this);
        
        // Opts in to options-menu callbacks so that the base onCreateOptionsMenu runs and sets the
        // assign-patient entry's visibility.
        setHasOptionsMenu(true);
        
        return rootView
    }
    
    override fun checkAllergies(allergies: HashMap<*, *>) {
        // Looks up the bindings for the domain item's patient and shows one warning per binding
        // whose key equals this order's id; e.g. patient "p1" mapped to two bindings keyed "o7",
        // with order "o7", shows the dialog twice, while a missing patient or a null list shows
        // none.
        if (allergies.containsKey(domainItem!!.getPatientId())) {
            val patientAllergies = allergies[domainItem!!.getPatientId()] as List<ParamBinding?>?
            if (patientAllergies != null) {
                for (binding in patientAllergies) {
                    if (binding!!.key == order.orderId) {
                        showConfirmDialog(getString(R.string.max_allergy_warning),
                                ConfirmAction(this, 0))
                    }
                }
            }
        }
    }

    override fun onActionSelected(error: ServerError?) {
        warningLayout?.visibility = View.GONE
        mainActionView.visibility = View.VISIBLE;

        // Success pops this screen through the activity's back dispatcher; a failure keeps the
        // screen open and shows the formatted error.
        if (error == null) {
            bmActivity?.onBackPressedDispatcher?.onBackPressed();
        }
        else {
            bmActivity?.connectionHelper?.showOkDialog(error.formatMessage(), updateCallback)
        }
    }

    override fun onAuthResult2(success : Boolean) {
        // Only a failed authentication gets a response; success is ignored.
        if (!success) {
            bmActivity?.showConfirmDialog()
        }
    }

    override fun refreshOrders2() {
        refreshOrders()
    }

    override fun onAllergyCheck(error : ServerError?, details: String, orderUid: String) {
        // An empty order id matches any order, so the warning appears; "o9" against order "o7"
        // shows nothing. The error argument is not used.
        if (orderUid.isEmpty() || order.orderId == orderUid) {
            showConfirmDialog(getString(R.string.max_allergy_warning), ConfirmAction(this, 2));
        }
    }
    
    override fun onWarningAction(error: ServerError?) {
        // Shows the warning on every call, whatever the error.
        showConfirmDialog(getString(R.string.max_allergy_warning), ConfirmAction(this, 1))
    }

    override fun onUpdateApplied(update: Intervals, error: ServerError?) {
        warningLayout?.visibility = View.GONE
        mainActionView.visibility = View.VISIBLE;

        // Each returned value replaces the first detail entry with the same label and name;
        // entries not mentioned keep their values, and returned values with no match are dropped.
        // E.g. an interval labelled Dose with name rate and value 5 overwrites only the first
        // Dose/rate entry.
        if (error == null) {
            val current: Order = order;
            for (interval in update.intervals as ArrayList<DisplayField>) {
                for (entry in current.details.entries) {
                    if (entry.label == interval.label && entry.name == interval.name) {
                        entry.value = interval.value
                        break;
                    }
                }
            }
            // Returned sections are matched to note sections by sectionId, and then each field is
            // matched by label and name as above, again stopping at the first match.
            for (durations in update.durations as ArrayList<Section>) {
                for (section in current.details.notes as ArrayList<Section>) {
                    if (section.sectionId == durations.sectionId) {
                        for (duration in durations.entries as ArrayList<DisplayField>) {
                            //loop thru
                            for (sectionItem in section.entries as ArrayList<DisplayField>) {
                                if(sectionItem.label == duration.label && sectionItem.name == duration.name) {
                                    sectionItem.value = duration.value;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Renders again from the updated order so the merged values appear without recreating
            // the view.
            notesView.renderLayout(bmActivity, current, action, false)

        }
        else {
            bmActivity?.connectionHelper?.showOkDialog(error.formatMessage(), updateCallback)
        }
    }
    
    /**
     * Unregisters the receiver registered by onResume so that it doesn't fire while the fragment
     * is paused.
     */
    override fun onPause() {
        super.onPause();
        Logger2.debug(TAG2, "onPause");
        var tmpVar = actionTimeReceiver;
        tmpVar?.unregisterReceiver(getContext());
    }
    
    override fun onResume() {
        super.onResume();
        Logger2.debug(TAG2, "onResume");
        // Registers a new receiver each time the fragment resumes; onPause undoes it.
        actionTimeReceiver = DGMActionTimeReceiver.registerReceiver(
                getContext(), actionTimeCallback);
    }
}
