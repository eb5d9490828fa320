/*
 * Shows the welcome layout and, when the user leaves by the begin button or the back key, saves
 * the analytics checkbox state under "enabled" in private "Analytics" preferences, then closes.
 */
package com.alvatix.timeuntil;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class InitialDialog extends Activity implements View.OnClickListener {
 
    Button beginButton;
    CheckBox analyticsCheckBox;
     
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        SharedPreferences analytics = getSharedPreferences("Analytics", MODE_PRIVATE);
        SharedPreferences.Editor editor = analytics.edit();
        editor.putBoolean("enabled", analyticsCheckBox.isChecked());
        // apply() writes to disk in the background, so closing does not wait for the save.
        editor.apply();
        
        finish();
    }     
     
    @Override
    public void onClick(View v) {
        // Reusing the back handler gives both exits the same save path.
        onBackPressed();
    }
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.welcomedialog); 

        beginButton = (Button) findViewById(R.id.beginBtn);
        beginButton.setOnClickListener(this);
        // The checkbox is looked up here, so onBackPressed depends on onCreate having run first.
        analyticsCheckBox = (CheckBox) findViewById(R.id.analyticsCheckBox);
     } 
}
