/*
 * Renders a list of form elements in a RecyclerView. It picks a layout and view holder from each
 * element's type and tints them with colors read once from shared preferences. The element list is
 * ordered, and every method that adds, removes or sets a value calls notifyDataSetChanged, so all
 * visible rows rebind. View holders report edits through the updateValue, updateBool and
 * submitForm callbacks this class implements; these write into the list and forward to the
 * optional change or submit listener. A submitFailed flag, set from outside, makes binding paint
 * titles of required but invalid elements red.
 */
package me.ixnevia.formmaster.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galrodor.resortnavigator.R;

import java.util.ArrayList;
import java.util.List;

import me.ixnevia.formmaster.FormBuilder;
import me.ixnevia.formmaster.listener.FormItemEditTextListener;
import me.ixnevia.formmaster.listener.OnFormElementValueChangedListener;
import me.ixnevia.formmaster.listener.OnFormSubmitListener;
import me.ixnevia.formmaster.listener.ReloadListener;
import me.ixnevia.formmaster.listener.SubmitListener;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementSwitch;
import me.ixnevia.formmaster.viewholder.BaseViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementHeader;
import me.ixnevia.formmaster.viewholder.FormElementImageViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPaymentStripeViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerDateViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerMultiViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerSingleViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementPickerTimeViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementSignatureViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementStarRatingViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementSubmitViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementSwitchViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextEmailViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextMultiLineViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextNumberViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextPasswordViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextPhoneViewHolder;
import me.ixnevia.formmaster.viewholder.FormElementTextSingleLineViewHolder;

