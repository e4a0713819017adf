/*
 * Shows one loan's borrower profile, car details, and numbered risk-control and safety lists.
 * newInstance stores a type, and initViews hides the car block for type 120. A null loan object
 * switches showDetail to the no-permission layout. Otherwise showDetail builds both lists of up to
 * five items and writes all text on the UI thread. riskText and safetyText are rebuilt on each
 * call.
 */
package com.zaltemex.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltemex.R;

import org.json.JSONObject;

/**
 * 借款详情
 */
public class BorrowDetailFragment extends BaseFragment {

    // 新手标布局
    private LinearLayout noviceLayout;
    // 借款人介绍布局
    private LinearLayout meLayout;
    // 无权限布局
    private LinearLayout noPermissionLayout;
    /**
     * Car details block, hidden when borrowType is 120.
     */
    private LinearLayout carInfoLayout;
    /**
     * Risk-control section, hidden when risk1 is empty.
     */
    private LinearLayout riskLayout;
    /**
     * Safety section, hidden when safety1 is empty.
     */
    private LinearLayout safetyLayout;

    // 借款人姓名
    TextView borrowNameView;
    // 借款人收入
    TextView incomeView;
    // 借款人性别
    TextView sexView;
    // 行业
    TextView industryView;
    // 年龄
    TextView ageView;
    // 住房情况
    TextView housingView;
    // 婚姻状况
    TextView marriageView;
    // 车
    TextView carView;
    // 个人信息
    TextView borrowerInfoView;
    // 车型
    TextView carModelView;
    // 车况
    TextView carStatusView;
    // 车龄
    TextView carUseAgeView;
    // 有无违章
    TextView illegalView;
    // 行驶里程
    TextView kilometersView;
    // 风控措施
    TextView riskTipView;
    // 安全保障
    TextView safetyTipView;
    /**
     * These are built in showDetail and read later inside its Runnable.
     */
    StringBuffer riskText;
    StringBuffer safetyText;
    private int borrowType;

    // 新手标详情页标志位
    private boolean visible = true;

