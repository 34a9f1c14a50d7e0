/*
 * Second step of mobile registration: the user types a four-character activation code, and it is
 * sent to the mTicket service through activateWithToken, with onActivationResponse as the reply
 * handler. On a successful reply the screen either opens MobileRegPart3Activity for result with
 * request code 1 or, when started with the "reactivate" extra, finishes at once with result 1.
 * Whatever part 3 returns is passed on unchanged as this activity's own result, so the caller sees
 * one outcome for the whole flow.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketActivationResponse;
import com.velrilia.ticketappframework.services.mticket.mTicketInterface;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.utils.Logger;

/**
 * The regstration activation screen
 *
 */
public class MobileRegPart2Activity extends Activity {
    
    private EditText inputField;
    private Button btn;
    /**
     * Set from the "reactivate" extra. When true, it swaps the title image and status text, and a
     * successful activation finishes here instead of going on to part 3.
     */
    private boolean reactivate;
    
    Logger logger;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean yields false when the key is absent, so extras without it count as a
            // first-time registration.
            reactivate = extras.getBoolean("reactivate");
        } else {
            reactivate = false;
        }
    
        setContentView(R.layout.mobile_reg_part_2);
        logger = new Logger(this);
        logger.info("onCreate");

        // Fonts
        btn = (Button)findViewById(R.id.reg2_button_continue);
        btn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        btn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
        
        inputField = (EditText)findViewById(R.id.reg2_input_otp);
        // The watcher touches btn, so btn must be looked up above before the listener is
        // registered.
        inputField.addTextChangedListener(textWatcher);
        inputField.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        
        ((TextView)findViewById(R.id.reg2_text_part_status)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        ((TextView)findViewById(R.id.reg2_text_1)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        ((TextView)findViewById(R.id.reg2_text_2)).setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        
        if (reactivate) {
            ((ImageView)findViewById(R.id.reg2_title_img)).setImageResource(R.drawable.genaktivering);
            ((TextView)findViewById(R.id.reg2_text_part_status)).setText(getString(R.string.rereg2_text_part_status));
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the part 3 screen started after a successful activation. Its result
        // code is forwarded and this screen closes: 1 from its continue button, or the platform's
        // cancelled code when the user backs out.
        if (requestCode == 1) {
            this.setResult(resultCode);
            this.finish();
        }
    }
    
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {
            // Enables the button from four characters upward. Longer input still enables it but is
            // rejected on click, because onButtonClicked requires exactly four.
            if (s.length() >= 4) {
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }
        }
    };
    
    public void onButtonClicked(View v) {
        Editable input = inputField.getText();
        // For example "12345" passes the watcher but fails here, so an alert is shown instead of
        // calling the service.
        if (input.length() != 4) {
            ErrorHandler.launchFancyAlertWithoutErrorCode("Forkert aktiveringskode", getString(R.string.activationcodeshouldbefour), this);
        } else {
            mTicketInterface mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
            mTicket.activateWithToken(input.toString(), onActivationResponse);
        }
    }
    
    Handler onActivationResponse = new Handler() {
        @Override
        public void handleMessage(Message m) {
            mTicketActivationResponse response = (mTicketActivationResponse)m.obj;
            // When handleMTicketResponse returns true, the error handler has already dealt with
            // the reply and nothing more happens. Otherwise a return code other than -1 is shown
            // as an error, and -1 is treated as success.
            if (!ErrorHandler.handleMTicketResponse(response, MobileRegPart2Activity.this, ErrorHandler.HANDLE_ALL)) {
                if (response.getReturnCode() != -1) {
                    ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), MobileRegPart2Activity.this);
                } else {
                    if (!reactivate) {
                        Intent intent = new Intent(MobileRegPart2Activity.this, MobileRegPart3Activity.class);
                        // Request code 1 ties the result back to onActivityResult above.
                        MobileRegPart2Activity.this.startActivityForResult(intent, 1);
                    } else {
                        MobileRegPart2Activity.this.setResult(1);
                        MobileRegPart2Activity.this.finish();
                    }
                }
            }
        }
    };
    
}
