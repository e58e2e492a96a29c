/*
 * Creates the SIP connection test page, shows its fragment as the whole content and starts the
 * test at once. Each change the fragment makes to the page's data becomes the activity's result,
 * and the fragment gets the page back through onGetPage.
 */
package com.beldanix.wizardpager.wizard.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.alnorex.ezmeetup.R;
import com.beldanix.wizardpager.wizard.model.ResultSipConnectionPage;

/**
 * Hosts the SIP connection test page and starts the test; the page's data is this activity's
 * result.
 */
public class SipConnectionTestActivity extends FragmentActivity implements PageFragmentCallbacks {

    private static final String KEY = "resultsipconnection";
    private ResultSipConnectionPage mPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPage = new ResultSipConnectionPage(getString(R.string.menu_wizard), new Runnable() {
            @Override
            public void run() {
                // Runs on each data change, and each setResult replaces the one before, so the
                // result holds the page's data as of the newest change.
                setResult(RESULT_OK, new Intent().putExtras(mPage.getData()));
            }
        });
        ResultSipConnectionFragment fragment = ResultSipConnectionFragment.create(KEY);
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // The commit above only schedules the add, so pending transactions are run here to attach
        // the fragment before startSipTest is called on it.
        getSupportFragmentManager().executePendingTransactions();
        fragment.startSipTest();
    }

    @Override
    public ResultSipConnectionPage onGetPage(String key) {
        // The key is ignored because only the one page is hosted.
        return mPage;
    }
}
