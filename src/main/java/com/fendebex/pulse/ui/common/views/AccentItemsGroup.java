/*
 * Lays out one AccentView per beat and keeps each beat's accent value in a list, index for index
 * with the children. A child's change updates that list and goes to the group listener. There are
 * four beats at first; setMaxCount adds or removes beats at the end, and setAccents rebuilds all
 * children from given values. Up to eight beats fit one centred row, and the rest wrap to a second
 * row.
 */
package com.fendebex.pulse.ui.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.fendebex.pulse.ui.metronome.views.AccentView;

import java.util.ArrayList;

public class AccentItemsGroup extends ViewGroup {

    /**
     * In dp; init converts them to pixels.
     */
    private static final int MINIMUM_HEIGHT = 60;
    private static final int MAXIMUM_WIDTH = 60;
    private static final int HORIZONTAL_MARGIN = 12;
    private static final int VERTICAL_MARGIN = 12;


    private float density = 1;
    private AccentGroupListener mListener;

    /**
     * Accent per beat; its size is kept equal to count, which lets addAccent insert at index i.
     */
    ArrayList<Integer> accents = new ArrayList<>();

    public void setAccentGroupListener(AccentGroupListener mListener) {
        this.mListener = mListener;
    }

    public interface AccentGroupListener{
        void onAccentChange(int beat, int accent);
    }
    private int maximumWidth;
    private int minimumHeight;
    private int horizontalMargin;
    private int verticalMargin;

    /**
     * Row width in pixels, cells plus half-cell gaps, used by onLayout to centre the rows.
     */
    private int actualWidth;

    private int beatWidth;
    private int beatHeight;

    /**
     * Beats that onLayout places; onMeasure uses getChildCount instead.
     */
    private int count = 4;

    public AccentItemsGroup(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        init(null, 0);
    }


