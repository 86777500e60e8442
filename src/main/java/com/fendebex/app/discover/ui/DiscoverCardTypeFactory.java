/*
 * Maps each of six discover card content classes to an int through one overload per class, so Java
 * picks the overload from the argument's static type. It is the counterpart of
 * DiscoverCardType.type, which receives a factory of this kind.
 */
package com.fendebex.app.discover.ui;

import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader;
import com.fendebex.app.discover.repository.model.DiscoverCardContentHeader2;
import com.fendebex.app.discover.repository.model.DiscoverCardContentImage;
import com.fendebex.app.discover.repository.model.DiscoverCardContentText;
import com.fendebex.app.discover.repository.model.DiscoverCardContentVideo;
import com.fendebex.app.discover.repository.model.DiscoverCardContentWeb;

/**
 * An implementer must supply every overload, so adding a content class means adding an overload
 * here and in each implementation.
 */
public interface DiscoverCardTypeFactory {
    int type(DiscoverCardContentHeader2 checkListCard);

    int type(DiscoverCardContentText checkListCard);

    int type(DiscoverCardContentImage checkListCard);

    int type(DiscoverCardContentHeader checkListCard);

    int type(DiscoverCardContentWeb checkListCard);

    int type(DiscoverCardContentVideo checkListCard);
}
