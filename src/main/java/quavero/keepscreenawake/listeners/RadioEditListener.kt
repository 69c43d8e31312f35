/*
 * When its button is checked, unchecks the other radio button and moves focus into the time field,
 * requesting it only if the field lacks focus.
 */
package quavero.keepscreenawake.listeners

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton

class RadioEditListener(
    private val radioButton: RadioButton,
    private val editText: EditText
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            radioButton.isChecked = false
            if (!editText.hasFocus()) editText.requestFocus()
        }
    }
}
