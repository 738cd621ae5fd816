package app.call;

/**
 * Attribute sets read with obtainStyledAttributes, and the index of each attribute in its set.
 */
final class TextAppearanceAttrs {
    static final int[] TextAppearance = {android.R.attr.textSize};
    static final int TextAppearance_android_textSize = 0;
    static final int[] ActionBarLayout = {android.R.attr.layout_gravity};
    static final int ActionBarLayout_android_layout_gravity = 0;
}
