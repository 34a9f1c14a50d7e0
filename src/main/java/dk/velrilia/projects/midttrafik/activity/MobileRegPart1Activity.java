/*
 * First step of phone number registration, also used for reactivation when the "reactivate" extra
 * is true, which swaps the image and texts. Typing is formatted, and the continue button is
 * enabled at eight or more characters. Pressing it sends only the digits to registerMsisdn, whose
 * reply arrives in onRegisterResponse. A return code of -1 opens MobileRegPart2Activity for
 * request code 1, and when that returns this activity finishes.
 */
package dk.velrilia.projects.midttrafik.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrilia.ticketappframework.services.mticket.mTicketInterface;
import com.velrilia.ticketappframework.services.mticket.mTicketRegisterResponse;

import dk.velrilia.projects.midttrafik.AppFonts;
import dk.velrilia.projects.midttrafik.MobilbilletterApplication;
import dk.velrilia.projects.midttrafik.R;
import dk.velrilia.projects.midttrafik.errorhandler.ErrorHandler;
import dk.velrilia.projects.midttrafik.utils.Logger;


public class MobileRegPart1Activity extends Activity {

    Logger logger;
    private EditText inputField;
    private Button btn;
    private boolean reactivate;

    Handler onRegisterResponse = new Handler() {
        public void handleMessage(Message m) {
            mTicketRegisterResponse response = (mTicketRegisterResponse) m.obj;

            // Only a response ErrorHandler leaves unhandled (false return) is checked here: -1
            // counts as success, and any other code is shown with its error message.
            if(!ErrorHandler.handleMTicketResponse(response, MobileRegPart1Activity.this, ErrorHandler.HANDLE_ALL)) {
                if(response.getReturnCode() != -1) {
                    ErrorHandler.launchFancyAlertWithErrorCode(response.getReturnCode(), "Fejl", response.getErrorMsg(), MobileRegPart1Activity.this);
                } else {
                    Intent intent = new Intent(MobileRegPart1Activity.this, MobileRegPart2Activity.class);
                    intent.putExtra("reactivate", reactivate);
                    // Request code 1 brings the outcome back to onActivityResult; the reactivate
                    // flag is carried on to the next step.
                    startActivityForResult(intent, 1);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A missing key also gives false, the same as no extras at all.
            reactivate = extras.getBoolean("reactivate");
        } else {
            reactivate = false;
        }

        setContentView(R.layout.mobile_reg_part_1);

        logger = new Logger(this);
        logger.info("onCreate");

        // Input & button w/ fonts & sizes.
        btn = ((Button)findViewById(R.id.reg1_button_continue));
        btn.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));
        btn.setTextSize(getResources().getDimension(R.dimen.global_button_text_size));
        inputField = (EditText) findViewById(R.id.reg1_input_phone);
        inputField.setTypeface(AppFonts.fonts.get("ConduitITCStdMedium"));

        // format the entered number and enable the button once it is long enough.
        inputField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        inputField.addTextChangedListener(textWatcher);

        TextView tv = ((TextView) findViewById(R.id.reg1_text_part_status));
        tv.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        tv = ((TextView) findViewById(R.id.reg1_text_1));
        tv.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        tv = ((TextView) findViewById(R.id.reg1_text_2));
        tv.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));
        tv = ((TextView) findViewById(R.id.reg1_text_3));
        tv.setTypeface(AppFonts.fonts.get("ConduitITCStdLight"));

        if(reactivate) {
            findViewById(R.id.reg1_reactivate_img).setVisibility(View.VISIBLE);
            findViewById(R.id.reg1_title_img).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.reg1_text_part_status)).setText(getString(R.string.rereg1_text_part_status));
            ((TextView) findViewById(R.id.reg1_text_1)).setText(getString(R.string.rereg1_text_1));
            ((TextView) findViewById(R.id.reg1_text_2)).setText(getString(R.string.rereg1_text_2));
            ((TextView) findViewById(R.id.reg1_text_3)).setText(getString(R.string.rereg1_text_3));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1) {
            // Result code 2 starts part 2 again as a plain start, not for a result. Any result for
            // code 1 then finishes this screen, so going back from the new part 2 skips it.
            if(resultCode == 2) {
                Intent intent = new Intent(MobileRegPart1Activity.this, MobileRegPart2Activity.class);
                startActivity(intent);
            }

            finish();
        }
    }

    /**
     * Keeps only characters Character.isDigit accepts, which includes non-ASCII digits: "+45
     * 12-34" becomes "451234", text without digits becomes an empty string, and null returns null.
     */
    private String getOnlyNumerics(String text) {

        if (text == null) {
            return null;
        }

        StringBuffer strBuff = new StringBuffer();
        char c;

        for (int i = 0; i < text.length(); i++) {
            c = text.charAt(i);

            if (Character.isDigit(c)) {
                strBuff.append(c);
            }
        }
        return strBuff.toString();
    }

    public void onButtonClicked(View v) {
        Editable input = inputField.getText();
        mTicketInterface mTicket = ((MobilbilletterApplication)getApplication()).mTicket;
        // There is no length check here; the enabled state set by the watcher is the only gate,
        // and the reply is delivered through the onRegisterResponse handler.
        mTicket.registerMsisdn(getOnlyNumerics(input.toString()), onRegisterResponse);
    }

    TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {

            // The length counts every character, including any spaces or dashes the formatting
            // watcher inserted, so eight characters may hold fewer than eight digits.
            if (s.length() >= 8) {
                btn.setEnabled(true);
            } else {
                btn.setEnabled(false);
            }
        }
    };
}
