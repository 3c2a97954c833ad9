package com.telrivik.skitracks.history.seasonlist;

import com.telrivik.skitracks.onboarding.UserService;
import com.telrivik.skitracks.work.WorkScheduler;

/**
 * Sets the fragment's injected fields directly; the fields must stay package-visible.
 */
public final class SeasonPickerFragmentMembersInjector {

    public static void injectUserService(SeasonPickerFragment instance, UserService userService) {
        instance.userService = userService;
    }

    public static void injectWorkScheduler(SeasonPickerFragment instance, WorkScheduler workScheduler) {
        instance.workScheduler = workScheduler;
    }
}
