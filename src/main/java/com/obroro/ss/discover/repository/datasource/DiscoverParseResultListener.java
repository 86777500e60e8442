/*
 * Receives the outcome of a discover card load: the finished card list, or the Parse exception
 * that stopped it.
 */
package com.obroro.ss.discover.repository.datasource;

import androidx.annotation.NonNull;

import com.parse.ParseException;
import com.obroro.ss.discover.repository.model.DiscoverCard;

import java.util.ArrayList;

public interface DiscoverParseResultListener {

    void success(@NonNull ArrayList<DiscoverCard> discoverCardList);

    void error(@NonNull ParseException e);
}
