/*
 * Concrete crash screen that GifsartApplication's handler launches; it adds nothing to its parent.
 */
package com.renlenex.gifsart.analytics;

import android.os.Bundle;

public class ExceptionReportActivity extends SimpleExceptionActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
