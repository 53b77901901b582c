package com.soldelix.bizteacher.ui.mix;

/**
 * 页面选中监听
 */
public interface PageSelectionListener {
    void onPageSelected(int position);//位置

    /**
     * Index of the current selection, paired with onPageSelected.
     */
    int getSelectedIndex();//选中的index

    int getType();//类型

}
