package app.cdss.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.cdss.model.CdssRule
import app.cdss.model.RuleConfig2
import com.dorsaza.app.digistatmobile.modules.zentalin.CCModule

/**
 * Editor of one colour rule of a rule's configuration. It works on `editedItem`, a copy of
 * `originalItem`, so the original stays as it was until the edit is saved.
 */
class ConfigurationItemFragment : Fragment() {
    private var configuration: CdssRule? = null
    var ruleEngine: CCModule? = null
    var originalItem: RuleConfig2? = null
    var editedItem: RuleConfig2? = null

    fun setConfiguration(configuration: CdssRule) {
        this.configuration = configuration
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedState: Bundle?): View {
        val item = editedItem
        val text = TextView(inflater.context)
        text.text = if (item == null) "" else String.format("%s: %s %s", configuration?.name ?: "", item.name, item.color)
        return text
    }
}
