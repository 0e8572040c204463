/*
 * Binds a fixed list of ItemState entries to order rows in a RecyclerView. Each bind reads the
 * row's order, then sets the subtitle, action rows, footer and action icons from the order type's
 * ordinal and its status, gated by the canEdit, canExpand, canCollapse and isCompact flags the
 * owner sets on the adapter. It then sets the allergy and witnessed icons, a way and diluent
 * label, status colors and reference texts. It hands expansion to bindNoteSection, which fills the
 * notes container through NoteRenderer only when a holder first shows an order expanded. activity
 * must be assigned before any row is bound, because color lookups go through activityContext.
 */
package app.adapter2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.vitals.row.CallbackHandler

import com.dorsaza.app.digistatmobile.modules.bcma.BMActivity

import app.cynelio.listeners.NoteRenderer
import app.cynelio.listeners.PropertyReasonClickListener
import app.cynelio.listeners.WidgetClickListener

import app.archive.Logger2 as Logger

import app.model.display.ItemState
import app.model.display.DisplayField
import app.model.display.Section

import notes.NoteCollection

import recycler.BaseRecyclerAdapter

import app.cynelio.listeners2.ActionType
import app.cynelio.listeners2.OrderStatus

/**
 * Adapter that lists order items and binds their action, status and note views.
 *
 * @property items The order items to display.
 */
class OrderAdapter(val items: List<ItemState>) : BaseRecyclerAdapter() {

    /**
     * Tag for the verbose and info logs written while counting and binding; it is the class's
     * simple name, so it follows a rename of the class.
     */
    val logTag: String = OrderAdapter::class.java.simpleName
    var callback: CallbackHandler? = null

    /** Told of the order actions chosen on the rows. */
    @JvmField
    var clickListener: CallbackHandler? = null

    fun setClickListener(listener: CallbackHandler?) {
        this.clickListener = listener
    }

    /**
     * Gates, for type ordinal 2 only, the bottom row in its ready and running branches and the
     * footer in its conditional branch; when false those views turn INVISIBLE, not GONE, so the
     * row keeps its layout.
     */
    var canCollapse: Boolean = false

    /**
     * Gates the top row when an order of type ordinal 1 or 2 is ready, expired or scheduled, or
     * for type 2 an update; when false that row stays INVISIBLE and keeps its space.
     */
    var canEdit: Boolean = false

    /**
     * For type ordinal 1 it gates the bottom row of ready orders and the footer of conditional
     * ones; for type 2 it is one of three conditions that show the top row of running orders.
     */
    var canExpand: Boolean = false

    /** picks the compact background for the action icons */
    var isCompact: Boolean = false

    /** The order whose notes each holder last rendered. */
    private val renderedOrders = java.util.WeakHashMap<OrderViewHolder, Any>()

    /**
     * Must be set before any row is bound: activityContext dereferences it with !! and throws
     * NullPointerException when it is null, while the allergy check and note rendering accept
     * null.
     */
    var activity: BMActivity? = null
    /**
     * Resolves to the activity's base context, which every status color lookup in onBindViewHolder
     * uses.
     */
    val activityContext: Context
        get() = activity!!.baseContext

    /**
     * Chooses the holder by the type from getItemViewType: PREP inflates one layout into a
     * DefaultViewHolder, any other value inflates the order row into an OrderViewHolder. The !!
     * makes a null from the inflating helper fail here instead of at bind time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val prepLayout = (viewType == OrderDisplayType.PREP)
        if (prepLayout) {
            val prepContainer = androidx.savedstate.SavedStateHelpers.inflateView(parent, 2131492965, parent, false)!!
            val prepHolder = DefaultViewHolder(prepContainer)
            val prepLabel = prepContainer.findViewById<View>(2131298033) as TextView
            return prepHolder
        }
        val inflatedView = androidx.savedstate.SavedStateHelpers.inflateView(parent, 2131492954, parent, false)!!
        return OrderViewHolder(inflatedView)
    }

    /**
     * The count is the list size at the moment of the call, and each call writes a verbose log
     * line.
     */
    override fun getItemCount(): Int {
        val ret = items.size
        Logger.verbose(logTag, String.format("getItemCount: ret: %d", ret))
        return ret
    }

