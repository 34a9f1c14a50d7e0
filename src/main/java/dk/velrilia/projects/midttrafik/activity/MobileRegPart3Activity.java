/*
 * Final registration screen, started for result by MobileRegPart2Activity. It only styles its
 * texts and buttons and offers two ways on: closing with result 1, which part 2 forwards to its
 * own caller, or opening the stored cards list.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.R;

public class MobileRegPart3Activity extends Activity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mobile_reg_part_3);
        
        // Fonts
        ((TextView)findViewById(R.id.reg3_text_part_status)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        ((TextView)findViewById(R.id.reg3_text_1)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        ((TextView)findViewById(R.id.reg3_text_2)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        
        Button btn = (Button)findViewById(R.id.reg3_button_continue);
        btn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        btn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
        // btn is reused for the second button; the first button keeps the styling set above.
        btn = (Button)findViewById(R.id.reg3_button_payment);
        btn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        btn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
    }
    
    public void onContinue(View v) {
        this.setResult(1);
        this.finish();
    }
    
    public void onPayment(View v) {
        Intent intent = new Intent(this, StoredCardsListActivity.class);
        intent.putExtra("myCards", true);
        
        // With CLEAR_TOP and SINGLE_TOP, an existing StoredCardsListActivity in the task is
        // brought forward and receives the intent through onNewIntent, and the activities above it
        // are finished; otherwise a new one starts. No result is set on this path.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        startActivity(intent);
    }
    
}
