package net.caldetra.mea.constants;

/** Where the profile screen was opened: global/convention login, or the profile of either. */
public enum EProfileViewType {
    global,
    convention,
    profile_global,
    profile_convention
}
