package com.growthpush.view;

/** Stand-in for the GrowthPush dialog kinds; the app names only "none". */
public enum DialogType {
    none
}
