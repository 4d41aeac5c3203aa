/*
 * Declares an empty public final class that has no fields or methods.
 */
package com.quamelia.wallet;

public final class AlarmThreshold$$ExternalSyntheticBackport0 {
}
