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

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_options, container, false);
        view.findViewById(R.id.btnVisit).setOnClickListener(v -> {
            dismiss();
            listener.onVisit();
        });
        view.findViewById(R.id.btnDelete).setOnClickListener(v -> {
            dismiss();
            listener.onDelete();
        });
        return view;
    }
}
