/*
 * Lets an object report its int view type by calling back into a supplied factory.
 */
package com.obroro.ss.discover.ui;

public interface DiscoverCardType {

    int type(DiscoverCardTypeFactory factory);
}
