package com.beldanix.wizardpager.wizard.ui;

import com.beldanix.wizardpager.wizard.model.ResultSipConnectionPage;

/**
 * Implemented by the activity that hosts a wizard page fragment: hands it its page by key.
 */
public interface PageFragmentCallbacks {
    ResultSipConnectionPage onGetPage(String key);
}
