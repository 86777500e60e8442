package com.obroro.ss.commons.parse;

import com.parse.ParseException;
import com.parse.ParseObject;

/**
 * Result of a Parse query for a single object. onError may get null when the query reported no
 * exception but found no object.
 */
public interface OneParseObjectQueryResultListener {

    void onSuccess(ParseObject parseObject);

    void onError(ParseException e);
}
