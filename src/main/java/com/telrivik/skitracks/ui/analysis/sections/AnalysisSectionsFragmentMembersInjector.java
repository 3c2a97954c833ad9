package com.telrivik.skitracks.ui.analysis.sections;

import dagger.MembersInjector;

public final class AnalysisSectionsFragmentMembersInjector implements MembersInjector<AnalysisSectionsFragment> {
    /**
     * Assigns the fragment's factory field directly; it must stay visible within this package.
     */
    public static void injectPresenter(AnalysisSectionsFragment instance,
            SectionsViewModel.SectionsViewModelFactory presenter) {
        instance.factory = presenter;
    }
}
