/*
 * Lets staff take points from a scanned guest in exchange for a redeemable item. getItemsList
 * loads each item under rewards/redeem into the index-aligned typeIdList and typeNameList and the
 * id-keyed itemMap, then opens the scanner when completedAsyncs catches up with totalAsyncs.
 * buildRewardsForm shows a quantity field, an item picker only when there is more than one item, a
 * cost header and a submit button that starts disabled. onValueChanged recomputes itemPoints and
 * enables submit only while that cost fits within currentPoints. submitForm then pushes a negative
 * history entry and subtracts the cost from the stored total in a transaction.
 */
package com.galrodor.resortnavigator.rewards;

import android.widget.Toast;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.galrodor.resortnavigator.model.RewardHistoryItem;
import com.galrodor.resortnavigator.model.RewardItem;
import com.galrodor.resortnavigator.utils.FirebaseUtils;
import com.galrodor.resortnavigator.utils.ResortNavigatorUtils;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormElementSubmit;
import me.ixnevia.formmaster.model.FormElementTextNumber;
import me.ixnevia.formmaster.model.FormHeader;

public class RedeemScanActivity extends RewardScanBaseActivity {

    private static final int TAG_QUANTITY = 1;

    @Override
    protected void getItemsList() {
        // Sets rewardType before the read starts, so it is in place for any later use, even before
        // the items arrive.
        rewardType = "redeem";
        // Counts this read as one of the loads that must finish before the scanner opens.
        totalAsyncs++;
        mDatabaseRef.child("rewards/redeem").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The id and the display name are added at the same index, which lets
                // onValueChanged map a picked name back to its id through indexOf.
                for(DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    RewardItem rewardItem = snapshot.getValue(RewardItem.class);
                    if(rewardItem != null) {
                        typeIdList.add(rewardItem.getId());
                        itemMap.put(rewardItem.getId(), rewardItem);
                        // The display name carries the cost in locale format, so a 1500-point
                        // "Hat" appears as "Hat (1,500)" in US English; the picker compares
                        // against these exact strings.
                        String numPtsStr = " (" + NumberFormat.getNumberInstance(Locale.getDefault()).format(rewardItem.getPoints()) + ")";
                        typeNameList.add(rewardItem.getTitle() + numPtsStr);
                    }
                }
                completedAsyncs++;
                // The scanner opens only when every counted load has reported back, whichever
                // finishes last.
                if(totalAsyncs == completedAsyncs) {
                    openQRReader(5010);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void buildRewardsForm() {

        // The submit listener is set up before the submit element is created.
        createSubmitListener();
        FormElementTextNumber nQuantity = FormElementTextNumber.createInstance()
                .setTag(TAG_QUANTITY)
                .setTitle(getString(R.string.quantity))
                .setHint(getString(R.string.form_store_scan_total_spent_hint))
                .setRequired(true)
                .setValue("1");
        FormHeader fhPoints = ((FormHeader) FormHeader.createInstance(getString(R.string.form_purchase_points_empty)).setTag(TAG_PURCHASE_POINTS)).setAlignRight(true);
        FormElementSubmit feSubmit = FormElementSubmit.createInstance().setTag(TAG_SUBMIT)
                .setTitle(getString(R.string.form_notification_submit))
                .setDisabled(true);

        noSubmitToast = getString(R.string.form_scan_incomplete_fields);
        List<BaseFormElement> formItems = new ArrayList<>();
        formItems.add(nQuantity);
        // With several items staff must pick one. With exactly one, that item is preselected and
        // no picker is shown. With none, neither happens and selectedItemId is not set here.
        if(itemMap.size() > 1) {
            FormElementPickerSingle fpsItem =
                    FormElementPickerSingle.createInstance().setTag(TAG_TYPE)
                            .setTitle(getString(R.string.form_store_type))
                            .setHint(getString(R.string.form_store_type_hint))
                            .setOptions(typeNameList);
            formItems.add(fpsItem);
        } else if(itemMap.size() == 1)
            selectedItemId = typeIdList.get(0);
        formItems.add(fhPoints);
        formItems.add(feSubmit);

        mFormBuilder.addFormElements(formItems);
    }

    @Override
    void submitForm(RewardItem rewardItem) {
        CampgroundLocation ccLocation = ResortNavigatorUtils.getCampgroundLocation(mActivity);
        // The history entry records the cost as a negative amount, so 300 points redeemed appears
        // as -300 alongside the campground ID and name.
        RewardHistoryItem rewardHistoryItem = new RewardHistoryItem((itemPoints * -1), rewardItem, ccLocation.getID(), ccLocation.getName());
        rewardHistoryItem.setRewardType("redeem");
        DatabaseReference databaseReference = FirebaseUtils.getDatabaseScannedLocationRef(mActivity);
        // Without a scanned location reference nothing is written and currentPoints is left
        // unchanged.
        if(databaseReference != null) {
            // The local balance is lowered before the write is confirmed, and the error path in
            // onComplete adds it back.
            currentPoints -= itemPoints;
            // push() creates a new uniquely keyed child for each redemption. This write is
            // separate from the total transaction below.
            databaseReference.child("rewards").child(uid).child("history").push().setValue(rewardHistoryItem);
            databaseReference.child("rewards").child(uid).child("total").runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    Integer currentTotal = mutableData.getValue(Integer.class);
                    // A guest with no stored total ends up with a negative total equal to the
                    // cost.
                    if(currentTotal == null) {
                        mutableData.setValue(-itemPoints);
                    } else {
                        mutableData.setValue(currentTotal - itemPoints);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    // A failed transaction gives no snapshot and took no points.
                    if(databaseError != null) {
                        currentPoints += itemPoints;
                        Toast.makeText(mActivity, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                        return;
                    }
                    String numPts = NumberFormat.getNumberInstance(Locale.getDefault()).format(itemPoints);
                    // The snapshot holds the total after the transaction, so the toast shows both
                    // the points removed and the new balance.
                    String totalPts = NumberFormat.getNumberInstance(Locale.getDefault()).format(dataSnapshot.getValue(Integer.class));
                    Toast.makeText(mActivity, getString(R.string.rewards_points_removed, numPts, totalPts), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public void onValueChanged(BaseFormElement formItem) {
        // Recomputes the cost whenever any field changes: quantity times the selected item's
        // points. Until an item is picked from the picker there is no cost.
        String quantityString = mFormBuilder.getFormElement(TAG_QUANTITY).getValue();
        // A cost is computed only when the picker holds one of the known item names, or when the
        // single item was preselected.
        if((mFormBuilder.getFormElement(TAG_TYPE) != null && typeNameList.contains(mFormBuilder.getFormElement(TAG_TYPE).getValue()))
                || (itemMap.size() == 1)) {
            if(!quantityString.equals("")) {
                int quantity = Integer.parseInt(quantityString);
                int rawPoints = 0;
                if(mFormBuilder.getFormElement(TAG_TYPE) != null) {
                    String selectedTypeName = mFormBuilder.getFormElement(TAG_TYPE).getValue();
                    int indexOfType = typeNameList.indexOf(selectedTypeName);
                    selectedItemId = typeIdList.get(indexOfType);
                    rawPoints = itemMap.get(selectedItemId).getPoints();
                } else {
                    // Only one item type so automatically select that
                    rawPoints = itemMap.get(typeIdList.get(0)).getPoints();
                }
                // For example, quantity 3 of a 500-point item gives itemPoints 1500.
                itemPoints = quantity * rawPoints;

                // With 1500 needed and currentPoints 1200, pointsNeeded is 300; that figure is
                // shown in the toast and kept in noSubmitToast.
                if (itemPoints > currentPoints) {
                    long pointsNeeded = itemPoints - currentPoints;
                    noSubmitToast = getString(R.string.form_redeem_points_needed, NumberFormat.getNumberInstance(Locale.getDefault()).format(pointsNeeded));
                    Toast.makeText(mActivity, noSubmitToast, Toast.LENGTH_LONG).show();
                    ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(true);
                    mFormBuilder.updateForm();
                } else {
                    ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(false);
                }

                // The header is refreshed in both branches, so the cost shows even while submit is
                // disabled.
                String purchasePoints = NumberFormat.getNumberInstance(Locale.getDefault()).format(itemPoints);

                mFormBuilder.getFormElement(TAG_PURCHASE_POINTS).setTitle(getString(R.string.form_purchase_points, purchasePoints));
                mFormBuilder.updateForm();
            } else if (itemMap.get(mFormBuilder.getFormElement(TAG_TYPE) != null
                    // With no quantity yet, one of the picked item is compared with the points held.
                    ? typeIdList.get(typeNameList.indexOf(mFormBuilder.getFormElement(TAG_TYPE).getValue()))
                    : typeIdList.get(0)).getPoints() > currentPoints) {
                // When the quantity is empty and the item is affordable, the submit button keeps
                // whatever state it already had.
                Toast.makeText(mActivity, R.string.form_redeem_not_enough_points, Toast.LENGTH_LONG).show();
                ((FormElementSubmit) mFormBuilder.getFormElement(TAG_SUBMIT)).setDisabled(true);
                noSubmitToast = getString(R.string.form_redeem_not_enough_points);
                mFormBuilder.updateForm();
            }

        }
    }
}
