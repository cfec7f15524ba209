/*
 * Shows a date picker configured from the fragment tag and reports the picked date as a JSON event
 * tagged with viewId. The tag is split on "|": field 1 is the initial yyyyMMdd date, field 2 the
 * neutral button text, and fields 3 and 4 are the min and max offsets in days. viewId survives
 * recreation through the saved-state bundle. The neutral button resets the picker to today, and
 * skipDismiss keeps the dialog open through that one click.
 */
package com.obvatro.view

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import com.obvatro.common.Util
import org.json.JSONObject
import java.util.Calendar

class DCalendar : DialogFragment(), DatePickerDialog.OnDateSetListener {

    lateinit var dialog : DatePickerDialog
    var viewId : Int = -1

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("viewId", viewId)
    }

    /**
     * Left empty because the dialog is built with datepickerListener, not with this fragment as
     * its listener.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
    }

    var skipDismiss = false
    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        // Restores viewId from the saved state; the current value is the default when no key is
        // present.
        savedInstanceState?.let { viewId = it.getInt("viewId", viewId) }
        val currentCal = Calendar.getInstance()

        val canceltext : String
        val minDate : String
        val maxDate : String
        var initDate : String

        // A null tag or missing fields become empty strings, so every option can be left out.
        tag?.split("|").apply {
            initDate = this?.getOrNull(1) ?: ""
            canceltext = this?.getOrNull(2) ?: ""
            minDate = this?.getOrNull(3) ?: ""
            maxDate = this?.getOrNull(4) ?: ""
        }

        // today's date, restored by the neutral button
        var _todayYear = currentCal.get(Calendar.YEAR)
        var _todayMonth = currentCal.get(Calendar.MONTH)
        var _todayDay = currentCal.get(Calendar.DAY_OF_MONTH)

        var currentYear = _todayYear
        var currentMonth = _todayMonth
        var currentDayOfMonth = _todayDay

        // Base for the min/max offsets: now, or the parsed initial day at the current time of day.
        val calendar = Calendar.getInstance()

        // Only an eight-character string is parsed, with the month made zero-based. Non-numeric
        // text throws, and the exception is swallowed.
        if(initDate.length==8) {
            try {
                currentYear = initDate.substring(0, 4).toInt()
                currentMonth = initDate.substring(4, 6).toInt() - 1
                currentDayOfMonth = initDate.substring(6, 8).toInt()
                calendar.set(currentYear, currentMonth, currentDayOfMonth)
            }
            catch(e : Exception) { }

        }

        val datepickerListener = DatePickerDialog.OnDateSetListener { _, selectedYear, selectedMonth, selectedDay ->
            val json = JSONObject().apply {
                put("event_name", "onCalendar")
                put("year", selectedYear)
                // The month is turned back to one-based and zero-padded, so a picked zero-based 2
                // is sent as "03".
                put("month", String.format("%02d", selectedMonth + 1))
                put("day", String.format("%02d", selectedDay))
            }

            Util.sendCoreEvent(
                viewId,
                -1,
                1003,
                json.toString()
            )

        }


        dialog = object : DatePickerDialog(
            requireActivity(),
            0,
            datepickerListener,
            currentYear,
            currentMonth,
            currentDayOfMonth
        ) {
            // When skipDismiss is set, one dismiss is swallowed and the flag is cleared.
            override fun dismiss() {
                if (skipDismiss) {
                    skipDismiss = false
                }
                else {
                    super.dismiss()
                }
            }
        }
        try {
            // An empty value or "0" sets no minimum. Offsets are days times 86,400,000 ms, so "7"
            // means seven days after the base.
            if(minDate.isNotEmpty() && minDate != "0") // 오늘 부터 설정일수만큼 아닌 경우
                dialog.datePicker.minDate = calendar.timeInMillis + minDate.toLong() * 1000 * 60 * 60 * 24
            // Unlike minDate, "0" is applied here and caps the picker at the base day.
            if(maxDate.isNotEmpty())
                dialog.datePicker.maxDate = calendar.timeInMillis + maxDate.toLong() * 1000 * 60 * 60 * 24
        }
        catch(e : Exception) { }


        // The dialog dismisses itself after a button click. Setting skipDismiss in the handler
        // makes that dismiss be skipped, so only the date changes.
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, canceltext) { _, _ ->
            dialog.datePicker.updateDate(
                _todayYear,
                _todayMonth,
                _todayDay
            )

            skipDismiss = true


        }

        return dialog
    }

}
