/*
 * Binds a list of common elements to rows that each hold an editable text field, a read-only
 * content view and a delete button, and reports row actions to one listener. Text typed into the
 * field is written into the row's item on every change, so the model follows the screen. During
 * binding, the element's type picks which view shows and which hint it carries; type 14 shows its
 * hint as disabled content. A delete tap on a type 14 row asks the listener to delete. On other
 * rows it first stores the field's text and, for types 104, 110, 111 and 112, asks the listener to
 * save the edit.
 */
package com.soldelix.bizalbum.ui.choosemode.theme;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldelix.memory.R;
import com.soldelix.bizalbum.model.CommonElement;
import app.util.AppUtils;
import com.soldelix.tonot.uibase.adapter.ItemListAdapter;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

public final class CommonElementAdapter extends ItemListAdapter<CommonElement, CommonElementAdapter.CommonElementViewHolder> {
    /**
     * Single receiver of row actions, set from outside through setListener; it may be null, and
     * every callback site checks for null before calling it.
     */
    private CommonElementListener listener;

    /**
     * Row actions passed to the owner. onContentClick and onEditSaved carry the tapped item, while
     * onDeleteClick carries nothing and is only reached from a type 14 row.
     */
    public interface CommonElementListener {
        void onContentClick(CommonElement commonElement);

        void onDeleteClick();

        void onEditSaved(CommonElement commonElement);
    }

    @NBSInstrumented
    public final class CommonElementViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private final EditText editText;
        private final TextView contentView;

        public CommonElementViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.text);
            this.editText = (EditText) findViewById;
            View findViewById2 = view.findViewById(R.id.content);
            this.contentView = (TextView) findViewById2;
            // The delete button and the content view share this holder's onClick, which tells them
            // apart by view id; the EditText gets only the text watcher.
            view.findViewById(R.id.delete).setOnClickListener(this);
            this.contentView.setOnClickListener(this);
            this.editText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public void afterTextChanged(Editable editable) {
                    String text;
                    // Every change to the EditText is copied into the item at this holder's
                    // position, so the item always holds the shown text. This includes the setText
                    // in onBindViewHolder. With no position, the edit is not stored.
                    int adapterPosition = CommonElementViewHolder.this.getAdapterPosition();
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    CommonElement item = CommonElementAdapter.this.getItem(adapterPosition);
                    // A null Editable is stored as an empty string rather than leaving the old
                    // text in place.
                    if (editable == null || (text = editable.toString()) == null) {
                        text = "";
                    }
                    item.setText(text);
                }

                @Override // android.text.TextWatcher
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override // android.text.TextWatcher
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }
            });
        }

        public final EditText getEditText() {
            return this.editText;
        }

        public final TextView getContentView() {
            return this.contentView;
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View view) {
            // Every return path below calls onClickEventExit, so the instrumentation enter and
            // exit calls stay paired; a new early return must do the same.
            NBSActionInstrumentation.onClickEventEnter(view, this);
            int adapterPosition = getAdapterPosition();
            if (adapterPosition == RecyclerView.NO_POSITION) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            CommonElement item = CommonElementAdapter.this.getItem(adapterPosition);
            int type = item.getType();
            int id = view.getId();
            boolean editable = true;
            // A content tap goes to the listener for any type, and nothing is stored from the
            // field.
            if (id == R.id.content) {
                CommonElementListener listener = CommonElementAdapter.this.getListener();
                if (listener != null) {
                    listener.onContentClick(item);
                }
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            if (id != R.id.delete) {
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // For type 14 the delete tap only asks the listener; the item's text is left
            // untouched.
            if (type == 14) {
                CommonElementListener listener2 = CommonElementAdapter.this.getListener();
                if (listener2 != null) {
                    listener2.onDeleteClick();
                }
                NBSActionInstrumentation.onClickEventExit();
                return;
            }
            // The field's current text is stored for every other type, even those that get no
            // callback. For example, type 110 stores the text and then calls onEditSaved, while a
            // type outside the four listed only stores it.
            item.setText(this.editText.getText().toString());
            if (type != 104 && type != 112 && type != 110 && type != 111) {
                editable = false;
            }
            if (editable) {
                CommonElementListener listener3 = CommonElementAdapter.this.getListener();
                if (listener3 != null) {
                    listener3.onEditSaved(item);
                }
            }
            NBSActionInstrumentation.onClickEventExit();
        }
    }

    public final CommonElementListener getListener() {
        return this.listener;
    }

    @Override // com.soldelix.tonot.uibase.adapter.ItemListAdapter, androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(CommonElementViewHolder commonElementViewHolder, int position) {
        int hintRes;
        super.onBindViewHolder(commonElementViewHolder, position);
        CommonElement item = getItem(position);
        int type = item.getType();
        // Maps the type to its hint string. 0 means the type has no hint, and the hint is then left
        // as it is.
        if (type == 14) {
            hintRes = R.string.common_element_type_14;
        } else if (type == 104) {
            hintRes = R.string.common_element_type_104;
        } else if (type == 110) {
            hintRes = R.string.common_element_type_110;
        } else if (type != 111) {
            hintRes = type != 112 ? 0 : R.string.common_element_type_112;
        } else {
            hintRes = R.string.common_element_type_111;
        }
        // Both views get the item's text; setText on the EditText also fires the watcher, which
        // writes the same text back to the item.
        commonElementViewHolder.getEditText().setText(item.getText());
        commonElementViewHolder.getContentView().setText(item.getText());
        // Enabled is reset first because a holder reused from a type 14 row comes back disabled.
        commonElementViewHolder.getContentView().setEnabled(true);
        if (hintRes != 0) {
            // Type 14 replaces the content text with the hint string and disables the view, so its
            // tap listener does not fire; other hinted types keep their text and only set hints.
            if (hintRes == R.string.common_element_type_14) {
                commonElementViewHolder.getContentView().setText(hintRes);
                commonElementViewHolder.getContentView().setEnabled(false);
            } else {
                commonElementViewHolder.getEditText().setHint(hintRes);
                commonElementViewHolder.getContentView().setHint(hintRes);
                commonElementViewHolder.getContentView().setEnabled(true);
            }
        }
        // Exactly one of the two views shows.
        if (type == 112 || type == 104) {
            commonElementViewHolder.getContentView().setVisibility(View.GONE);
            commonElementViewHolder.getEditText().setVisibility(View.VISIBLE);
        } else {
            commonElementViewHolder.getContentView().setVisibility(View.VISIBLE);
            commonElementViewHolder.getEditText().setVisibility(View.GONE);
        }
        // Puts the cursor after the last character so typing resumes at the end.
        Editable text = commonElementViewHolder.getEditText().getText();
        if (text != null) {
            commonElementViewHolder.getEditText().setSelection(text.length());
        }
        // Each bind hides the keyboard and drops focus, so a reused row does not keep an input
        // session from the row it showed before.
        AppUtils.hideKeyboard(commonElementViewHolder.getEditText());
        commonElementViewHolder.getEditText().clearFocus();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public CommonElementViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View viewInflate = getInflater(viewGroup.getContext()).inflate(R.layout.item_common_element, viewGroup, false);
        return new CommonElementViewHolder(viewInflate);
    }

    public final void setListener(CommonElementListener commonElementListener) {
        this.listener = commonElementListener;
    }
}
