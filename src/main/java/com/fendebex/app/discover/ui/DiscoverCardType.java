/*
 * Declares one method by which an object gets an int view type from a DiscoverCardTypeFactory.
 */
package com.fendebex.app.discover.ui;

public interface DiscoverCardType {
    int type(DiscoverCardTypeFactory typeFactory);
}
