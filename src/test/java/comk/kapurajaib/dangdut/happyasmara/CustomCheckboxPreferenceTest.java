/*
 * Binds CustomCheckboxPreference to a row built by hand and checks three things: the title text,
 * that the title's line limit is lifted from single-line to Integer.MAX_VALUE, and that the
 * checkbox shows the checked state. A second test binds a row that has neither view and passes if
 * binding does not throw.
 */
package comk.kapurajaib.dangdut.happyasmara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
	@Test
	public void theTitleWrapsAfterBinding() {
		Context context = RuntimeEnvironment.getApplication();
		// The row holds views under android.R.id.title and android.R.id.checkbox, the ids that
		// preference binding looks up.
		LinearLayout row = new LinearLayout(context);
		TextView title = new TextView(context);
		title.setId(android.R.id.title);
		// The title starts single-line, so the max-lines assertion can only pass if binding
		// changed it.
		title.setSingleLine(true);
		row.addView(title);
		CheckBox box = new CheckBox(context);
		box.setId(android.R.id.checkbox);
		row.addView(box);

		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		preference.setTitle("A caption long enough to need a second line");
		preference.setChecked(true);
		preference.onBindViewHolder(new PreferenceViewHolder(row));

		assertEquals("A caption long enough to need a second line", title.getText().toString());
		assertEquals(Integer.MAX_VALUE, title.getMaxLines());
		assertTrue(box.isChecked());
	}

	@Test
	public void aRowWithoutATitleStillBinds() {
		Context context = RuntimeEnvironment.getApplication();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
		// There is no assertion: the test fails only if binding throws on a row without title or
		// checkbox views.
		preference.onBindViewHolder(new PreferenceViewHolder(new LinearLayout(context)));
	}
}
