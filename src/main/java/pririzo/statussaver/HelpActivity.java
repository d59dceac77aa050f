/*
 * Sets the help layout as this screen's content. As a BaseActivity, it also gets that class's
 * resume check and its share and WhatsApp helpers.
 */
package pririzo.statussaver;

import android.os.Bundle;

import pririzo.statussaver.ui.main.BaseActivity;

/**
 * Tells where the statuses come from and what can be done with them.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
