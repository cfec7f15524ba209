package com.dalleria.mtranskey.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** Input field of the keypad: [com.dalleria.mtranskey.MTranskey] shows the typed key itself in it, not a dummy. */
class MTEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs)
