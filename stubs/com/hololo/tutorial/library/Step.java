/*
 * Replacement for the tutorial library's Step (com.hololo.tutorial.library), which is not served
 * here. Only the members the app calls are written.
 */
package com.hololo.tutorial.library;

/**
 * One tutorial page: its title, content, background colour, image and layout.
 */
public class Step {
    final String title;
    final String content;
    final int backgroundColor;
    final int drawable;
    final int view;

    private Step(Builder builder) {
        title = builder.title;
        content = builder.content;
        backgroundColor = builder.backgroundColor;
        drawable = builder.drawable;
        view = builder.view;
    }

    public static class Builder {
        private String title;
        private String content;
        private int backgroundColor;
        private int drawable;
        private int view;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        /**
         * The page's image, a drawable resource id.
         */
        public Builder setDrawable(int drawable) {
            this.drawable = drawable;
            return this;
        }

        /**
         * The page's layout resource id; it holds the views with ids title, content and image.
         */
        public Builder setView(int view) {
            this.view = view;
            return this;
        }

        public Step build() {
            return new Step(this);
        }
    }
}