    /**
     * The type reaches the fragment only through these arguments. initViews reads it back and
     * hides the car block for 120.
     */
    public static BorrowDetailFragment newInstance(int type) {
        BorrowDetailFragment fragment = new BorrowDetailFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_borrow_info, container, false);
        initViews(view);
        initListeners();
        return view;
    }

    @Override
    protected void initViews(View view) {
        borrowType = getArguments().getInt("type");
        // 新手标
        noviceLayout = (LinearLayout) view.findViewById(R.id.ll_novice_experience);
        // 车贷车辆信息布局
        carInfoLayout = (LinearLayout) view.findViewById(R.id.ll_car_info);
        // 借款人介绍
        meLayout = (LinearLayout) view.findViewById(R.id.ll_me_fragment);
        // 无权限
        noPermissionLayout = (LinearLayout) view.findViewById(R.id.ll_no_permisson);
        // 风控措施
        riskLayout = (LinearLayout) view.findViewById(R.id.ll_fengkong);
        // 安全保障
        safetyLayout = (LinearLayout) view.findViewById(R.id.ll_anquanbaozhang);

        // The borrower section is shown and the novice section hidden whatever the type.
        // BorrowInfoFragment inflates the same layout with the opposite visibility.
        noviceLayout.setVisibility(View.GONE);
        meLayout.setVisibility(View.VISIBLE);
        // 借款人姓名
        borrowNameView = (TextView) view.findViewById(R.id.tv_borrow_name);
        // 借款人收入
        incomeView = (TextView) view.findViewById(R.id.tv_borrower_income);
        // 借款人性别
        sexView = (TextView) view.findViewById(R.id.tv_borrower_sex);
        // 行业
        industryView = (TextView) view.findViewById(R.id.tv_borrower_industry);
        // 年龄
        ageView = (TextView) view.findViewById(R.id.tv_borrower_age);
        // 住房情况
        housingView = (TextView) view.findViewById(R.id.tv_borrower_housing);
        // 婚姻状况
        marriageView = (TextView) view.findViewById(R.id.tv_borrower_marrage);
        // 车
        carView = (TextView) view.findViewById(R.id.tv_borrower_car);
        // 个人信息
        borrowerInfoView = (TextView) view.findViewById(R.id.tv_borrower_info);
        // 车龄
        carUseAgeView = (TextView) view.findViewById(R.id.tv_car_use_age);
        // 车型
        carModelView = (TextView) view.findViewById(R.id.tv_car_model);
        // 车况
        carStatusView = (TextView) view.findViewById(R.id.tv_car_situation);
        // 有无违章
        illegalView = (TextView) view.findViewById(R.id.tv_car_has_illegal);
        // 行驶里程
        kilometersView = (TextView) view.findViewById(R.id.tv_car_driving_kilometers);
        // 风控措施
        riskTipView = (TextView) view.findViewById(R.id.tv_tip_fengkong);
        // 安全保障
        safetyTipView = (TextView) view.findViewById(R.id.tv_tip_safe);

        // 类型为120时隐藏车辆信息
        if (borrowType == 120)
            carInfoLayout.setVisibility(View.GONE);
    }

    @Override
    protected void initListeners() {
    }

    /**
     * 显示借款详情
     */
    public void showDetail(final JSONObject borrow) {
        // One catch with an empty body covers the whole method, so a failure partway leaves the
        // layouts in whatever state they had reached.
        try {
            if (borrow == null) {
                // A null loan object swaps the borrower section for the no-permission layout, and
                // no text is filled.
                noPermissionLayout.setVisibility(View.VISIBLE);
                meLayout.setVisibility(View.GONE);
            } else {
                riskText = new StringBuffer();
                safetyText = new StringBuffer();
                // 风控措施
                if (!TextUtils.isEmpty(borrow.optString("risk1"))) {
                    riskText.append("(1) ");
                    riskText.append(borrow.optString("risk1"));
                    riskText.append("\n");
                } else {
                    // Only an empty risk1 hides the section. The risk2 to risk5 checks below are
                    // still made but never show it again.
                    riskLayout.setVisibility(View.GONE);
                }
                // Each item keeps the number of its key, not its position. With only risk1 "a" and
                // risk3 "c", the text is "(1) a\n(3) c\n".
                if (!TextUtils.isEmpty(borrow.optString("risk2"))) {
                    riskText.append("(2) ");
                    riskText.append(borrow.optString("risk2"));
                    riskText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("risk3"))) {
                    riskText.append("(3) ");
                    riskText.append(borrow.optString("risk3"));
                    riskText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("risk4"))) {
                    riskText.append("(4) ");
                    riskText.append(borrow.optString("risk4"));
                    riskText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("risk5"))) {
                    riskText.append("(5) ");
                    riskText.append(borrow.optString("risk5"));
                    riskText.append("\n");
                }
                // 安全保障
                if (!TextUtils.isEmpty(borrow.optString("safety1"))) {
                    safetyText.append("(1) ");
                    safetyText.append(borrow.optString("safety1"));
                    safetyText.append("\n");
                } else {
                    // The same rule holds for safety. An empty safety1 hides the section while
                    // safety2 to safety5 are still appended.
                    safetyLayout.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(borrow.optString("safety2"))) {
                    safetyText.append("(2) ");
                    safetyText.append(borrow.optString("safety2"));
                    safetyText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("safety3"))) {
                    safetyText.append("(3) ");
                    safetyText.append(borrow.optString("safety3"));
                    safetyText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("safety4"))) {
                    safetyText.append("(4) ");
                    safetyText.append(borrow.optString("safety4"));
                    safetyText.append("\n");
                }
                if (!TextUtils.isEmpty(borrow.optString("safety5"))) {
                    safetyText.append("(5) ");
                    safetyText.append(borrow.optString("safety5"));
                    safetyText.append("\n");
                }
                // trim drops the last item's trailing newline, so "(1) a\n" becomes "(1) a". The
                // two lists are set as hints, which a TextView shows only while its text is empty.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 借款人姓名
                        borrowNameView.setText(borrow.optString("jkr_name"));
                        // 借款人收入
                        incomeView.setText(borrow.optString("jkr_income"));
                        // 借款人性别
                        sexView.setText(borrow.optString("jkr_sex"));
                        // 行业
                        industryView.setText(borrow.optString("jkr_industry"));
                        // 年龄
                        ageView.setText(borrow.optString("jkr_age"));
                        // 住房情况
                        housingView.setText(borrow.optString("jkr_house"));
                        // 婚姻状况
                        marriageView.setText(borrow.optString("jkr_marry"));
                        // 车
                        carView.setText(borrow.optString("jkr_car"));
                        // 个人信息
                        borrowerInfoView.setText(borrow.optString("jkr_desc"));
                        // 车型
                        carModelView.setText(borrow.optString("car_model"));
                        // 车况
                        carStatusView.setText(borrow.optString("car_status"));
                        // 车龄
                        carUseAgeView.setText(borrow.optString("car_year"));
                        // 有无违章
                        illegalView.setText(borrow.optString("car_illegal"));
                        // 行驶里程
                        kilometersView.setText(borrow.optString("car_travel"));
                        // 风控措施
                        riskTipView.setHint(riskText.toString().trim());
                        // 安全保障
                        safetyTipView.setHint(safetyText.toString().trim());
                    }
                });
            }
        } catch (Exception e) {
        }
    }

}
