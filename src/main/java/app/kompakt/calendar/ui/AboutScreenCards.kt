/*
 * Composes one card or row per kind value: a document link row, a button with a status line, unit
 * keys for reminders, an add-account button and a help button. Each branch casts the two loosely
 * typed fields to what it needs. Every branch with a click caches its callback in the composer's
 * remembered slot inside a replace group, so the same callback object survives recompositions
 * until a keyed input changes. Branches 1 and 3 build their layout nodes step by step, and each
 * node and group they open must close in reverse order.
 */
package app.kompakt.calendar.ui

import android.content.Context
import android.content.Intent
import androidx.activity.`BackEventCompat$$ExternalSyntheticOutline0`
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.FillWholeMaxWidth
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.padding_qDBjuR0
import androidx.compose.foundation.layout.`padding_qDBjuR0$default`
import androidx.compose.foundation.layout.`padding_VpY3zN4$default`
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.stringResource
import app.kompakt.calendar.PlanJobLambda0
import app.kompakt.calendar.R

/**
 * kind picks the branch; document and nav carry that branch's inputs, so their real types change
 * with kind, for example a Context and a Boolean state for kind 1, or two int states for kind 3.
 */
class AboutScreenCards(
    @JvmField val kind: Int,
    @JvmField val document: Any,
    @JvmField val nav: Any,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(
        p1: ComposerImpl,
        p2: Int,
    ) {
        // (p2 and 3) == 2 means bit 1 set and bit 0 clear; together with a composer that may skip,
        // the whole card is left as last drawn.
        if ((p2 and 3) == 2 && p1.skipping) {
            p1.skipToGroupEnd()
        } else {
            when (kind) {
                0 -> {
                    val doc = document as Document
                    val label = doc.label
                    // The document's label is a string resource id, resolved here against the
                    // current configuration.
                    val open = stringResource(label, p1)

                    p1.startReplaceGroup(1958418970)
                    val back = nav as Nav
                    // Uses or rather than ||, so both changed calls run on every pass and the
                    // composer sees the same sequence of calls each time.
                    val changed = p1.changed(back) or p1.changed(doc)
                    var rememberedValue = p1.rememberedValue()
                    // Composer.Empty marks the first pass. A new PlanJobLambda0 is built then, or
                    // when nav or document changed, and is stored so later passes reuse it.
                    if (changed || rememberedValue === Composer.Empty) {
                        rememberedValue = PlanJobLambda0(1, back, doc)
                        p1.updateRememberedValue(rememberedValue)
                    }
                    // Closes the replace group opened above; each start must stay paired with its
                    // end.
                    p1.end(false)

                    // ListRow gets the resolved label as text and the cached callback as its
                    // click, with most other slots null or false.
                    ListRow(
                        open,
                        null,
                        null,
                        false,
                        null,
                        true,
                        null,
                        null,
                        null,
                        rememberedValue as () -> Unit,
                        p1,
                        196608,
                        478,
                    )
                }

                1 -> {
                    // Column holding the open button and a status line below it
                    val element = FillWholeMaxWidth
                    val f = 12f
                    // Fills the width and pads it by 12, 16, 12 and 0, in argument order.
                    val modifier = `padding_qDBjuR0$default`(element, f, 16f, f, 0f, 8)
                    val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, p1, 0)
                    val compoundKeyHash = p1.compoundKeyHash
                    val map = p1.currentCompositionLocalScope()
                    val modifier1 = materializeModifier(p1, modifier)
                    val constructor = ComposeUiNode.Constructor
                    // On the first pass a new UI node is created; on later passes the existing
                    // node is reused, and the setters below update it.
                    p1.startReusableNode()
                    if (p1.inserting) {
                        p1.createNode(constructor)
                    } else {
                        p1.useNode()
                    }
                    AnchoredGroupPath.set_impl(p1, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(p1, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only when inserting or when the remembered slot
                    // value differs from the current hash, so it is not rewritten on every pass.
                    if (p1.inserting || p1.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, p1, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(p1, modifier1, ComposeUiNode.SetModifier)
                    val text = stringResource(R.string.coffee_open, p1)

                    p1.startReplaceGroup(-2057036935)
                    // Here document is the Context and nav the Boolean state. The callback is
                    // rebuilt only when the Context instance changes, not when the state's value
                    // changes.
                    val activity = document as Context
                    val changedInstance = p1.changedInstance(activity)
                    var rememberedValue = p1.rememberedValue()
                    val supported = nav as MutableState<Boolean>
                    if (changedInstance || rememberedValue === Composer.Empty) {
                        rememberedValue = PlanJobLambda0(2, activity, supported)
                        p1.updateRememberedValue(rememberedValue)
                    }
                    p1.end(false)

                    // The open button takes the cached callback as its click, with false as its
                    // second argument.
                    BigButton_WH_ejsw(text, false, null, false, 0f, rememberedValue as () -> Unit, p1, 0, 30)
                    p1.startReplaceGroup(-2057034730)
                    // When the state holds true, the line shows the coffee_no_browser text;
                    // otherwise it is empty. Reading value here makes this part recompose when the
                    // state changes.
                    val text1 = if (supported.value) {
                        stringResource(R.string.coffee_no_browser, p1)
                    } else {
                        ""
                    }
                    p1.end(false)

                    StatusLine(text1, p1, 0)
                    // end(true) closes the column node started by startReusableNode above.
                    p1.end(true)
                }

                2 -> {
                    // Caches MoreLambda1 for the given Nav, rebuilt only when nav changes, and
                    // passes it with the Editing value from document to WhichPlace.
                    p1.startReplaceGroup(-1153613487)
                    val back2 = nav as Nav
                    val changed2 = p1.changed(back2)
                    var rememberedValue2 = p1.rememberedValue()
                    if (changed2 || rememberedValue2 === Composer.Empty) {
                        rememberedValue2 = MoreLambda1(back2, 2)
                        p1.updateRememberedValue(rememberedValue2)
                    }
                    p1.end(false)

                    WhichPlace(document as Editing, rememberedValue2 as () -> Unit, p1, 0)
                }

                3 -> {
                    // Column with a label and the unit keys laid out two per row
                    val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, p1, 0)
                    val compoundKeyHash = p1.compoundKeyHash
                    val map = p1.currentCompositionLocalScope()
                    val modifier = materializeModifier(p1, Modifier)
                    val constructor = ComposeUiNode.Constructor
                    p1.startReusableNode()
                    if (p1.inserting) {
                        p1.createNode(constructor)
                    } else {
                        p1.useNode()
                    }
                    AnchoredGroupPath.set_impl(p1, policy, ComposeUiNode.SetMeasurePolicy)
                    AnchoredGroupPath.set_impl(p1, map, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    if (p1.inserting || p1.rememberedValue() != compoundKeyHash) {
                        `BackEventCompat$$ExternalSyntheticOutline0`.m(compoundKeyHash, p1, compoundKeyHash, setKeyHash)
                    }
                    AnchoredGroupPath.set_impl(p1, modifier, ComposeUiNode.SetModifier)
                    val value = stringResource(R.string.reminder_other_counts, p1)

                    KeyLabel(value, p1, 0)

                    // Builds four labels in fixed order: minutes, hours, days, weeks. Each is the
                    // plural form Android picks for the count held in document's int state, so a
                    // count of 1 and a count of 5 can read differently.
                    val style = arrayOfNulls<String>(4)
                    val tab = document as ParcelableSnapshotMutableIntState
                    style[0] = ActivityResultContracts.RequestPermission.resources(p1)
                        .getQuantityString(R.plurals.unit_minutes, tab.intValue)
                    style[1] = ActivityResultContracts.RequestPermission.resources(p1)
                        .getQuantityString(R.plurals.unit_hours, tab.intValue)
                    style[2] = ActivityResultContracts.RequestPermission.resources(p1)
                        .getQuantityString(R.plurals.unit_days, tab.intValue)
                    style[3] = ActivityResultContracts.RequestPermission.resources(p1)
                        .getQuantityString(R.plurals.unit_weeks, tab.intValue)
                    val label = listOf(*style)

                    p1.startReplaceGroup(2048615299)
                    // withIndex keeps each label's position, and chunked(2) splits the four into
                    // rows (0 minutes, 1 hours) and (2 days, 3 weeks).
                    for (value1 in label.withIndex().chunked(2)) {
                        // Each row fills the width and is padded by 9 and 0, in argument order.
                        val modifier1 = `padding_VpY3zN4$default`(FillWholeMaxWidth, 9f, 0f, 2)
                        val policy1 = rowMeasurePolicy(Arrangement.Start, Alignment.Top, p1, 0)
                        val compoundKeyHash1 = p1.compoundKeyHash
                        val map1 = p1.currentCompositionLocalScope()
                        val modifier2 = materializeModifier(p1, modifier1)
                        val constructor1 = ComposeUiNode.Constructor
                        p1.startReusableNode()
                        if (p1.inserting) {
                            p1.createNode(constructor1)
                        } else {
                            p1.useNode()
                        }
                        AnchoredGroupPath.set_impl(p1, policy1, ComposeUiNode.SetMeasurePolicy)
                        AnchoredGroupPath.set_impl(p1, map1, ComposeUiNode.SetResolvedCompositionLocals)
                        val setKeyHash1 = ComposeUiNode.SetCompositeKeyHash
                        if (p1.inserting || p1.rememberedValue() != compoundKeyHash1) {
                            `BackEventCompat$$ExternalSyntheticOutline0`.m(
                                compoundKeyHash1,
                                p1,
                                compoundKeyHash1,
                                setKeyHash1,
                            )
                        }
                        AnchoredGroupPath.set_impl(p1, modifier2, ComposeUiNode.SetModifier)

                        // This inner replace group wraps the keys of one row; it ends with
                        // end(false) before end(true) closes the row node.
                        p1.startReplaceGroup(-107814544)
                        for (value2 in value1) {
                            val index = value2.index
                            val value3 = value2.value as String
                            val selected = nav as ParcelableSnapshotMutableIntState
                            // A key shows as selected when nav's int state equals its index, so a
                            // stored 2 marks the days key.
                            val selected1 = selected.intValue == index
                            val modifier3 = BoxScopeInstance.`weight$default`()
                            p1.startReplaceGroup(-107812467)
                            // The callback is keyed on index, so each key keeps its own
                            // PickReminderLambda1 built with that index and the shared selection
                            // state.
                            val changed3 = p1.changed(index)
                            var rememberedValue3 = p1.rememberedValue()
                            if (changed3 || rememberedValue3 === Composer.Empty) {
                                rememberedValue3 = PickReminderLambda1(index, selected, 1)
                                p1.updateRememberedValue(rememberedValue3)
                            }
                            p1.end(false)

                            Key(
                                value3,
                                selected1,
                                modifier3,
                                null,
                                false,
                                0,
                                rememberedValue3 as () -> Unit,
                                p1,
                                0,
                                56,
                            )
                        }
                        p1.end(false)
                        p1.end(true)
                    }
                    // Closes the loop's replace group and then the column node, in that order.
                    p1.end(false)
                    p1.end(true)
                }

                4 -> {
                    val value4 = stringResource(R.string.add_account, p1)
                    // Passed as BigButton's second argument, this is true when document holds an
                    // empty list.
                    val disabled = (document as List<*>).isEmpty()
                    val f = 12f
                    // Padded by 12, Space.Section, 12 and 8, in argument order.
                    val modifier2 = padding_qDBjuR0(Modifier, f, Space.Section, f, 8f)

                    p1.startReplaceGroup(636004463)
                    val nav1 = nav as Nav
                    // The AccountsScreenLambda0 callback is rebuilt only when nav changes.
                    val changed5 = p1.changed(nav1)
                    var rememberedValue5 = p1.rememberedValue()
                    if (changed5 || rememberedValue5 === Composer.Empty) {
                        rememberedValue5 = AccountsScreenLambda0(nav1, 0)
                        p1.updateRememberedValue(rememberedValue5)
                    }
                    p1.end(false)

                    BigButton_WH_ejsw(
                        value4,
                        disabled,
                        modifier2,
                        false,
                        0f,
                        rememberedValue5 as () -> Unit,
                        p1,
                        0,
                        24,
                    )
                }

                else -> {
                    val value5 = stringResource(R.string.google_calralin_open, p1)
                    val f = 12f
                    val f1 = 8f
                    val modifier3 = padding_qDBjuR0(Modifier, f, f1, f, f1)

                    p1.startReplaceGroup(1601580181)
                    val activity1 = document as Context
                    val changedInstance1 = p1.changedInstance(activity1)
                    val intent = nav as Intent
                    // Because of or, both changedInstance calls always run, and a change in either
                    // instance rebuilds the GoogleHelpScreenLambda0 callback.
                    val changedInstance2 = changedInstance1 or p1.changedInstance(intent)
                    var rememberedValue6 = p1.rememberedValue()
                    if (changedInstance2 || rememberedValue6 === Composer.Empty) {
                        rememberedValue6 = GoogleHelpScreenLambda0(intent, activity1, 0)
                        p1.updateRememberedValue(rememberedValue6)
                    }
                    p1.end(false)

                    // This button always gets true as its second argument, unlike the kind 4
                    // button, which depends on the list.
                    BigButton_WH_ejsw(
                        value5,
                        true,
                        modifier3,
                        false,
                        0f,
                        rememberedValue6 as () -> Unit,
                        p1,
                        48,
                        24,
                    )
                }
            }
        }
    }
}
