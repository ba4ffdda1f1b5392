/*
 * Shows text from the "msg" extra with its links made clickable, titled by the optional "title"
 * extra; pressing OK closes the screen and, half a second later, runs whatever runnable a caller
 * stored in the static onDismissAction before starting it.
 */
package com.weldabex.avarfloatbtn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

public class AlertActivity extends Activity {

    /**
     * Static and shared by every caller; it is never cleared here, so each starter sets it, or
     * nulls it, just before startActivity.
     */
    static Runnable onDismissAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alert);

        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
            TextView tv = findViewById(R.id.msg);
            tv.setText(msg);
            Linkify.addLinks(tv, Linkify.ALL);
        }
        String title = getIntent().getStringExtra("title");
        if (title != null)
            setTitle(title);
    }

    public void onClickOk(View v) {
        if (onDismissAction != null)
            new Handler().postDelayed(onDismissAction, 500);
        finish();
    }
}
