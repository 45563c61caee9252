package ru.zaltevio.mykey.sdk.v1;

/**
 * Base of the fragment layouts of LayoutMapper; the SDK has no fragments yet.
 */
public abstract class BaseFragmentsCustomLayouts {
}
