/*
 * Shows a full-screen dialog that starts the shared sample download, mirrors its byte and unzip
 * progress into the views, and on success registers the unpacked sample as a chosen path. onCreate
 * sets the layout and calls initViews, which binds the views, subscribes this dialog to the
 * Downloadable from SampleDownloads, and then starts the download; dismiss unsubscribes. On
 * failure, a toast and dismiss are posted to the main thread. On success, a non-cancelable message
 * dialog is shown and the unzip path is scanned on a worker thread. The scan callback appends a
 * ChoosePathItem to the JSON list stored under config key 1, sets config flag 4, and posts through
 * totalSizeText to close both dialogs.
 */
package app.ui.res.dialog;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.res.LayoutRes;
import app.ui.res.StringRes;
import app.ui.res.StyleIds;
import app.ui.res.ViewIds;
import app.util.AppProperties;
import app.util.AppUtils;

import com.google.gson.Gson;
import com.soldelix.bizgroup.model.ChoosePathItem;
import com.soldelix.bizgroup.model.Downloadable;
import com.soldelix.bizgroup.share.SampleDownloads;
import com.soldelix.bizgroup.storage.StorageManager;
import com.soldelix.tonot.common.utils.GsonUtils;
import com.soldelix.tonot.common.utils.ThreadManager;
import com.soldelix.tonot.uibase.tools.ToastHelper;
import com.soldelix.tonot.uibase.widget.MessageDialog;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample download dialog.
 */
public final class SampleDownloadDialog extends Dialog implements Downloadable.OnTaskChangeListener {
  /**
   * Bound in initViews; findViewById leaves a field null when its id is absent from the layout,
   * which is why the callbacks check for null.
   */
  private ProgressBar progressBar;
  private TextView totalSizeText;
  private TextView currentSizeText;
  private TextView zipPercentText;

  public SampleDownloadDialog(Context context) {
    super(context, StyleIds.themeDialogStyle);
  }

  private void initViews() {
    progressBar = findViewById(ViewIds.progressBarId);
    TextView downloadingText = findViewById(ViewIds.llLastSampleNameBottomId);
    zipPercentText = findViewById(ViewIds.zipPercentTextId);
    currentSizeText = findViewById(ViewIds.currentSizeTextId);
    totalSizeText = findViewById(ViewIds.totalSizeTextId);

    // The listener is registered before startDownload so that no early progress or result callback
    // is missed. dismiss and every callback fetch the Downloadable again from SampleDownloads
    // instead of keeping it in a field.
    Downloadable currentTask = SampleDownloads.getSampleDownloadable();
    currentTask.addOnTaskChangeListener(this);
    currentTask.startDownload();
  }

  @Override
  public void dismiss() {
    // Unsubscribing here stops a dismissed dialog from receiving further download events; both the
    // failure path and the success path end by calling dismiss.
    super.dismiss();
    Downloadable currentTask = SampleDownloads.getSampleDownloadable();
    currentTask.removeOnTaskChangeListener(this);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(LayoutRes.layoutSampleDownload);
    Window window = getWindow();
    // Stretches the dialog window to fill the screen in both directions, and the next lines center
    // it.
    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    window = getWindow();
    window.setGravity(Gravity.CENTER);
    initViews();
  }

  @Override
  public void onDownloading() {
    Downloadable current = SampleDownloads.getSampleDownloadable();
    // Both byte counts are cast to int for the ProgressBar, so sizes above Integer.MAX_VALUE would
    // wrap. The text views show them through formatFileSize instead, as human-readable sizes.
    String currentText = Formatter.formatFileSize(getContext(), current.getCurrent());
    if (progressBar != null) {
      progressBar.setProgress((int) current.getCurrent());
    }
    if (progressBar != null) {
      progressBar.setMax((int) current.getMax());
    }
    if (totalSizeText != null) {
      totalSizeText.setText(Formatter.formatFileSize(getContext(), current.getMax()));
    }
    if (currentSizeText != null) {
      currentSizeText.setText(currentText);
    }
  }

  @Override
  public void onLoadFail() {
    com.winom.olog.Log.info("DownloadSampleDialog", "onLoadFail");
    // The toast and the dismiss touch the UI, so they are posted to the main thread rather than
    // run on whatever thread delivered the failure.
    ThreadManager.getInstance().runOnMainThread(new Runnable() {
      public void run() {
        ToastHelper.getInstance().showShortToast(getContext(), StringRes.loadFailedText);
        dismiss();
      }
    });
  }

