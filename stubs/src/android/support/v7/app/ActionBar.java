// Stand-in for the appcompat-v7 ActionBar (not served by any registry here): hands on to the
// platform's android.app.ActionBar.
package android.support.v7.app;

import android.view.View;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setCustomView(View view) {
        actionBar.setCustomView(view);
    }

    public View getCustomView() {
        return actionBar.getCustomView();
    }

    public void hide() {
        actionBar.hide();
    }

    public void show() {
        actionBar.show();
    }
}
