/*
 * Replacement for the tutorial library's TutorialActivity (com.hololo.tutorial.library), which is
 * not served here. Only the members the app calls are written; its layout and ids are
 * res/layout/tutorial_activity.xml.
 */
package com.hololo.tutorial.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talsanix.lifestats.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added steps as pages in the order they were added, with a dot per page under them. The
 * previous button goes one page back; the next button goes one page on and on the last page reads
 * finish and calls {@link #finishTutorial()}.
 */
public abstract class TutorialActivity extends Activity {
    private final List<Step> steps = new ArrayList<>();
    private int currentPosition = 0;
    private int indicator;
    private int indicatorSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        findViewById(R.id.tutorial_prev).setOnClickListener(v -> {
            if (currentPosition > 0) {
                showPage(currentPosition - 1);
            }
        });
        findViewById(R.id.tutorial_next).setOnClickListener(v -> {
            if (currentPosition == steps.size() - 1) {
                finishTutorial();
            } else {
                showPage(currentPosition + 1);
            }
        });
    }

    /**
     * Adds a page after the pages already added. The current page is shown again, so its dots and
     * buttons count the new page.
     */
    public void addFragment(Step step) {
        steps.add(step);
        showPage(currentPosition);
    }

    /**
     * The drawable of the dots of the pages not shown.
     */
    public void setIndicator(int drawable) {
        indicator = drawable;
    }

    /**
     * The drawable of the dot of the page shown.
     */
    public void setIndicatorSelected(int drawable) {
        indicatorSelected = drawable;
    }

    /**
     * Called each time a page is shown, with its position.
     */
    public abstract void currentFragmentPosition(int position);

    /**
     * Called when the next button is pressed on the last page.
     */
    public abstract void finishTutorial();

    private void showPage(int position) {
        currentPosition = position;
        Step step = steps.get(position);

        ViewGroup container = findViewById(R.id.tutorial_container);
        container.removeAllViews();
        getLayoutInflater().inflate(step.view, container, true);
        ((TextView) container.findViewById(R.id.title)).setText(step.title);
        ((TextView) container.findViewById(R.id.content)).setText(step.content);
        ((ImageView) container.findViewById(R.id.image)).setImageResource(step.drawable);
        findViewById(R.id.tutorial_root).setBackgroundColor(step.backgroundColor);

        LinearLayout dots = findViewById(R.id.tutorial_indicator);
        dots.removeAllViews();
        for (int i = 0; i < steps.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == position ? indicatorSelected : indicator);
            dot.setPadding(8, 8, 8, 8);
            dots.addView(dot);
        }

        boolean last = (position == steps.size() - 1);
        findViewById(R.id.tutorial_prev).setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
        ((Button) findViewById(R.id.tutorial_next)).setText(last ? R.string.tutorial_finish : R.string.tutorial_next);

        currentFragmentPosition(position);
    }
}
