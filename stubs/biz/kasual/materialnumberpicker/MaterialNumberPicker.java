// Stand-in for MaterialNumberPicker (biz.kasual.materialnumberpicker), which no registry serves: only the
// members the project calls. The project uses nothing beyond NumberPicker's own API.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
