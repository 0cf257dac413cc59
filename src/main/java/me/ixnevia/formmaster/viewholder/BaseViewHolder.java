package me.ixnevia.formmaster.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.model.BaseFormElement;

/**
 * Parent of the form's view holders. FormAdapter calls bind for each row it draws.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * The text watcher of a text row, whose position the adapter keeps up to date; null for the
     * other rows.
     */
    public FormItemEditTextListener getListener() {
        // Rows without typed text keep this default, so callers must allow for null.
        return null;
    }

    /**
     * Shows the element in the row and wires the row's controls to it.
     */
    public abstract void bind(int position, BaseFormElement formElement, Context context);
}
