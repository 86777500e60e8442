/*
 * Declares one type overload per card content class, each returning an int view type; Java picks
 * the overload from the argument's static class at compile time, so a caller holding a concrete
 * content object reaches its matching method, and each implementation decides the numbers.
 */
package com.obroro.ss.discover.ui;

import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader;
import com.obroro.ss.discover.repository.model.DiscoverCardContentHeader2;
import com.obroro.ss.discover.repository.model.DiscoverCardContentImage;
import com.obroro.ss.discover.repository.model.DiscoverCardContentText;
import com.obroro.ss.discover.repository.model.DiscoverCardContentVideo;
import com.obroro.ss.discover.repository.model.DiscoverCardContentWeb;

public interface DiscoverCardTypeFactory {

    int type(DiscoverCardContentImage discoverCardContentImage);
    int type(DiscoverCardContentHeader discoverCardContentHeader);
    int type(DiscoverCardContentText discoverCardContentText);
    int type(DiscoverCardContentVideo discoverCardContentVideo);
    int type(DiscoverCardContentWeb discoverCardContentWeb);
    int type(DiscoverCardContentHeader2 discoverCardContentHeader2);
}
