package com.growthpush.model;

/** Stand-in for the GrowthPush service's server environments. */
public enum Environment {
    development, production
}
