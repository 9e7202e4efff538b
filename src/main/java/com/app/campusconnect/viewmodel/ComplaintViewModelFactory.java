/*
 * Builds ComplaintViewModel around the single ComplaintRepository given to the constructor, for
 * use with ViewModelProvider.
 */
package com.app.campusconnect.viewmodel;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.app.campusconnect.repository.ComplaintRepository;

/**
 * Creates ComplaintViewModel with the repository it needs, which the default factory cannot pass.
 */
public class ComplaintViewModelFactory implements ViewModelProvider.Factory {

    private final ComplaintRepository repository;

    public ComplaintViewModelFactory(ComplaintRepository repository) {
        this.repository = repository;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not checked, so any requested class gets a ComplaintViewModel; the factory
        // only fits get(ComplaintViewModel.class).
        return (T) new ComplaintViewModel(repository);
    }
}
