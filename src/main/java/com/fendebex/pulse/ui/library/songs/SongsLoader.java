package com.fendebex.pulse.ui.library.songs;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.fendebex.pulse.data.model.parseobjects.Song;

import java.util.List;

/**
 * Loads every Song pinned in the local datastore. The callers start it with forceLoad. A failed
 * query gives null, so the caller keeps the list it already shows.
 */
public class SongsLoader extends AsyncTaskLoader<List<Song>> {

  public SongsLoader(Context context) {
    super(context);
  }

  @Override
  public List<Song> loadInBackground() {
    ParseQuery<Song> query = ParseQuery.getQuery(Song.class);
    query.fromLocalDatastore();
    try {
      return query.find();
    } catch (ParseException e) {
      return null;
    }
  }
}
