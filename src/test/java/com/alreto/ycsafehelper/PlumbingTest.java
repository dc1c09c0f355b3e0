package com.alreto.ycsafehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {
	/** A custom view reads the wrong attribute when the ids written in AttrIds differ from the resources'. */
	@Test
	public void attrIdsAreTheIdsOfTheDeclaredAttributes() throws Exception {
		// Every AttrIds.Styleable field must have an R.styleable field of the same name, or
		// getField throws and the test fails.
		for (Field written : AttrIds.Styleable.class.getFields()) {
			Object declared = R.styleable.class.getField(written.getName()).get(null);
			// assertEquals would compare int[] by identity, so arrays are compared element by
			// element.
			if (declared instanceof int[]) {
				assertArrayEquals(written.getName(), (int[]) declared, (int[]) written.get(null));
			} else {
				assertEquals(written.getName(), declared, written.get(null));
			}
		}
	}
}
