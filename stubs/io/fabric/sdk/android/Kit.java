package io.fabric.sdk.android;

/** Stand-in for Fabric's Kit: a component that Fabric.with starts. */
public abstract class Kit<Result> {
}
