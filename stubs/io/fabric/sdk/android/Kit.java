// Stand-in for io.fabric.sdk.android.Kit (Fabric, not served).
package io.fabric.sdk.android;

/**
 * Empty here, unlike Fabric's Kit, which declares abstract getVersion and getIdentifier.
 */
public abstract class Kit<Result> {
}