public class FormAdapter extends RecyclerView.Adapter<BaseViewHolder>
        implements ReloadListener, SubmitListener {

    /**
     * List position is the adapter position; addFormElementAfter and removeElementAtTag replace
     * this list with a new one, so a list obtained from getDataset earlier stops reflecting the
     * adapter after those calls.
     */
    private List<BaseFormElement> mDataset;
    private Context mContext;
    private OnFormElementValueChangedListener mListener;
    private OnFormSubmitListener mSubmitListener;
    /**
     * Read only in onBindViewHolder, so a change shows up only after the next rebind.
     */
    private boolean submitFailed = false;
    /**
     * Packed ARGB colors, loaded once in the constructor, so preference changes made later do not
     * reach an existing adapter; each falls back to 0 when its key is absent.
     */
    private int colorPrimary;
    private int colorBackground;
    private int colorHighlightedText;
    private int colorAccent;

    /**
     * Chains to the single-argument constructor first so the list and colors exist before the
     * listeners are stored.
     */
    public FormAdapter(Context context, OnFormElementValueChangedListener changeListener,
                       OnFormSubmitListener submitListener) {
        this(context);
        mListener = changeListener;
        mSubmitListener = submitListener;
    }

    public FormAdapter(Context context, OnFormElementValueChangedListener listener) {
        this(context);
        mListener = listener;
    }

    public FormAdapter(Context context, OnFormSubmitListener listener) {
        this(context);
        mSubmitListener = listener;
    }

    /**
     * Leaves both listeners null; the callback methods check for null before forwarding.
     */
    public FormAdapter(Context context) {
        mContext = context;
        mDataset = new ArrayList<>();
        setColorsFromContext(context);
    }

    /**
     * Accent is read before highlighted text because it is the fallback for it: with no stored
     * highlight, highlighted text equals the accent color.
     */
    private void setColorsFromContext(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);
        colorPrimary = sharedPreferences.getInt("colorPrimary", 0);
        colorBackground = sharedPreferences.getInt("colorBackground", 0);
        colorAccent = sharedPreferences.getInt("colorAccent", 0);
        colorHighlightedText = sharedPreferences.getInt("colorHighlightedText", colorAccent);
    }

    /**
     * Only the value-change listener can be replaced after construction; the submit listener is
     * set only through the constructors.
     */
    public void setOnFormElementValueChangedListener(OnFormElementValueChangedListener listener) {
        mListener = listener;
    }

    /**
     * Appends in the given order after existing elements.
     */
    public void addElements(List<BaseFormElement> formObjects) {
        mDataset.addAll(formObjects);
        notifyDataSetChanged();
    }

    public void addElement(BaseFormElement formObject) {
        mDataset.add(formObject);
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the list, inserting the new element right after every element whose tag matches.
     * For example, tags [1, 2, 3] with tag 2 give [1, 2, new, 3]. Two elements tagged 2 would each
     * be followed by the same object, and no match leaves the list unchanged but still refreshes.
     */
    public void addFormElementAfter(BaseFormElement formObject, int tag) {
        List<BaseFormElement> newDataset = new ArrayList<>();
        for (BaseFormElement e : mDataset) {
            newDataset.add(e);
            if (e.getTag() == tag) {
                newDataset.add(formObject);
            }
        }
        mDataset = newDataset;
        notifyDataSetChanged();
    }

    /**
     * Drops every element with the tag, not just the first; with no match the contents stay the
     * same but a refresh still happens.
     */
    public void removeElementAtTag(int tag) {
        List<BaseFormElement> newDataset = new ArrayList<>();
        for (BaseFormElement e : mDataset) {
            if (e.getTag() != tag) {
                newDataset.add(e);
            }
        }
        mDataset = newDataset;
        notifyDataSetChanged();
    }

    /**
     * Unlike updateValue, this does not notify the value-change listener; an index outside the
     * list throws from List.get.
     */
    public void setValueAtIndex(int index, String value) {
        mDataset.get(index).setValue(value);
        notifyDataSetChanged();
    }

    /**
     * Only the first element with a matching tag is changed, and the refresh happens even when
     * nothing matched.
     */
    public void setValueAtTag(int tag, String value) {
        for (BaseFormElement e : mDataset) {
            if (e.getTag() == tag) {
                e.setValue(value);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the element itself, not its value.
     */
    public BaseFormElement getValueAtIndex(int index) {
        return mDataset.get(index);
    }

    /**
     * Linear scan returning the first element with the tag, or null when none has it.
     */
    public BaseFormElement getValueAtTag(int tag) {
        for (BaseFormElement e : mDataset) {
            if (e.getTag() == tag) {
                return e;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so changes made through it skip notifyDataSetChanged and must be
     * followed by a manual refresh.
     */
    public List<BaseFormElement> getDataset() {
        return mDataset;
    }

    public OnFormElementValueChangedListener getValueChangeListener() {
        return mListener;
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The element's own type constant serves as the view type, which onCreateViewHolder switches
     * on to choose the layout and holder.
     */
    @Override
    public int getItemViewType(int position) {
        return mDataset.get(position).getType();
    }

    /**
     * Text-style rows get a fresh FormItemEditTextListener per holder, which onBindViewHolder
     * points at the current row; picker, switch, rating, payment, image and submit rows get the
     * adapter itself as their callback.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        View view = null;
        AppCompatEditText editText;
        switch (viewType) {
            // header
            case BaseFormElement.TYPE_HEADER:
                // Header and label share a layout and holder; the header passes true so its body
                // uses the primary color instead of the background color.
                view = getInflatedView(R.layout.form_element_header, parent, true);
                viewHolder = new FormElementHeader(view);
                break;
            // single line text
            case BaseFormElement.TYPE_EDITTEXT_TEXT_SINGLELINE:
                view = getInflatedView(R.layout.form_element, parent, false);
                // The layout must contain formElementValue, otherwise findViewById returns null
                // and setTextColor throws.
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextSingleLineViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // multiline text
            case BaseFormElement.TYPE_EDITTEXT_TEXT_MULTILINE:
                view = getInflatedView(R.layout.form_element_multiline, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextMultiLineViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // number
            case BaseFormElement.TYPE_EDITTEXT_NUMBER:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextNumberViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // email
            case BaseFormElement.TYPE_EDITTEXT_EMAIL:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextEmailViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // phone
            case BaseFormElement.TYPE_EDITTEXT_PHONE:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextPhoneViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // password
            case BaseFormElement.TYPE_EDITTEXT_PASSWORD:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementTextPasswordViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // date picker
            case BaseFormElement.TYPE_PICKER_DATE:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementPickerDateViewHolder(view, mContext, this);
                break;
            // time picker
            case BaseFormElement.TYPE_PICKER_TIME:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementPickerTimeViewHolder(view, mContext, this);
                break;
            // single choice picker
            case BaseFormElement.TYPE_PICKER_SINGLE:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementPickerSingleViewHolder(view, this);
                break;
            // multiple choice picker
            case BaseFormElement.TYPE_PICKER_MULTI:
                view = getInflatedView(R.layout.form_element, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);
                viewHolder = new FormElementPickerMultiViewHolder(view, this);
                break;
            // switch
            case BaseFormElement.TYPE_SWITCH:
                view = getInflatedView(R.layout.form_element_switch, parent, false);
                SwitchCompat switchCompat = view.findViewById(R.id.formElementSwitch);
                // States are matched in order: the checked entry comes first and the empty state
                // set, which matches anything, catches the rest. So the checked thumb and track
                // take the highlighted color, while unchecked ones are white and gray.
                DrawableCompat.setTintList(switchCompat.getThumbDrawable(),
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_checked},
                                        new int[0]
                                },
                                new int[]{
                                        colorHighlightedText,
                                        Color.WHITE
                                }
                        ));
                DrawableCompat.setTintList(switchCompat.getTrackDrawable(),
                        new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_checked},
                                        new int[0]
                                },
                                new int[]{
                                        colorHighlightedText,
                                        Color.GRAY
                                }
                        ));
                AppCompatTextView negativeTextView = view.findViewById(R.id.formElementNegativeText);
                // Switch labels use a fixed white resource, whereas the signature labels below use
                // the highlighted color.
                negativeTextView.setTextColor(view.getResources().getColor(R.color.colorWhite));
                AppCompatTextView positiveTextView = view.findViewById(R.id.formElementPositiveText);
                positiveTextView.setTextColor(view.getResources().getColor(R.color.colorWhite));
                viewHolder = new FormElementSwitchViewHolder(view, this);
                break;
            // star rating
            case BaseFormElement.TYPE_STAR_RATING:
                view = getInflatedView(R.layout.form_element_star_rating, parent, false);
                // On API 21 and above the whole progress is tinted through a tint list. Older
                // versions cast the progress drawable to a LayerDrawable and filter the layer at
                // index 2 with SRC_ATOP, so the drawable's shape is kept and only its color
                // changes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // if api >= 21
                    AppCompatRatingBar appCompatRatingBar = view.findViewById(R.id.formElementStarRating);
                    appCompatRatingBar.setProgressTintList(
                            ColorStateList.valueOf(colorHighlightedText));
                } else {
                    LayerDrawable stars = (LayerDrawable) ((AppCompatRatingBar) view
                            .findViewById(R.id.formElementStarRating)).getProgressDrawable();
                    stars.getDrawable(2).setColorFilter(
                            colorHighlightedText,
                            PorterDuff.Mode.SRC_ATOP
                    );
                }
                viewHolder = new FormElementStarRatingViewHolder(view, this);
                break;
            // payment
            case BaseFormElement.TYPE_PAYMENT_STRIPE:
                // Payment and image rows get no text coloring here, only the body background from
                // getInflatedView.
                view = getInflatedView(R.layout.form_element_payment_stripe, parent, false);
                viewHolder = new FormElementPaymentStripeViewHolder(view, this);
                break;
            // signature
            case BaseFormElement.TYPE_SIGNATURE:
                view = getInflatedView(R.layout.form_element_signature, parent, false);
                editText = view.findViewById(R.id.formElementValue);
                editText.setTextColor(colorHighlightedText);

                AppCompatTextView signatureNegativeTextView = view.findViewById(R.id.formElementNegativeText);
                signatureNegativeTextView.setTextColor(colorHighlightedText);
                AppCompatTextView signaturePositiveTextView = view.findViewById(R.id.formElementPositiveText);
                signaturePositiveTextView.setTextColor(colorHighlightedText);

                viewHolder = new FormElementSignatureViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
            // image
            case BaseFormElement.TYPE_IMAGE:
                view = getInflatedView(R.layout.form_element_image, parent, false);
                viewHolder = new FormElementImageViewHolder(view, this);
                break;
            // submit
            case BaseFormElement.TYPE_SUBMIT:
                view = getInflatedView(R.layout.form_element_submit, parent, false);
                // The submit title's background takes the accent color.
                view.findViewById(R.id.formElementTitle).setBackgroundColor(colorAccent);
                viewHolder = new FormElementSubmitViewHolder(view, this);
                break;
            // header without primary color
            case BaseFormElement.TYPE_LABEL:
                view = getInflatedView(R.layout.form_element_header, parent, false);
                viewHolder = new FormElementHeader(view);
                break;
            // Any unknown type falls back to the submit layout with a single-line text holder, and
            // its body gets the primary color.
            default:
                view = getInflatedView(R.layout.form_element_submit, parent, true);
                viewHolder = new FormElementTextSingleLineViewHolder(view,
                        new FormItemEditTextListener(this));
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, final int position) {
        // Holders are reused across rows, so the shared edit-text listener must be repointed at
        // this holder's current adapter position before edits can report to the right element.
        if (holder.getListener() != null) {
            holder.getListener().updatePosition(holder.getAdapterPosition());
        }

        // Hides the divider on the first row when the layout has one.
        if (position == 0) {
            View divider = holder.itemView.findViewById(R.id.formDivider);
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }
        }

        BaseFormElement model = mDataset.get(position);

        // The instanceof check is false for a null result as well, so layouts without a title are
        // skipped. A title turns red only when submission has failed, the element is required and
        // FormBuilder finds it invalid.
        View textView = holder.itemView.findViewById(R.id.formElementTitle);
        if (textView instanceof AppCompatTextView) {
            AppCompatTextView titleTextView = (AppCompatTextView) textView;
            if (this.isSubmitFailed() && model.isRequired() && (!FormBuilder.isElementValid(model))) {
                titleTextView.setTextColor(Color.RED);
            } else {
                titleTextView.setTextColor(mContext.getResources().getColor(
                        R.color.colorFormMasterHeaderText));
            }
        }

        // Runs after the listener position and title color are set, with the model already taken
        // from the list for this position.
        holder.bind(position, model, mContext);
    }

    /**
     * Stores the new value, rebinds all rows, then hands the updated element to the value-change
     * listener if one is set.
     */
    @Override
    public void updateValue(int position, String value) {
        mDataset.get(position).setValue(value);
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onValueChanged(mDataset.get(position));
        }
    }

    /**
     * The element at this position must be a FormElementSwitch, otherwise the cast throws
     * ClassCastException.
     */
    @Override
    public void updateBool(int position, Boolean value) {
        ((FormElementSwitch) mDataset.get(position)).setIsTrue(value);
        notifyDataSetChanged();
        if (mListener != null) {
            mListener.onValueChanged(mDataset.get(position));
        }
    }

    /**
     * Does nothing without a submit listener; the element at this position must be a
     * FormElementSubmit for the cast to succeed.
     */
    @Override
    public void submitForm(int position) {
        if (mSubmitListener != null) {
            mSubmitListener.onSubmit((FormElementSubmit) mDataset.get(position));
        }
    }

    /**
     * Inflates without attaching so RecyclerView can attach the row itself. The body is first
     * painted with the background color, then repainted with the primary color when the flag is
     * true; the layout must contain formBody or the call to setBackgroundColor throws.
     */
    private View getInflatedView(int layout, ViewGroup parent, Boolean primaryColor) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false);
        LinearLayout linearLayout = view.findViewById(R.id.formBody);
        linearLayout.setBackgroundColor(colorBackground);

        if (primaryColor) {
            linearLayout.setBackgroundColor(colorPrimary);
        }
        return view;
    }

    public boolean isSubmitFailed() {
        return submitFailed;
    }

    /**
     * Does not refresh the list; callers need a notify call before red titles appear or clear.
     */
    public void setSubmitFailed(boolean submitFailed) {
        this.submitFailed = submitFailed;
    }
}
