/*
 * Declares save, fetch-all and fetch-by-id operations whose results arrive through listener
 * callbacks, not return values.
 */
package com.obroro.ss.discover.repository.datasource;

import androidx.annotation.NonNull;

public interface DataSourceContract {

    void saveData(@NonNull ParseSaveResultListener listener);

    void fetchData(@NonNull DiscoverParseResultListener listener);

    // retrieve discover data for specific Id
    void fetchDataWithId(@NonNull String id, @NonNull DiscoverParseResultListener listener);

}
