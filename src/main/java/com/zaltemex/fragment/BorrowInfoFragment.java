/*
 * Inflates the shared borrow-info layout and shows only its novice section, hiding the borrower
 * section. It loads no data and sets no listeners.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zaltemex.R;

/**
 * 新手标
 */
public class BorrowInfoFragment extends BaseFragment {

    // 新手标布局
    private LinearLayout noviceLayout;
    // 新手标详情布局
    private LinearLayout meLayout;
    // 新手标标志位
    private boolean visible = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_borrow_info, container, false);
        initViews(view);
        initListeners();
        return view;
    }

    @Override
    protected void initViews(View view) {
        // 新手标
        noviceLayout = (LinearLayout) view.findViewById(R.id.ll_novice_experience);
        // 新手标详情
        meLayout = (LinearLayout) view.findViewById(R.id.ll_me_fragment);

        // BorrowDetailFragment uses the same layout with the opposite visibility.
        noviceLayout.setVisibility(View.VISIBLE);
        meLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {

    }
}
