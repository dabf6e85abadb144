/*
 * Shows the sign layout and lets three sections each switch between a short "more" view and a
 * detail view; onCreate must run first, since the toggle methods use the views it looks up, and
 * getBack closes the screen.
 */
package com.evnerel.edu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SignActivity extends Activity {

    private View howMore, ruleMore, getMore;
    private View howDetail, ruleDetail, getDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign);
        howMore = findViewById(R.id.how_more);
        howDetail = findViewById(R.id.how_detail);
        ruleMore = findViewById(R.id.rule_more);
        ruleDetail = findViewById(R.id.rule_detail);
        getMore = findViewById(R.id.get_more);
        getDetail = findViewById(R.id.get_detail);
    }

    public void getBack(View view) {
        finish();
    }

    /**
     * Decides by the "more" view alone: if it is GONE, it becomes visible and the detail hides; in
     * any other state, INVISIBLE included, the detail shows and "more" hides.
     */
    public void toggleHow(View view) {
        if (howMore.getVisibility() == View.GONE) {
            howMore.setVisibility(View.VISIBLE);
            howDetail.setVisibility(View.GONE);
        } else {
            howMore.setVisibility(View.GONE);
            howDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same switch as toggleHow, applied to the rule pair.
     */
    public void toggleRule(View view) {
        if (ruleMore.getVisibility() == View.GONE) {
            ruleMore.setVisibility(View.VISIBLE);
            ruleDetail.setVisibility(View.GONE);
        } else {
            ruleMore.setVisibility(View.GONE);
            ruleDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same switch again, applied to the get pair.
     */
    public void toggleGetGift(View view) {
        if (getMore.getVisibility() == View.GONE) {
            getMore.setVisibility(View.VISIBLE);
            getDetail.setVisibility(View.GONE);
        } else {
            getMore.setVisibility(View.GONE);
            getDetail.setVisibility(View.VISIBLE);
        }
    }
}
