package com.obroro.ss.discover.repository.model;

import com.obroro.ss.discover.ui.DiscoverCardType;

/**
 * Card content that also reports its own view type and carries its localized data.
 */
public interface DiscoverCardContent extends DiscoverCardType {

    LocalizedData getLocalizedData();
    void setLocalizedData(LocalizedData localizedData);
}
