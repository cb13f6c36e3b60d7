/*
 * A checkbox setting that takes its title view out of single-line mode each time it is bound to a
 * row, so long titles use several lines; the constructors only pass their arguments to the base
 * class.
 */
package comk.kapurajaib.dangdut.happyasmara;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A minor extension of the {@link CheckBoxPreference} class in the support preference
 * package. Enables wrapping of the setting caption.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder v) {
        // The base binding runs first, so the title is set before its line mode changes; a row
        // layout without the platform title view is left unchanged.
        super.onBindViewHolder(v);
        TextView titleView = (TextView) v.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
