/*
 * Receives the results of a data report load: the class name, the item list, or a failure.
 */
package com.soldelix.bizteacher.ui.datareport;

import com.soldelix.bizteacher.model.DataReportItem;

import java.util.ArrayList;

public interface DataReportView {
    void loadClassName(String name);

    void loadDataFail();

    void loadDataSuccess(ArrayList<DataReportItem> arrayList);
}
