/*
 * Filter dialog with an audience spinner and, when the stored location allows member-hosted
 * events, a host spinner. It preselects both spinners from the FilterItems passed in the "fi"
 * argument. On a selection it updates that filter, reports it to the host activity through
 * OnCompleteListener and closes.
 */
package com.galrodor.resortnavigator.events;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.galrodor.resortnavigator.R;
import com.galrodor.resortnavigator.model.CampgroundLocation;
import com.google.gson.Gson;

public class FilterDialog extends DialogFragment implements AdapterView.OnItemSelectedListener {

    interface OnCompleteListener {
        void onComplete(FilterItems fi);
    }

    private OnCompleteListener mListener;
    /**
     * Replaced by the argument's filter in onCreateView whenever arguments are set; onItemSelected
     * edits it.
     */
    private static FilterItems fi = new FilterItems();


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String[] audience;

        if (getArguments() != null) {
            fi = getArguments().getParcelable("fi");
        }

        View rootView = inflater.inflate(R.layout.dialog_filter, container, false);
        getDialog().setTitle(getString(R.string.action_filter));

        Spinner spinner = (Spinner) rootView.findViewById(R.id.audience);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.audience_array,  R.layout.spinner_location);
        adapter.setDropDownViewResource(R.layout.spinner_location);

        audience = rootView.getResources().getStringArray(R.array.audience_array);
        final int[] selectedPosition = {0};
        // The first entry equal to the stored audience is preselected; with no match or no
        // audience filter, position 0 (no filter) stays.
        for(int pos =0; pos <audience.length; pos++){
            if(fi.filterMap.get("audience") != null && fi.filterMap.get("audience").equals(audience[pos])){
                selectedPosition[0] = pos;
                break;
            }
        }

        spinner.setAdapter(adapter);
        // The selection is set before the listener is attached.
        spinner.setSelection(selectedPosition[0], false);
        spinner.setOnItemSelectedListener(this);

        SharedPreferences preferences = rootView.getContext().getSharedPreferences("resort_navigator", Context.MODE_PRIVATE);

        CampgroundLocation location = null;
        String currentLocationJson = preferences.getString("currentLocationJson",null);
        if (currentLocationJson != null) {
            Gson gson = new Gson();
            location = gson.fromJson(currentLocationJson, CampgroundLocation.class);

        }

        // The host spinner and its label stay hidden unless the stored location allows
        // member-hosted events.
        if(location != null && location.getAllowMemberHosted()){

            Spinner spinnerHost = (Spinner) rootView.findViewById(R.id.host);
            ArrayAdapter<CharSequence> hostAdapter = ArrayAdapter.createFromResource(rootView.getContext(), R.array.host_array,  R.layout.spinner_location);
            hostAdapter.setDropDownViewResource(R.layout.spinner_location);


            selectedPosition[0] = 0;

            // A type of "member" selects position 2; any other stored type selects 1; no type
            // selects 0.
            if(fi.filterMap.get("type") != null) {
                if (fi.filterMap.get("type").equals("member")) {
                    selectedPosition[0] = 2;
                } else {
                    selectedPosition[0] = 1;
                }
            }
            spinnerHost.setAdapter(hostAdapter);
            spinnerHost.setSelection(selectedPosition[0], false);
            spinnerHost.setOnItemSelectedListener(this);

            spinnerHost.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.hostlabel).setVisibility(View.VISIBLE);
        }


        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // One handler serves both spinners and tells them apart by view id.
        if(parent.getId() == R.id.audience) {

            // Position 0 means "no filter" and removes the key, so updateAdapter ignores that
            // dimension.
            if (position == 0) {
                fi.filterMap.remove("audience");
            } else {
                // The displayed item text is stored; updateAdapter lowercases it only when it is
                // combined with a type.
                fi.filterMap.put("audience", parent.getItemAtPosition(position).toString());
            }
        }else if (parent.getId() == R.id.host){

            if (position == 0) {
                fi.filterMap.remove("type");
            } else {
                String hostName = "resort";
                // Position 1 maps to "resort" and 2 to "member", the reverse of the preselection
                // above.
                if (position == 2){
                    hostName = "member";
                }

                fi.filterMap.put("type", hostName);
            }
        }

        // Every selection reports at once and closes the dialog, so each opening applies a single
        // change.
        mListener.onComplete(fi);
        getDialog().dismiss();

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{

            // The hosting activity must implement OnCompleteListener; otherwise attaching fails
            // with a ClassCastException that names it.
            mListener = (OnCompleteListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnCompleteListener");
        }
    }

}
