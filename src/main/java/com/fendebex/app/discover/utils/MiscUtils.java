/*
 * Sets an ImageView's image either from a Parse file's bytes, fetched in the background, or from a
 * drawable resource decoded on the calling thread. Both paths show the R.drawable.sb_pulsetopview
 * resource when decoding yields no bitmap or the source is unavailable.
 */
package com.fendebex.app.discover.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.fendebex.commons.util.SbLog;
import com.obroro.fendebex.R;

public final class MiscUtils {

    public static final MiscUtils INSTANCE = new MiscUtils();

    private MiscUtils() {}

    public final void loadImage(ParseFile parseFile, final ImageView view) {
        // A null file does nothing, and the view keeps whatever image it already shows.
        if (parseFile != null) {
            parseFile.getDataInBackground(new GetDataCallback() {
                @Override
                public final void done(byte[] data, ParseException e) {
                    // The view is captured when loadImage is called; a null one makes the callback
                    // return without work.
                    if (view == null) {
                        return;
                    }
                    if (e == null) {
                        Bitmap bitmap = null;
                        if (data != null) {
                            // decodeByteArray returns null for bytes it cannot decode, which the
                            // next check turns into the placeholder.
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        if (bitmap != null) {
                            view.setImageBitmap(bitmap);
                        } else {
                            view.setImageResource(R.drawable.sb_pulsetopview);
                        }
                    } else {
                        // A fetch error is logged and the placeholder is shown instead.
                        SbLog.log(e);
                        view.setImageResource(R.drawable.sb_pulsetopview);
                    }
                }
            });
        }
    }

    /**
     * A null view returns at once; a null context shows the placeholder without decoding anything.
     */
    public final void loadLocalImage(Context context, int drawableRes, ImageView view) {
        if (view == null) {
            return;
        }
        if (context != null) {
            // decodeResource returns null when the resource cannot be decoded as a bitmap, which
            // falls through to the placeholder.
            Bitmap bitmap = BitmapFactory.decodeResource(
                    context.getResources(),
                    drawableRes
            );

            if (bitmap != null) {
                view.setImageBitmap(bitmap);
            } else {
                view.setImageResource(R.drawable.sb_pulsetopview);
            }
        } else {
            view.setImageResource(R.drawable.sb_pulsetopview);
        }
    }
}
