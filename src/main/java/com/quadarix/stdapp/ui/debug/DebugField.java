package com.quadarix.stdapp.ui.debug;

/**
 * One row of the feature visibility list: its title, the feature type name it toggles (tag) and
 * the switch's initial state.
 */
public class DebugField {

    private final String title;
    private final String tag;
    private final boolean shown;

    public DebugField( String title, String tag, boolean shown ) {
        this.title = title;
        this.tag = tag;
        this.shown = shown;
    }

    public String getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }

    public boolean isShown() {
        return shown;
    }
}
