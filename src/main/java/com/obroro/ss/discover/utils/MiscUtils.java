/*
 * Static helpers that fill an ImageView with a bitmap, decoded either from a ParseFile fetched in
 * the background or from an app resource, and fall back to a placeholder drawable whenever
 * decoding yields nothing.
 */
package com.obroro.ss.discover.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.obroro.fendebex.R;
import com.obroro.ss.commons.util.SbLog;

public final class MiscUtils {

    public static final MiscUtils INSTANCE = new MiscUtils();

    private MiscUtils() {
    }

    public static void loadImage(ParseFile parseFile, ImageView view) {
        if (parseFile == null) {
            return;
        }

        // The fetch is asynchronous, so this returns at once and the view is set later in done; a
        // null file leaves the view untouched.
        parseFile.getDataInBackground(new GetDataCallback() {
            @Override
            public final void done(byte[] data, ParseException e) {
                // The view is checked only inside the callback, so a null view still starts the
                // download.
                if (view == null) {
                    return;
                }

                if (e == null) {
                    // decodeByteArray returns null for bytes it cannot decode, and that case, like
                    // null data, leads to the placeholder.
                    final Bitmap image = data != null ?
                            BitmapFactory.decodeByteArray(data, 0, data.length) : null;
                    if (image != null) {
                        view.setImageBitmap(image);
                    } else {
                        view.setImageResource(R.drawable.sb_pulsetopview);
                    }
                } else {
                    SbLog.log(e);
                    view.setImageResource(R.drawable.sb_pulsetopview);
                }
            }

        });
    }

    public static void loadLocalImage(Context context, int resourceId, ImageView view) {
        if (view == null) {
            return;
        }

        // Decodes synchronously on the calling thread; a missing context or an undecodable
        // resource gives the placeholder.
        if (context != null) {
            final Bitmap image = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (image != null) {
                view.setImageBitmap(image);
            } else {
                view.setImageResource(R.drawable.sb_pulsetopview);
            }
        } else {
            view.setImageResource(R.drawable.sb_pulsetopview);
        }
    }

}
