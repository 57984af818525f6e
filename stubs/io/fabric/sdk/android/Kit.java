// Stand-in for Fabric's io.fabric.sdk.android.Kit: the type of the kits handed to Fabric.with, written from
// the app's calls; not the vendor's code.
package io.fabric.sdk.android;

public abstract class Kit {
}
