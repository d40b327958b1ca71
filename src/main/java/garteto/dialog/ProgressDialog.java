/*
 * A full-screen dialog that cannot be cancelled and shows a centered progress bar over a faint
 * see-through background. createAndShow builds and shows it. onCreate builds the whole view tree
 * in code, so the progress bar exists only once the dialog has been created. setMax stores the
 * total. updateProgress turns a count into a whole percentage, rounded up, or sends -1 when no
 * positive total is set.
 */
package garteto.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renlenex.gifsart.R;
import com.renlenex.gifsart.ui.view.GifsartProgressbar;

public class ProgressDialog extends Dialog {
    private GifsartProgressbar progressBar;
    private ViewGroup container;
    private int max;

    public static ProgressDialog createAndShow(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);

        dialog.show();
        return dialog;
    }

    private ProgressDialog(Context context) {
        super(context, R.style.AppTheme);

        configure();
    }

    private void configure() {
        // Passing -1 stores 0 and leaves the progress bar alone, which matters here because
        // onCreate has not run yet. Only an argument of exactly 0 reaches the bar.
        setMax(-1);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARGB color with alpha 0x0F over black, so the content behind the dialog stays almost
        // fully visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0x0F000000));

        Context context = getContext();
        container = new RelativeLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        progressBar = new GifsartProgressbar(context);
        int progressSize = context.getResources().getDimensionPixelSize(R.dimen.progressbar_size);

        // The bar is a square of progressbar_size pixels, centered in a container that fills the
        // window.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(progressSize, progressSize);
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(lParams);

        container.addView(progressBar);
        setContentView(container);
    }

    public void setMax(int max) {
        // Negative totals are stored as 0, which makes updateProgress fall back to -1.
        this.max = (max > 0) ? max : 0;
        if (max == 0) {
            progressBar.setProgress(-1.0f);
        }
    }

    public void updateProgress(int progress) {
        // Example: max 30 and progress 7 give 7 * 100 / 30 = 23.33, which ceil turns into 24. The
        // int cast drops the fraction before the value is widened back to float.
        float percentage = (max > 0)
                ? (int) Math.ceil(progress * 100.0 / max)
                : -1.0f;

        progressBar.setProgress(percentage);
    }
}
