/*
 * Robolectric shadow applied to every Activity: its getParent returns the real activity's mParent
 * field whenever the inherited shadow lookup gives null.
 */
package com.velvevo.vkmessager.shadows;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host completion: a child started by a LocalActivityManager sees its parent. */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// The field is read by reflection, so if mParent is also null the method returns null.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
