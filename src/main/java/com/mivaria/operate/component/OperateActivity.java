package com.mivaria.operate.component;

import com.mivaria.operate.support.app.AbsActivity;

/**
 * The SDK's page activity: shows the HtmlFragment its intent names (see HtmlFragment.Creator).
 */
public class OperateActivity extends AbsActivity {
}
