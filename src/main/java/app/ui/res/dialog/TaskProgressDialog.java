/*
 * Shows a task title and a progress bar from a layout inflated in the constructor. Because the
 * views exist from construction, setTaskTitle and setTaskProgress work even before show();
 * onCreate only installs the view and widens the window.
 */
package app.ui.res.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.res.LayoutRes;
import app.ui.res.StyleIds;
import app.ui.res.ViewIds;

public final class TaskProgressDialog extends Dialog {
  private final View dialogView;
  private TextView tvTaskTitle;
  private ProgressBar pbTaskProgress;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(this.dialogView);
    Window window = this.getWindow();
    if (window != null) {
      WindowManager.LayoutParams lp = window.getAttributes();
      if (lp != null) {
        // match parent
        lp.width = -1;
        window.setAttributes(lp);
      }
    }
  }

  public final void setTaskTitle(String taskTitle) {
    this.tvTaskTitle.setText(taskTitle);
  }

  public final void setTaskProgress(int taskProgress) {
    // The progress is interpreted against whatever max the layout gives the bar.
    this.pbTaskProgress.setProgress(taskProgress);
  }

  private void bindViews() {
    this.tvTaskTitle = (TextView) this.dialogView.findViewById(ViewIds.taskTitleId);
    TextView tvExtraInfo = (TextView) this.dialogView.findViewById(ViewIds.taskExtraInfoId);
    this.pbTaskProgress = (ProgressBar) this.dialogView.findViewById(ViewIds.taskProgressId);
  }

  public TaskProgressDialog(Context context) {
    super(context, StyleIds.themeDialogStyle);
    // With a non-null root, inflate attaches the layout to the new FrameLayout and returns that
    // FrameLayout. dialogView is therefore the wrapper, and bindViews searches its child.
    View view = LayoutInflater.from(this.getContext()).inflate(LayoutRes.layoutTaskProgress, new FrameLayout(this.getContext()));
    this.dialogView = view;
    this.bindViews();
  }
}
