package com.fendebex.pulse.ui.library.setlists;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.pulse.data.model.parseobjects.Setlist;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the setlists pinned in the local datastore in their saved order, with their songs. The
 * callers start it with forceLoad and copy the result, so a failed query gives an empty list.
 */
public class SetlistsLoader extends AsyncTaskLoader<List<Setlist>> {

  public SetlistsLoader(Context context) {
    super(context);
  }

  @Override
  public List<Setlist> loadInBackground() {
    ParseQuery<Setlist> query = ParseQuery.getQuery(Setlist.class);
    query.orderByAscending("position");
    query.fromLocalDatastore();
    query.include("songs");
    try {
      return query.find();
    } catch (ParseException e) {
      return new ArrayList<>();
    }
  }
}
