/*
 * Lets a preference screen edit a signed decimal number, keeping the value as a parsed Double
 * rather than as raw text. The edit field accepts only signed decimal input, and the keyboard's
 * Done action confirms and closes the dialog. setText parses and persists the value, and getText
 * reports it back as a string. Whether dependents are disabled follows whether a number was
 * parsed, and dependents are notified only when that state flips.
 */
package com.ellenia.measip

import android.content.Context
import android.content.DialogInterface
import android.preference.EditTextPreference
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.TextView.OnEditorActionListener

public class EditTextFloatNumberPreference : EditTextPreference {
    /**
     * Null both before any text is set and after text that does not parse as a double.
     */
    private var mNumber: Double? = null

    private fun init() {
        val editText: EditText = getEditText()
        editText.setInputType(
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        )

        // Done is handled as a press of the positive button followed by a dismiss, so the dialog
        // closes as confirmed rather than cancelled.
        getEditText().setOnEditorActionListener(object : OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onClick(null, DialogInterface.BUTTON_POSITIVE)
                    getDialog().dismiss()
                    return true
                }
                return false
            }

        })

    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Returns the Double's own text form, so an entry of "5" reads back as "5.0".
     */
    override fun getText(): String? {
        return if (mNumber == null) null else mNumber.toString()
    }

    /**
     * The base class checks its own text, which setText never fills, so blocking follows mNumber.
     */
    override fun shouldDisableDependents(): Boolean {
        return mNumber == null || !isEnabled
    }

    /**
     * Captures the blocking state before and after the change so notifyDependencyChange runs only
     * on a transition. For example, going from "2" to "abc" clears mNumber, and dependents switch
     * from enabled to disabled.
     */
    override fun setText(text: String) {
        val wasBlocking: Boolean = shouldDisableDependents()

        mNumber = parse(text)
        persistString(if (mNumber == null) null else mNumber.toString())

        val isBlocking: Boolean = shouldDisableDependents()
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking)
        }
    }

    private fun parse(text: String?): Double? {
        try {
            return if (text == null) null else text.toDouble()
        } catch (e: NumberFormatException) {

        }
        return null
    }
}
