/*
 * Lets the user pick a whole number in a dialog and saves it as an int preference, with the bounds
 * read from XML attributes. onCreateDialogView inflates the layout, loads the saved value into the
 * NumberPicker and makes the keyboard's done action commit the same way as the positive button.
 * onDialogClosed reads the picker back and saves the result. With onlyEven set, the picker works
 * on indices and shows and saves twice the index. mNumberPicker is assigned only in
 * onCreateDialogView, so the dialog view must exist before onDialogClosed runs.
 */
package com.ellenia.measip

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.preference.DialogPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

class NumberPickerPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs) {
    private val mMax: Int
    private val mMin: Int
    private val mOnlyEven: Boolean
    private var mNumberPicker: NumberPicker? = null

    init {
        val a = context.obtainStyledAttributes(
                attrs,
                R.styleable.NumberPickerPreference,
                0, 0)
        // The bounds default to 0 and 5 when the attributes are missing. With onlyEven they are
        // indices, so a max of 5 lets the user choose up to 10.
        mMax = a.getInt(R.styleable.NumberPickerPreference_maxValue, 5)
        mMin = a.getInt(R.styleable.NumberPickerPreference_minValue, 0)
        mOnlyEven = a.getBoolean(R.styleable.NumberPickerPreference_onlyEven, false)
        a.recycle()
    }

    override fun onCreateDialogView(): View {
        var min = mMin
        val max = mMax

        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialog = layoutInflater.inflate(R.layout.number_picker_dialog, null)
        mNumberPicker = dialog.findViewById(R.id.number_picker)


        // -1 means nothing has been saved yet, and it is raised to 0 just below.
        var value: Int = getPersistedInt(-1)

        if (value < 0)
            value = 0

        // Only even values are stored; the picker shows their halves as indices
        if (mOnlyEven) {
            // For example, a stored 8 becomes index 4, which the picker shows as "8".
            value /= 2
        }
        //Set Properties Here
        mNumberPicker!!.maxValue = max
        mNumberPicker!!.minValue = min
        mNumberPicker!!.value = value
        mNumberPicker!!.wrapSelectorWheel = false


        if (mOnlyEven) {
            val nums = ArrayList<String>()
            var i = min
            while (i <= max) {
                // The loop gives one label per value from min to max, which matches the count the
                // picker needs, so index i shows 2*i.
                nums.add((i * 2).toString())
                i++
            }
            mNumberPicker!!.displayedValues = nums.toTypedArray()
        }

        // Looks up, by name, the platform's id for the text field inside NumberPicker, so its
        // keyboard behaviour can be changed.
        val idSystem = Resources.getSystem().getIdentifier("numberpicker_input", "id", "android")
        val input = mNumberPicker!!.findViewById<EditText>(idSystem)

        input.setSelectAllOnFocus(true)
        input.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var ret = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done runs the same save path as the positive button and then closes the
                    // dialog by hand.
                    onClick(null, DialogInterface.BUTTON_POSITIVE)
                    this@NumberPickerPreference.dialog.dismiss()
                    ret = true
                }
                return ret
            }
        })
        input.inputType = InputType.TYPE_CLASS_NUMBER

        return dialog
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // Clear focus so the value is updated
            mNumberPicker!!.clearFocus()
            // Get the value from the NumberPicker
            var value = mNumberPicker!!.value
            if (mOnlyEven)
                // Turns the index back into the stored number, for example index 4 saves 8.
                value *= 2
            persistInt(value)
            // The value is saved before the listener runs, so the listener's return value cannot
            // stop the save.
            callChangeListener(value)
        }
    }
}