    public AccentItemsGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        init(attrs, 0);
    }

    public AccentItemsGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        init(attrs, defStyle);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Eight cells and seven half-cell gaps make 11.5 cells, so eight beats fit the content
        // width; 1080 px with no padding gives 93, under the 180 px cap at density 3.
        beatWidth = (int) ((widthSize - getPaddingLeft() - getPaddingRight()) / 11.5f);
        if (beatWidth > maximumWidth) {
            beatWidth = maximumWidth;
        }

        // At 93 px, 0.7 gives 65, so the 60 dp minimum, 180 px at density 3, sets the height.
        beatHeight = (int) (beatWidth * 0.7f);
        if (beatHeight < minimumHeight) {
            beatHeight = minimumHeight;
        }

        int itemCount = getChildCount();
        if (itemCount < 8) {
            // Four children at 93 px: 4 × 93 + (3 × 93) / 2 = 372 + 139 = 511 px.
            actualWidth = (itemCount * beatWidth) + (((itemCount - 1) * beatWidth) / 2);

        } else {
            actualWidth = (8 * beatWidth) + ((7 * beatWidth) / 2);
        }

        // Replaces the dp margin from init, so each gap is half a cell.
        horizontalMargin = beatWidth / 2;

        // Every child gets exactly one beat cell
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                beatWidth, MeasureSpec.EXACTLY);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                beatHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidthMeasureSpec, childHeightMeasureSpec);
            getChildAt(i).setVisibility(VISIBLE);

        }


        // More than eight children need two rows, so the height doubles.
        if (itemCount <= 8) {
            setMeasuredDimension(widthSize, beatHeight);
        } else {
            setMeasuredDimension(widthSize, beatHeight * 2);
        }
    }

    /**
     * Positions the children centred horizontally; with more than eight beats the rest
     * wrap onto a second row.
     *
     * @param changed flag indicating that the size or position of this view has changed.
     * @param l       left position relative to the parent
     * @param t       top position relative to the parent
     * @param r       right position relative to the parent
     * @param b       bottom position relative to the parent
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        int x = (r - l - actualWidth) / 2; // Calculate start position for first child to start the layout in center
        int y = b - t;
        if (count > 8) {
            for (int i = 0; i < 8; i++) {
                if (getChildAt(i) != null) {
                    // The first row ends half a verticalMargin above the middle and the second
                    // begins half one below, leaving one margin between them; verticalMargin keeps
                    // its dp value from init.
                    getChildAt(i).layout(x, 0, x + beatWidth, getHeight() / 2 - verticalMargin / 2);
                }
                x += beatWidth + horizontalMargin;
            }

            // The second row starts at the same left edge, centred by the eight-beat width.
            x = (r - l - actualWidth) / 2;
            for (int i = 8; i < count; i++) {
                if (getChildAt(i) != null) {
                    getChildAt(i).layout(x, getHeight() / 2 + verticalMargin / 2, x + beatWidth, y);
                }
                x += beatWidth + horizontalMargin;
            }


        }else{
            for(int i = 0; i < count; i++) {
                if (getChildAt(i) != null) {
                    getChildAt(i).layout(x, 0, x + beatWidth, y);
                }
                x += beatWidth + horizontalMargin;
            }

        }
    }


    private void init(AttributeSet attrs, int defStyle) {
        maximumWidth = dpToPixels(density, MAXIMUM_WIDTH);
        minimumHeight = dpToPixels(density, MINIMUM_HEIGHT);
        horizontalMargin = dpToPixels(density, HORIZONTAL_MARGIN);
        verticalMargin = dpToPixels(density, VERTICAL_MARGIN);

        for (int i = 0; i < count; i++) {
            addAccent(i);
        }

        invalidate();

    }

    private int dpToPixels(float density, int dp) {

        return (int) (dp * density);
    }


    public void setMaxCount(int count) {


        // Shrinking removes from the last beat down so the remaining indices stay put; growing
        // appends default beats through addAccent. An equal count changes nothing but still
        // requests a layout.
        if (count < this.count) {
            for (int i = this.count - 1; i >= count; i--) {
                removeViewAt(i);
                accents.remove(i);
            }
        } else {
            if (accents != null) {
                for (int i = this.count; i < count; i++) {
                    addAccent(i);
                }
            }
        }

        // Set after the loops, which start from the old count.
        this.count = count;

        requestLayout();

    }

    private void addAccent(int i) {
        // Beat 0 defaults to 1 and every later beat to 0, matching the value the child is created
        // with.
        accents.add(i, i == 0 ? 1 : 0);
        AccentView accentView;
        if (i == 0) {
            accentView = new AccentView(getContext(), i, 1, 1);
        } else {
            accentView = new AccentView(getContext(), i, 0, 1);
        }

        accentView.setOnBeatChangedListener(new AccentView.OnBeatChangedListener() {
            @Override
            public void onBeatChanged(int beat, int accent) {
                // The callback's beat is used directly as the index into accents.
                accents.set(beat, accent);
                if (mListener != null) {
                    mListener.onAccentChange(beat, accent);
                }
            }
        });
        addView(accentView);
    }

    /**
     * Returns the live list, so caller edits change the group's state.
     */
    public ArrayList<Integer> getAccents() {
        return this.accents;
    }

    /**
     * Replaces every child with one view per given value, in order, and sets the beat count to
     * the list size.
     */
    public void setAccents(ArrayList<Integer> accents) {
        removeAllViews();
        for (int i = 0; i < accents.size(); i++) {
            AccentView accentView = new AccentView(getContext(), i, accents.get(i), 1);
            accentView.setOnBeatChangedListener(new AccentView.OnBeatChangedListener() {
                @Override
                public void onBeatChanged(int beat, int accent) {
                    // Writes to the field, which the copy below replaces, so callbacks update the
                    // group's own list.
                    AccentItemsGroup.this.accents.set(beat, accent);
                    if (mListener != null) {
                        mListener.onAccentChange(beat, accent);
                    }
                }
            });
            addView(accentView);
        }
        // A copy, so later edits to the caller's list don't reach the group.
        this.accents = new ArrayList<>(accents);
        this.count = accents.size();
        requestLayout();
    }
}
