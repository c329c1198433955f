package com.dalbenor.emulib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

/**
 * TV launcher screen: holds TVFragment. Results of activities started through the activity (the
 * emulator, run by FCFactory) and permission answers are handed on to the fragment.
 */
public class TVActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(android.R.id.content, new TVFragment()).commit();
    }

    private Fragment fragment() {
        return getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragment() != null)
            fragment().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (fragment() != null)
            fragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
