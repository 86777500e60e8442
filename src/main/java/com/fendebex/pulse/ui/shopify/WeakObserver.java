package com.fendebex.pulse.ui.shopify;

/**
 * Final generic class with two type parameters that declares no members.
 */
public final class WeakObserver<TARGET, RESPONSE> {
}
