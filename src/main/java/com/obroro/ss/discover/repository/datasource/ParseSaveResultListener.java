/*
 * Reports a finished save with no payload, or its Parse exception.
 */
package com.obroro.ss.discover.repository.datasource;

import androidx.annotation.NonNull;

import com.parse.ParseException;

public interface ParseSaveResultListener {

    void success();

    void error(@NonNull ParseException e);
}
