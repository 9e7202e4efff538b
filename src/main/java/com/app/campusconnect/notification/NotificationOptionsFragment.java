/*
 * A bottom sheet with two buttons. Each tap calls the matching listener method, if a listener is
 * set, and then dismisses the sheet. The listener is held only in a field and is not saved, so
 * after the fragment is recreated it is null until set again.
 */
package com.app.campusconnect.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.app.campusconnect.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet for one notification: open it, or delete it.
 */
public class NotificationOptionsFragment extends BottomSheetDialogFragment {

    public interface OnOptionSelectedListener {
        void onVisit();
        void onDelete();
    }

    private OnOptionSelectedListener listener;

    /**
     * The listener may be null; a tap then only dismisses the sheet.
     */
    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself.
        return inflater.inflate(R.layout.fragment_notification_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnVisit).setOnClickListener(v -> {
            if (listener != null) listener.onVisit();
            // Dismissal comes after the callback, so the listener runs while the sheet is still
            // shown.
            dismiss();
        });

        view.findViewById(R.id.btnDelete).setOnClickListener(v -> {
            if (listener != null) listener.onDelete();
            dismiss();
        });
    }
}
