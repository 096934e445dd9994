/*
 * Checks the onboarding activity page by page. For each page it checks the title, the body text,
 * the image and the two indicator dots, and it compares resource ids through the drawables'
 * shadows. It also checks that back on the first page is ignored and that next on the last page
 * finishes and opens MainActivity.
 */
package com.talsanix.lifestats.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsanix.lifestats.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    /**
     * Reads which resource the view's drawable was created from, so the images can be compared by
     * id.
     */
    private static int resIdOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Checks the page shown: its title, text and image, and the dots with the selected one at position.
     */
    private static void assertPage(Activity activity, int title, int content, int position) {
        // Expected texts are resolved through the activity's resources, so the check follows the
        // current locale's strings.
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(content), ((TextView) activity.findViewById(R.id.content)).getText().toString());
        assertEquals(R.mipmap.ic_launcher, resIdOf(activity.findViewById(R.id.image)));
        LinearLayout dots = activity.findViewById(R.id.tutorial_indicator);
        // There is one dot per page, so exactly two.
        assertEquals(2, dots.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Only the dot at position is white; for example, position 1 expects black then white.
            assertEquals(i == position ? R.drawable.circle_white : R.drawable.circle_black,
                    resIdOf((ImageView) dots.getChildAt(i)));
        }
    }

    @Test
    public void twoPagesThenFinishOpensMainAndBackDoesNothing() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        assertPage(activity, R.string.welcome_title, R.string.welcome_content, 0);

        // Back on the first page neither finishes the activity nor changes the page.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertPage(activity, R.string.welcome_title, R.string.welcome_content, 0);

        activity.findViewById(R.id.tutorial_next).performClick();
        assertPage(activity, R.string.privacy_policy_title, R.string.privacy_policy_content, 1);
        assertFalse(activity.isFinishing());

        // The second next, from the last page, finishes instead of advancing.
        activity.findViewById(R.id.tutorial_next).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
