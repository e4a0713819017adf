package com.zaltemex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一组标的；标题为 "auto" 的是自动投标计划组。
 */
public class Survey {
    public String title;
    public List<BidItem> questions = new ArrayList<BidItem>();

    public void setTitle(String title) {
        this.title = title;
    }

    public void addQuestion(BidItem item) {
        questions.add(item);
    }

    public void clearQuestions() {
        questions.clear();
    }
}
