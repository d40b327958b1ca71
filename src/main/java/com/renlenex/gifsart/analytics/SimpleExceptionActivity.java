/*
 * Abstract layer between ExceptionActivity and ExceptionReportActivity that adds no members.
 */
package com.renlenex.gifsart.analytics;

public abstract class SimpleExceptionActivity extends ExceptionActivity {
}
