/*
 * Stand-in for the support library's android.support.v7.preference.CheckBoxPreference, which no
 * registry serves: the framework's android.preference.CheckBoxPreference does the work, and each
 * view it binds is handed on to onBindViewHolder.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CheckBoxPreference extends android.preference.CheckBoxPreference {

    public CheckBoxPreference(Context context) {
        super(context);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // A new holder per bind; the support library reuses holders.
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /** The framework's onBindView has bound the title, summary and check box by now. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