    /**
     * The cast rejects any holder that is not a BaseViewHolder with ClassCastException; a
     * DefaultViewHolder is rejected explicitly below, and any other subclass is left untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        val baseHolder = holder as BaseViewHolder
        Logger.verbose(logTag, String.format("onBindViewHolder::position: %d", i))
        val state = items[i]
        if (baseHolder is DefaultViewHolder) {
            // an order item cannot be bound to a prep holder
            throw ClassCastException()
        } else {
            if (baseHolder is OrderViewHolder) {
                // The order behind the row drives every choice below; its details carry the type,
                // action type, way, diluent and note data.
                val order = state.owner
                val subtitleText = baseHolder.subtitleText
                val details = order.details
                androidx.savedstate.SavedStateHelpers.logInfo("configureAdapterItem: order=%s", 1, logTag, arrayOf<Any>(order))
                val actionIconA = baseHolder.actionIconA
                val actionIconB = baseHolder.actionIconB
                val actionIconC = baseHolder.actionIconC
                val topRow = baseHolder.topRow
                val bottomRow = baseHolder.bottomRow
                // The order type's ordinal picks the layout below: 0 hides the optional views, 1
                // and 2 choose by status, and any higher ordinal throws
                // NoWhenBranchMatchedException, so adding or reordering constants of that enum
                // changes which branch runs.
                val footer = baseHolder.footer
                // the order type is matched by its ordinal
                when (details.type.ordinal) {
                    // The subtitle, rows and footer are hidden here; icons keep whatever the
                    // recycled view last had.
                    0 -> {
                        subtitleText.setVisibility(View.GONE)
                        topRow.setVisibility(View.GONE)
                        bottomRow.setVisibility(View.GONE)
                        footer.setVisibility(View.GONE)
                    }

                    1 -> {
                        val status = order.status
                        // For this type, READY, EXPIRED and SCHEDULED show the top and bottom
                        // rows, CONDITIONAL shows only the footer, and any other status hides the
                        // subtitle, rows and footer.
                        if (status != OrderStatus.READY && status != OrderStatus.EXPIRED && status != OrderStatus.SCHEDULED) {
                            if (status == OrderStatus.CONDITIONAL) {
                                subtitleText.setVisibility(View.VISIBLE)
                                topRow.setVisibility(View.GONE)
                                bottomRow.setVisibility(View.GONE)
                                footer.setVisibility(if (this.canExpand) View.VISIBLE else View.INVISIBLE)
                                if (this.isCompact) {
                                    actionIconC.setBackgroundResource(2131230950)
                                } else {
                                    actionIconC.setBackgroundResource(2131230873)
                                }
                                actionIconC.setImageResource(2131689474)
                                // The listener is set on each bind that shows the footer, so a
                                // recycled row acts on this order rather than the one it showed
                                // before.
                                footer.setOnClickListener(OrderClickListener(this, order, 2))
                            } else {
                                subtitleText.setVisibility(View.GONE)
                                topRow.setVisibility(View.GONE)
                                bottomRow.setVisibility(View.GONE)
                                footer.setVisibility(View.GONE)
                            }
                        } else {
                            // Example: a READY order with canEdit true and canExpand false shows
                            // the subtitle, hides the footer, shows the top row and leaves the
                            // bottom row INVISIBLE; icon B's background follows isCompact.
                            subtitleText.setVisibility(View.VISIBLE)
                            footer.setVisibility(View.GONE)
                            topRow.setVisibility(if (this.canEdit) View.VISIBLE else View.INVISIBLE)
                            bottomRow.setVisibility(if (this.canExpand) View.VISIBLE else View.INVISIBLE)
                            actionIconA.setBackgroundResource(2131230876)
                            actionIconA.setImageResource(2131689484)
                            if (this.isCompact) {
                                actionIconB.setBackgroundResource(2131230950)
                            } else {
                                actionIconB.setBackgroundResource(2131230873)
                            }
                            actionIconB.setImageResource(2131689474)
                            topRow.setOnClickListener(OrderClickListener(this, order, 0))
                            bottomRow.setOnClickListener(
                                OrderClickListener(
                                    this,
                                    order,
                                    1
                                )
                            )
                        }
                    }

                    2 -> {
                        val status1 = order.status
                        // An update status counts as ready only when the action type is EXECUTE or
                        // UPDATE; for instance RUNNING_READY_UPDATE with STOP fails this test and
                        // is handled by the running branch below.
                        val isUpdate =
                            (status1 == OrderStatus.RUNNING_READY_UPDATE || status1 == OrderStatus.RUNNING_EXPIRED_UPDATE)
                                    && (details.actionType == ActionType.EXECUTE || details.actionType == ActionType.UPDATE)
                        if (status1 == OrderStatus.READY || status1 == OrderStatus.EXPIRED || status1 == OrderStatus.SCHEDULED || isUpdate) {
                            subtitleText.setVisibility(View.VISIBLE)
                            footer.setVisibility(View.GONE)
                            topRow.setVisibility(if (this.canEdit) View.VISIBLE else View.INVISIBLE)
                            bottomRow.setVisibility(if (this.canCollapse) View.VISIBLE else View.INVISIBLE)
                            actionIconA.setBackgroundResource(2131230876)
                            actionIconA.setImageResource(2131689484)
                            if (this.isCompact) {
                                actionIconB.setBackgroundResource(2131230950)
                            } else {
                                actionIconB.setBackgroundResource(2131230873)
                            }
                            actionIconB.setImageResource(2131689481)
                            topRow.setOnClickListener(OrderClickListener(this, order, 3))
                            bottomRow.setOnClickListener(
                                OrderClickListener(
                                    order,
                                    this
                                )
                            )
                        } else if (status1 == OrderStatus.RUNNING || status1 == OrderStatus.RUNNING_READY_UPDATE || status1 == OrderStatus.RUNNING_EXPIRED_UPDATE) {
                            // Continuing that example, RUNNING_READY_UPDATE with STOP gives
                            // canStop true, so the top row is INVISIBLE whatever canExpand says;
                            // plain RUNNING always gives false, leaving canExpand and
                            // details.modified to decide.
                            val canStop = status1 != OrderStatus.RUNNING
                                    && details.actionType == ActionType.STOP
                            subtitleText.setVisibility(View.VISIBLE)
                            footer.setVisibility(View.GONE)
                            topRow.setVisibility(if (this.canExpand && !details.modified && !canStop) View.VISIBLE else View.INVISIBLE)
                            bottomRow.setVisibility(if (this.canCollapse) View.VISIBLE else View.INVISIBLE)
                            if (this.isCompact) {
                                actionIconA.setBackgroundResource(2131230950)
                            } else {
                                actionIconA.setBackgroundResource(2131230875)
                            }
                            actionIconA.setImageResource(2131230884)
                            actionIconB.setBackgroundResource(2131230876)
                            actionIconB.setImageResource(2131689482)
                            topRow.setOnClickListener(OrderClickListener(this, order, 5))
                            bottomRow.setOnClickListener(
                                OrderClickListener(
                                    this,
                                    order,
                                    6
                                )
                            )
                        } else if (status1 == OrderStatus.CONDITIONAL) {
                            // Unlike type ordinal 1, whose conditional footer follows canExpand,
                            // this footer follows canCollapse and gets a different icon image.
                            subtitleText.setVisibility(View.VISIBLE)
                            topRow.setVisibility(View.GONE)
                            bottomRow.setVisibility(View.GONE)
                            footer.setVisibility(if (this.canCollapse) View.VISIBLE else View.INVISIBLE)
                            if (this.isCompact) {
                                actionIconC.setBackgroundResource(2131230950)
                            } else {
                                actionIconC.setBackgroundResource(2131230873)
                            }
                            actionIconC.setImageResource(2131689481)
                            footer.setOnClickListener(OrderClickListener(this, order, 7))
                        } else {
                            // Statuses not listed above hide the subtitle, both rows and the
                            // footer, leaving their icons and listeners as they were.
                            subtitleText.setVisibility(View.GONE)
                            topRow.setVisibility(View.GONE)
                            bottomRow.setVisibility(View.GONE)
                            footer.setVisibility(View.GONE)
                        }
                    }

                    else -> throw NoWhenBranchMatchedException()
                }

                // The status icon shows only when the activity and its bmModule both exist and the
                // module matches the order; INVISIBLE otherwise keeps the row's spacing unchanged.
                val bmModule = activity?.bmModule
                if (bmModule != null && bmModule.matchesAllergy(order)) {
                    baseHolder.iconStatus.setVisibility(View.VISIBLE)
                } else {
                    baseHolder.iconStatus.setVisibility(View.INVISIBLE)
                }

                // The label joins way and diluent with " - " only when the diluent is non-empty:
                // way "A" and diluent "B" give "A - B", way "A" alone gives "A", diluent "B" alone
                // gives " - B", and both empty leave it empty.
                var formattedLabel = ""
                val wayLength = order.details.getWaySelect().length
                if (wayLength > 0 || order.details.getDiluent().length > 0) {
                    val way = order.details.getWaySelect()
                    if (order.details.getDiluent().length > 0) {
                        formattedLabel = " - " + order.details.getDiluent()
                    }
                    formattedLabel = way + formattedLabel
                }

                // The text is set before bindNoteSection decides whether to show the label, so it
                // is current whenever that method makes it visible.
                baseHolder.statusLabel.setText(formattedLabel)
                // GONE, not INVISIBLE, so rows without a witness free the icon's space.
                baseHolder.imageRight.setVisibility(if (order.witnessed) View.VISIBLE else View.GONE)
                bindNoteSection(state, baseHolder)
                // The listener gets this row's state and holder and is replaced on each bind, so a
                // recycled row never reacts with an earlier item.
                val itemClickListener = WidgetClickListener(
                    this,
                    state,
                    10,
                    baseHolder
                )
                baseHolder.container.setOnClickListener(itemClickListener)

                val orderStatus = order.status
                val label = baseHolder.primaryLabel
                val chevron = baseHolder.imageLeft
                val container = baseHolder.badge
                val indicator = baseHolder.iconPrimary

                // An EXPIRED order gets one color for both label and indicator plus its own
                // chevron and badge; every other status starts from defaults and may override them
                // below.
                if (orderStatus == OrderStatus.EXPIRED) {
                    label.setTextColor(
                        ContextCompat.getColor(
                            this.activityContext,
                            2131099736
                        )
                    )
                    indicator.setColorFilter(
                        ContextCompat.getColor(
                            this.activityContext,
                            2131099736
                        )
                    )
                    chevron.setImageResource(2131230892)
                    container.setBackgroundResource(2131231216)
                } else {
                    // Ordinals 9 and 10 below replace this default label color and chevron, giving
                    // them the chevron image the EXPIRED branch uses, while ordinals 2 and 6
                    // change only the indicator and badge. Example: ordinal 6 keeps the default
                    // label color and chevron but gets its own indicator color and badge.
                    label.setTextColor(
                        ContextCompat.getColor(
                            this.activityContext,
                            2131099741
                        )
                    )
                    chevron.setImageResource(2131689483)
                    // the remaining statuses are matched by their ordinal
                    when (order.status.ordinal) {
                        2 -> {
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099737
                                )
                            )
                            container.setBackgroundResource(2131231210)
                        }

                        6 -> {
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099738
                                )
                            )
                            container.setBackgroundResource(2131231212)
                        }

                        8 -> {
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099735
                                )
                            )
                            container.setBackgroundResource(2131231204)
                        }

                        // Ordinal 9 shares ordinal 2's indicator color and badge but also changes
                        // the label color and chevron.
                        9 -> {
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099737
                                )
                            )
                            container.setBackgroundResource(2131231210)
                            label.setTextColor(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099738
                                )
                            )
                            chevron.setImageResource(2131230892)
                        }

                        // Ordinal 10 uses the same indicator color and badge as the EXPIRED
                        // branch, with the label color ordinal 9 uses.
                        10 -> {
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099736
                                )
                            )
                            container.setBackgroundResource(2131231216)
                            label.setTextColor(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099738
                                )
                            )
                            chevron.setImageResource(2131230892)
                        }

                        else -> {
                            // Any other ordinal gets this fallback indicator color and badge;
                            // because matching is by ordinal, reordering the status enum moves
                            // statuses between these branches.
                            indicator.setColorFilter(
                                ContextCompat.getColor(
                                    this.activityContext,
                                    2131099739
                                )
                            )
                            container.setBackgroundResource(2131231211)
                        }
                    }

                }
                // These three texts are set on every bind of an order row, so no recycled view
                // keeps another order's header or references.
                val headerText = order.getHeaderText(this.activityContext)
                baseHolder.tertiaryLabel.setText(headerText)
                label.setText(order.reference)
                baseHolder.secondaryLabel.setText(order.details.reference)
            }
        }
    }

    /**
     * Shows or hides the expanded detail views. The first time a holder expands for an order, its
     * notes container is filled.
     */
    fun bindNoteSection(state: ItemState, holder: OrderViewHolder) {
        // The item's dirty flag is what marks it expanded here.
        val isExpanded = state.dirty
        val titleText = holder.titleText
        val divider = holder.divider
        val statusBar = holder.statusBar
        val iconPrimary = holder.iconPrimary
        val statusLabel = holder.statusLabel
        val flag = holder.secondaryLabel
        // Despite its local name this is the holder's contentGroup, which NoteRenderer fills with
        // notes.
        val imageLeft = holder.contentGroup
        if (isExpanded) {
            flag.visibility = View.VISIBLE
            val order = state.owner
            val details = order.details
            // The status label is shown only when there is way or diluent text; otherwise its
            // visibility is left as it was.
            if (details.getWaySelect().isNotEmpty() || details.getDiluent().isNotEmpty()) {
                statusLabel.visibility = View.VISIBLE
            }
            iconPrimary.setImageResource(2131230880)
            statusBar.visibility = View.VISIBLE
            imageLeft.visibility = View.VISIBLE
            divider.visibility = View.VISIBLE
            titleText.visibility = View.VISIBLE
            // Notes are rebuilt only when the holder has not rendered yet or last rendered a
            // different order object. Example: a holder that showed order X expanded and is
            // recycled for order Y finds X !== Y and rebuilds; rebinding X keeps the existing note
            // views and any input in them.
            if (!holder.selected || renderedOrders[holder] !== order) {
                Logger.verbose(logTag, String.format("onBindViewHolder: NoteLayoutInflated"))
                holder.selected = true
                renderedOrders[holder] = order
                val renderer = NoteRenderer(imageLeft)
                val activity = this.activity
                val tag = renderer.TAG
                Logger.verbose(tag, "renderLayout (order)")
                // Clearing the edited ids and the container first keeps repeated renders from
                // stacking old views or ids onto the new ones.
                renderer.editedNoteIds.clear()
                val container = renderer.viewNotesContainer
                container.removeAllViews()
                // Inflating needs the activity, so with none the method logs a warning and stops,
                // leaving the container empty.
                if (activity == null) {
                    androidx.savedstate.SavedStateHelpers.logWarn("renderLayout: WARN: activity is null!", 0, tag, arrayOf<Any>())
                    return
                }
                // Each alert group renders as one read-only list, its property labels first and
                // then its field texts: labels [a, b] with one field text c give [a, b, c]. These
                // renders pass true; the later read-only renders pass false.
                for (group in details.alerts) {
                    val propertyTexts = group.properties.map { it.label }
                    val values = group.fieldMap.values
                    val fieldTexts = values.map { it.text }
                    renderer.renderNotEditableProperties(ArrayList(listOf(propertyTexts, fieldTexts).flatten()), activity, true)
                }

                Logger.verbose(tag, "renderEditableProperties")
                // Editable entries keep their original order, and each gets its own set of views
                // below.
                val editableProperties = ArrayList<DisplayField>()
                for (property in details.entries) {
                    if (property.editable) {
                        editableProperties.add(property)
                    }
                }
                // Each property adds three views in this order: its label, a hidden change-note
                // view with an empty input and a hint, and a hidden view; both listeners receive
                // the renderer, activity and that hidden view, with codes 0 and 1.
                for (property in editableProperties) {
                    val hiddenView = activity.layoutInflater.inflate(2131492959, container, false)
                    hiddenView.visibility = View.GONE
                    val labelView = activity.layoutInflater.inflate(2131492957, container, false)
                    labelView.findViewById<TextView>(2131297948).setText(property.label)
                    container.addView(labelView)
                    // renderer.viewChangeNote is reassigned per property, so after the loop it
                    // holds the last property's note view.
                    renderer.viewChangeNote = activity.layoutInflater.inflate(2131492961, container, false)
                    renderer.viewChangeNote?.visibility = View.GONE
                    val input = renderer.viewChangeNote?.findViewById<TextView>(2131297948)
                    input?.hint = activity.getString(2131951748)
                    input?.text = ""
                    renderer.viewChangeNote?.setOnClickListener(PropertyReasonClickListener(renderer, activity, hiddenView, 0))
                    container.addView(renderer.viewChangeNote)
                    hiddenView.setOnClickListener(PropertyReasonClickListener(renderer, activity, hiddenView, 1))
                    container.addView(hiddenView)
                }

                // Read-only entries follow the editable block: visible entry labels, then barcode
                // texts, rendered as one list.
                val listedTexts = details.visibleEntries.map { it.label }
                val labelTexts = details.barcodes.map { it.text }
                renderer.renderNotEditableProperties(ArrayList(listOf(listedTexts, labelTexts).flatten()), activity, false)

                // each section becomes its title followed by its property labels
                val sectionRows = (details.notes as ArrayList<Section>).map { section ->
                    val row = arrayListOf(section.title)
                    // The casts here and on details.notes throw ClassCastException if either
                    // runtime list is not an ArrayList.
                    row.addAll((section.entries as ArrayList<DisplayField>).map { it.label })
                    row
                }
                // Example: sections T1 with entries p and q and T2 with none flatten to [T1, p, q,
                // T2].
                renderer.renderNotEditableProperties(ArrayList(sectionRows.flatten()), activity, false)
            }
        } else {
            // Collapsing hides the views but keeps selected and the renderedOrders entry, so
            // expanding the same order again reuses the notes already built.
            flag.visibility = View.GONE
            statusLabel.visibility = View.GONE
            iconPrimary.setImageResource(2131230877)
            statusBar.visibility = View.GONE
            imageLeft.visibility = View.GONE
            divider.visibility = View.GONE
            titleText.visibility = View.GONE
        }
    }

    /**
     * Every position reports ADMIN, so onCreateViewHolder builds an OrderViewHolder for each row.
     */
    override fun getItemViewType(position: Int): Int {
        val owner = items[position].owner
        return OrderDisplayType.ADMIN
    }
}

/**
 * View type codes compared in onCreateViewHolder; getItemViewType returns ADMIN.
 */
private object OrderDisplayType {
    const val PREP = 1
    const val ADMIN = 0
}
