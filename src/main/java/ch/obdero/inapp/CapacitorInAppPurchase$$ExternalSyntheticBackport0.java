/*
 * An empty final class in the plugin package with no members.
 */
package ch.obdero.inapp;

public final class CapacitorInAppPurchase$$ExternalSyntheticBackport0 {
}