  @Override
  public void onLoadSuccess() {
    com.winom.olog.Log.info("DownloadSampleDialog", "onLoadSuccess");
    // The message dialog cannot be cancelled by a tap or by back, which keeps the user on it while
    // the scan and config update run. Only the runnable posted at the end closes it.
    MessageDialog messageDialog = new MessageDialog(getContext());
    messageDialog.setMessageRes(StringRes.loadSuccessText);
    messageDialog.setCanceledOnTouchOutside(false);
    messageDialog.setCancelable(false);
    messageDialog.show();
    ThreadManager.getInstance().execute(new Runnable() {
      public void run() {
        // Captured before the scan so the completion callback can log how many milliseconds the
        // scan took.
        final long start = System.currentTimeMillis();
        Downloadable current = SampleDownloads.getSampleDownloadable();
        String zipPath = current.getUnZipPath();
        // Scans the single unzip path with the application context and no MIME types; the listener
        // receives the scanned path and runs when the scan completes.
        MediaScannerConnection.scanFile(AppProperties.getInstance().getContext(), new String[]{zipPath}, null,
            new MediaScannerConnection.OnScanCompletedListener() {
              @Override
              public void onScanCompleted(String path, Uri uri) {
                com.winom.olog.Log.info("DownloadSampleDialog", "scan cost: " + (System.currentTimeMillis() - start));
                String sampleFileName = AppUtils.getString2(StringRes.sampleNameText);
                // The sample location is the scanned path joined with the sample name string; for
                // example, path /a/b and name S give /a/b/S.
                File sampleFile = new File(new File(path), sampleFileName);
                ChoosePathItem item = new ChoosePathItem(sampleFileName, sampleFile.getAbsolutePath());
                StorageManager storageManager = StorageManager.getInstance();
                // Reads the stored path list as JSON from config key 1, defaulting to null; a null
                // or empty value leaves the list empty before the new item is added.
                String json = storageManager.getConfigDao().getString(1, null);
                List<ChoosePathItem> items = new ArrayList<>();
                if (!TextUtils.isEmpty(json)) {
                  Gson gson = GsonUtils.getGson();
                  Type type = new ChoosePathListToken().getType();
                  List<ChoosePathItem> paths;
                  // parsing goes through the APM instrumentation wrapper
                  if (!(gson instanceof Gson)) {
                    // Reached only when gson is null, because any non-null Gson passes the
                    // instanceof test.
                    paths = gson.fromJson(json, type);
                  } else {
                    paths = NBSGsonInstrumentation.fromJson(gson, json, type);
                  }
                  items.addAll(paths);
                }
                // The new item is appended after the existing ones without a duplicate check, so
                // downloading the sample twice stores the same path twice.
                items.add(item);
                StorageManager storage = StorageManager.getInstance();
                Gson gson = GsonUtils.getGson();
                // Serializes the whole list and writes it back under key 1, replacing the previous
                // JSON.
                storage.getConfigDao().putString(1,
                    !(gson instanceof Gson) ? gson.toJson(items) : NBSGsonInstrumentation.toJson(gson, items));
                StorageManager.getInstance().getConfigDao().putBoolean(4, true);
                // post() runs the closing steps on this view's UI thread. If totalSizeText is
                // null, neither the message dialog nor this dialog is dismissed.
                TextView totalSizeText = SampleDownloadDialog.this.totalSizeText;
                if (totalSizeText != null) {
                  totalSizeText.post(new Runnable() {
                    public void run() {
                      messageDialog.dismiss();
                      notifyFinished(true);
                      dismiss();
                    }
                  });
                }
              }
            });
      }
    });
  }

  @Override
  public void onZipProgress(int percent) {
    if (zipPercentText != null) {
      // The percent is formatted through a string resource, and a literal % is appended; for
      // example, 42 becomes the formatted text for 42 followed by %.
      zipPercentText.setText(AppUtils.getFormattedString(StringRes.zipPercentFormat, percent) + "%");
    }
  }

  public final void notifyFinished(boolean success) {
  }
}
