/*
 * Runnable that hands a finished FeatureItemTask's filled item and group id back to the view.
 */
package com.soldelix.bizteacher.ui.guide.fragment.group;

class FeatureItemReturnTask implements Runnable {
  final FeatureItemTask task;

  FeatureItemReturnTask(FeatureItemTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.presenter.getView().onFeatureItemReturn(task.item, task.groupId);
  }
}
