package com.soldelix.memory.teacher.ui.clazz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soldelix.memory.R;
import com.soldelix.tonot.uibase.PageFragment;

/**
 * Tab 1 ("Memory") of TeacherActivity, the class page. TeacherActivity only creates and shows it.
 */
public class ClassProgramFragment extends PageFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_class_program, container, false);
    }
}
