/*
 * Binds editable text items in a multitype RecyclerView list. Each row shows an EditText, and its
 * hint and length filter depend on the item type; an add label is hidden for titles. A TextWatcher
 * writes every edit back into the bound item and cuts the text, with a toast, once it reaches its
 * limit. The listener hears about add clicks, reached limits and tap-to-edit gestures, and payload
 * rebinds refresh text or drop focus without a full bind.
 */
package com.soldelix.bizalbum.ui.editshareh5.adapter

import android.annotation.SuppressLint
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ids.ResourceIdsPrimary
import app.resources.ids.ResourceIdsSecondary
import app.util.AppUtils
import com.soldelix.bizalbum.model.EditShareTextItem
import com.soldelix.tonot.uibase.tools.ToastHelper
import me.drakeet.multitype.ItemViewBinder

/**
 * One listener instance is shared by every holder this binder creates.
 */
class EditShareTextAdapter(val listener: EditActionListener) : ItemViewBinder<EditShareTextItem, EditShareTextAdapter.EditHolder>() {


    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): EditHolder {
        val view = inflater.inflate(app.resources.ids.LayoutRes.itemEdit, parent, false)
        return EditHolder(view)
    }

    // Type 1 is the title (short, no "add" button); any other type is a description.
    override fun onBindViewHolder(helper: EditHolder, item: EditShareTextItem) {
        helper.editText.hint = AppUtils.getString2(if (item.type == 1)  ResourceIdsSecondary.titleHint  else  ResourceIdsSecondary.descHint)
        helper.textView.visibility = if (item.type == 1) View.GONE else View.VISIBLE
        // Type 1 allows 50 characters and all other types 500; the watcher below caps type 3 at
        // 500 and every other type at 50.
        helper.editText.filters = arrayOf<InputFilter>(if (item.type == 1) InputFilter.LengthFilter(50) else InputFilter.LengthFilter(500))
         // setText fires the holder's TextWatcher, which stores the same text back into the item.
         helper.editText.setText(item.text)
    }

    // Payload 1 refreshes the text and moves the cursor to its end, payload 2 drops the focus.
    override fun onBindViewHolder(helper: EditHolder, item: EditShareTextItem, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            // With no payloads, the superclass call falls through to the full two-argument bind
            // above.
            super.onBindViewHolder(helper, item, payloads)
        } else {
            for (payload in payloads) {
                when (payload) {
                    1 -> {
                        helper.editText.setText(item.text)
                        val text = helper.editText.text.toString()
                        val isTextEmpty = text.isNotEmpty()
                        // The cursor moves to the end only when the refreshed text has content:
                        // text of length 12 puts it at 12.
                        if (isTextEmpty) {
                            helper.editText.setSelection(text.length)
                        }
                    }
                    2 -> {
                        helper.editText.clearFocus()
                    }
                }

            }

        }

    }

     @SuppressLint("ClickableViewAccessibility")
     inner class EditHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both views must exist in the inflated layout, because the !! throws if either lookup
         * returns null.
         */
        val textView: TextView = itemView.findViewById<TextView>(ResourceIdsPrimary.tvAdd)!!
        val editText: EditText = itemView.findViewById<EditText>(ResourceIdsPrimary.etDesc)!!

        init {
            textView.setOnClickListener {
                // adapterPosition is read at click time, so it reflects the row's current place
                // after inserts or moves.
                listener.onAdd(adapterPosition)
            }

            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // The position is NO_POSITION while the holder has no current position, so edits then
                    // are not stored.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        var text = editable.toString()
                        // The binder's adapter items list is indexed by this holder's position,
                        // and entries of any other class are ignored.
                        val textItem = getAdapter().items[adapterPosition]
                        if (textItem is EditShareTextItem) {

                         if (textItem.type == 3) {
                                // Reaching the limit is enough to trigger it. Typing the 500th
                                // character gives length 500, so the toast shows and onEnd runs,
                                // while substring leaves the text unchanged.
                                if (text.length >= 500) {
                                    ToastHelper.getInstance().showShortMessage(itemView.context, AppUtils.getFormattedString(ResourceIdsSecondary.lengthLimitTip, 500))
                                    text = text.substring(0, 500)
                                    listener.onEnd()
                                }
                            } else {
                                if (text.length >= 50) {
                                    ToastHelper.getInstance().showShortMessage(itemView.context, AppUtils.getFormattedString(ResourceIdsSecondary.lengthLimitTip, 50))
                                    text = text.substring(0, 50)
                                    listener.onEnd()
                                }
                            }
                            // Only the item's field receives the cut text; the EditText is not
                            // rewritten here.
                            textItem.text = text
                        }
                    }
                }

                override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

                }

            })

            // A tap (down and up within the touch slop) starts editing this item.
            editText.setOnTouchListener { v, event ->
                if (MotionEvent.ACTION_DOWN == event.action) {
                    touchDownX = event.x
                    touchDownY = event.y
                } else if (MotionEvent.ACTION_UP == event.action && kotlin.math.abs(event.x - touchDownX) < ViewConfiguration.get(v.context).scaledTouchSlop &&
                        kotlin.math.abs(event.y - touchDownY) < ViewConfiguration.get(v.context).scaledTouchSlop) {
                    listener.onStart(adapterPosition)
                }
                // Returning false leaves the event to the EditText, so focus and cursor placement
                // still happen.
                false
            }
        }

    }

    /**
     * These coordinates live in the companion object, so all holders and binder instances share
     * one pair, and an up event is compared with the latest down from any row.
     */
    companion object {
        private var touchDownX = 0f
        private var touchDownY = 0f
    }

    /**
     * onAdd comes from the add label, onEnd fires when a length limit is reached, and onStart
     * fires on a tap in the text field.
     */
    interface EditActionListener {

        fun onAdd(pos: Int)

        fun onEnd()

        fun onStart(pos: Int)

    }
}
