/*
 * Receives one content item after its localization lookup, or the Parse exception from that query.
 */
package com.obroro.ss.discover.repository.datasource;

import androidx.annotation.NonNull;

import com.parse.ParseException;
import com.obroro.ss.discover.repository.model.DiscoverCardContent;

public interface ParseLocalizedDataListener {

    void success(@NonNull DiscoverCardContent discoverCardContent);

    void error(@NonNull ParseException e);
}
