/*
 * Wraps one borderless single-line EditText that fills the component inside its padding. Every
 * text change is saved into DInputAttributes.text. Unless setTextD is writing the text, the change
 * then goes to the listener set through setOnTextChangedListener and, when viewIdD is above -1, to
 * the core as "onChange". Applying attributes updates the hint, text, input type, enabled state
 * and length limit. Measuring and layout size the component from the EditText plus padding.
 */
package com.obvatro.component

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.obvatro.App
import com.obvatro.common.Util
import com.obvatro.component.attributes.DInputAttributes
import com.obvatro.component.basecomp.DBaseViewGroupComponent
import com.obvatro.component.common.DCommonTextProtocol
import com.obvatro.component.common.type.KeyboardType

/**
 * The input component: one EditText filling the component. Text changes are reported to the
 * core as "onChange" and to the listener a grid row sets; focus changes go to the row's focus
 * listener.
 */
open class DInput @JvmOverloads constructor(
    context: Context = App.instance,
    attributeSet: AttributeSet? = null,
) : DBaseViewGroupComponent(context, attributeSet), DCommonTextProtocol {

    val inputEditText: EditText = EditText(context)

    private var mAttributes: DInputAttributes? = null
    private var onTextChanged: ((DInput?) -> Unit)? = null
    private var onFocusChanged: ((DInput?, Boolean) -> Unit)? = null
    /**
     * True only while setTextD writes, so that write is stored but not reported.
     */
    private var ignoreTextEvent = false

    init {
        inputEditText.background = null
        inputEditText.setPadding(0, 0, 0, 0)
        inputEditText.isSingleLine = true
        addView(inputEditText, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        inputEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Stored before the ignore check, so programmatic writes also update attrs.
                attrs().text = s?.toString()
                if (ignoreTextEvent) return
                // Inside the object expression, this is the watcher, hence this@DInput.
                onTextChanged?.invoke(this@DInput)
                // Only components with viewIdD above -1 notify the core. A null Editable is sent
                // as an empty string.
                if (attrs().viewIdD > -1) {
                    Util.callCoreMethod(attrs().viewIdD, attrs().componentIdD, "onChange", s?.toString() ?: "", attrs().tagId)
                }
            }
        })
        // Inside this lambda, this is the DInput, and that is what the listener receives.
        inputEditText.setOnFocusChangeListener { _, hasFocus -> onFocusChanged?.invoke(this, hasFocus) }
    }

    override fun attrs(): DInputAttributes {
        if (mAttributes == null) {
            mAttributes = DInputAttributes()
        }
        return mAttributes!!
    }

    override fun applyAttributesComponent() {
        super.applyAttributesComponent()
        val attrs = attrs()
        inputEditText.hint = attrs.placeHolderText
        // Text is replaced only when it differs, so reapplying attributes doesn't move the caret.
        // A null text leaves the field as it is.
        attrs.text?.let { if (it != getTextD()) setTextD(it) }
        setPasswordTypeD(attrs.passwordType)
        // readOnly disables the field even when enable is true.
        inputEditText.isEnabled = attrs.enable && !attrs.readOnly
        // Replaces all filters with one length filter; a null maxString keeps the current filters.
        attrs.maxString?.let { inputEditText.filters = arrayOf(InputFilter.LengthFilter(it)) }
    }

    fun setOnTextChangedListener(listener: ((DInput?) -> Unit)?) {
        onTextChanged = listener
    }

    fun setOnFocusChangeListener(listener: ((DInput?, Boolean) -> Unit)?) {
        onFocusChanged = listener
    }

    /** Sets the text without reporting it back as a change. */
    override fun setTextD(_text: String) {
        // The TextWatcher runs synchronously inside setText, so the flag must be set before the
        // call and cleared after it.
        ignoreTextEvent = true
        inputEditText.setText(_text)
        ignoreTextEvent = false
        // With cursorEnd set, the caret goes after the last character.
        if (attrs().cursorEnd) inputEditText.setSelection(inputEditText.text.length)
    }

    override fun getTextD(): String = inputEditText.text.toString()

    fun setPasswordTypeD(_password: Boolean) {
        attrs().passwordType = _password
        // keyboardType must already be set before this call. The four cases are password number,
        // password text, plain number and plain text.
        val number = attrs().keyboardType == KeyboardType.NUM
        inputEditText.inputType = when {
            _password && number -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            _password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            number -> InputType.TYPE_CLASS_NUMBER
            else -> InputType.TYPE_CLASS_TEXT
        }
    }

    fun showKeyboardD() {
        // Focus comes first so the soft keyboard has a view to attach to. SHOW_IMPLICIT marks the
        // request as not forced by the user.
        inputEditText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboardD() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputEditText.windowToken, 0)
        inputEditText.clearFocus()
    }

    override fun setEnableD(enable: Boolean) {
        super.setEnableD(enable)
        // Reapplied after the base class call, so readOnly keeps the field disabled.
        inputEditText.isEnabled = enable && !attrs().readOnly
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's specs go straight to the child without subtracting padding. The size is the
        // EditText plus padding, clamped by resolveSize. Example: a 100px-wide EditText with 8px
        // side padding wants 116px, and under AT_MOST 110 it gets 110.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(inputEditText.measuredWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(inputEditText.measuredHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Coordinates are local: r - l is this component's width, so the EditText fills it inside
        // the padding.
        inputEditText.layout(paddingLeft, paddingTop, r - l - paddingRight, b - t - paddingBottom)
    }
}
