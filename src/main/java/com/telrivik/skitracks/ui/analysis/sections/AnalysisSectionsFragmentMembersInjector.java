/*
 * Sets the fragment's factory field to the given SectionsViewModelFactory when the sections
 * component injects it.
 */
package com.telrivik.skitracks.ui.analysis.sections;


public final class AnalysisSectionsFragmentMembersInjector {
    public static void injectPresenter(AnalysisSectionsFragment instance,
            SectionsViewModel.SectionsViewModelFactory presenter) {
        instance.factory = presenter;
    }
}
