// Stand-in for the Fabric SDK (not served): the type of what Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
