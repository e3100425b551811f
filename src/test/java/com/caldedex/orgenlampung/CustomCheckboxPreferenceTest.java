/*
 * Checks that binding a CustomCheckboxPreference lets its title wrap onto more than one line while
 * keeping the title text.
 */
package com.caldedex.orgenlampung;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void bindsATitleThatWraps() {
        // The preference theme overlay gives the context the attributes that support-library
        // preference layouts read when they are inflated.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A checkbox title long enough to need a second line on a phone");
        // Inflated with no parent, so the view stands alone and the test reaches its title
        // directly.
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // Forcing single-line first means the max-lines check can pass only if onBindViewHolder
        // itself raises the limit.
        title.setSingleLine(true);

        // createInstanceForTests wraps the inflated view so the bind finds the title through
        // android.R.id.title, the same view the test holds.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertTrue(title.getMaxLines() > 1);
        assertFalse(title.getText().toString().isEmpty());
    }
}
