/*
 * Builds a bottom-sheet list from its arguments and reports the option the user taps. newInstance
 * packs the options, the disabled options, the selected value and the disabled message into the
 * Bundle. onCreateView inflates one row per option and ticks the row equal to selected. It wires
 * each row either to a toast (when disabled) or to the listener followed by dismiss. The listener
 * is held only in a field set through setOnOptionSelectedListener.
 */
package com.app.campusconnect.post;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.campusconnect.R;
import com.app.campusconnect.post.model.PostConstants;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Single-choice picker. It reports the raw option string; disabled options stay listed and show
 * the disabled message when tapped. Lower-case codes are shown by their PostConstants label.
 */
public class SelectionBottomSheetFragment extends BottomSheetDialogFragment {

    public interface OnOptionSelectedListener {
        void onOptionSelected(String option);
    }

    private OnOptionSelectedListener listener;

    public static SelectionBottomSheetFragment newInstance(List<String> options, String selected) {
        // The short form passes an empty disabled list and a null message, so every option can be
        // selected.
        return newInstance(options, new ArrayList<>(), selected, null);
    }

    public static SelectionBottomSheetFragment newInstance(List<String> options, List<String> disabledOptions, String selected, String disabledMessage) {
        Bundle args = new Bundle();
        // The lists are copied into ArrayLists because putStringArrayList takes only an ArrayList.
        args.putStringArrayList("options", new ArrayList<>(options));
        args.putStringArrayList("disabled", new ArrayList<>(disabledOptions));
        args.putString("selected", selected);
        args.putString("disabled_message", disabledMessage);
        SelectionBottomSheetFragment fragment = new SelectionBottomSheetFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_selection_bottom_sheet, container, false);
        ViewGroup optionsContainer = view.findViewById(R.id.optionsContainer);
        Bundle args = requireArguments();
        List<String> disabled = args.getStringArrayList("disabled");

        for (String option : args.getStringArrayList("options")) {
            View row = inflater.inflate(R.layout.item_selection, optionsContainer, false);
            TextView tvOptionText = row.findViewById(R.id.tvOptionText);
            // An option counts as a code when it equals its Locale.ROOT lower-casing. "CSE"
            // differs from "cse" and is shown unchanged, while an all-lower-case option is shown
            // through PostConstants.getLabel.
            tvOptionText.setText(option.equals(option.toLowerCase(Locale.ROOT)) ? PostConstants.getLabel(option) : option);
            // equals compares against the raw option, so a null selected value ticks no row.
            row.findViewById(R.id.ivCheck).setVisibility(option.equals(args.getString("selected")) ? View.VISIBLE : View.GONE);

            if (disabled.contains(option)) {
                row.setAlpha(0.4f);
                row.setOnClickListener(v -> Toast.makeText(requireContext(), args.getString("disabled_message"), Toast.LENGTH_SHORT).show());
            } else {
                row.setOnClickListener(v -> {
                    // With no listener set, a tap only closes the sheet.
                    if (listener != null) listener.onOptionSelected(option);
                    dismiss();
                });
            }
            optionsContainer.addView(row);
        }
        return view;
    }
}
