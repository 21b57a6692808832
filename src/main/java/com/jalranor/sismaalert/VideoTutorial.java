/*
 * Shows the tutorial layout, and its back arrow ends the screen.
 */
package com.jalranor.sismaalert;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * How to add the widget to the home screen.
 */
public class VideoTutorial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videotutorial);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
