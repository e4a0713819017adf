/*
 * Plain data holder for one bid-like record, with public mutable fields and no logic, so any
 * screen fills or reads it directly. Rates, terms and ids are Strings, while amounts and progress
 * are doubles. The later field groups are filled only on the screens named above them, so
 * elsewhere they keep their defaults of null or 0.
 */
package com.zaltemex.model;

/**
 * 一个标的、债权转让或自动投标计划，也被还款计划和匹配列表借用。每个值只有一个字段。
 */
public class BidItem {
    public String type;             // "normal" / "debt" / "auto"
    public String id;
    public String name;
    public String status;
    public String apr;              // 年化利率（不含加息）
    public String bonusApr;         // 加息
    public String isDay;            // 空或 "0" 期限按月，否则按天
    public String timeLimit;        // 期限（月）
    public String timeLimitDay;     // 期限（天）
    public double account;          // 借款总额
    public double soldAccount;      // 已投金额
    public double progress;         // 进度（百分比）
    /**
     * Seconds, the unit DateUtils takes directly.
     */
    public long verifyTime;         // 初审时间（秒）
    public long validTime;          // 募集天数（债权列表中为截止时间，秒）
    public String pwd;
    public String noteLeft;
    public String noteRight;
    public int isUse;
    public int lock;
    public int term;                // 自动投标计划的封闭期（天）

    // BidInfoActivity
    public double creditPrice;
    public double progressRate;
    public long buyEndTime;
    public double sellFee;
    /**
     * Milliseconds, unlike the second-based times here, so divide by 1000 before handing it to
     * DateUtils.
     */
    public long outTime;            // 开标时间（毫秒），-1 为无
    public String tradePwd;

    // CreditorChangeActivity
    public long fullVerifyTime;
    public long addTime;
    public String bidPwd;

    // PaybackPlanFragment
    public String period;
    public long repayTime;

    // AutoBidMatchFragment
    public String borrowName;
    public String repaymentAccount;
    public String borrowStatus;
}
