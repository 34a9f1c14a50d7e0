package dk.velrilia.projects.midttrafik.errorhandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import com.velrilia.ticketappframework.services.mticket.mTicketBaseResponse;

import dk.velrilia.projects.midttrafik.activity.MobileRegPart1Activity;

/**
 * Static helpers that turn service return codes into navigation or alert dialogs. A null Activity
 * is tolerated, and nothing is shown.
 */
public class ErrorHandler {
    public static final String DEFAULT_ERROR_HEADER_MSG = "Fejl";
    public static final int HANDLE_ALL      = 0;
    public static final int HANDLE_ONLYAUTH = 1;
    
    /**
     * Handling of generic, mTicketBaseResponse-based service responses.
     * <p/>
     * Should be called when a mTicketBaseResponse has been received from the server
     * or omega.
     * <p/>
     * This method will show a fancy alert with a OK button to dismiss the alert and the alert will not trigger
     * any code when it is dismissed.
     *
     * @param response the mTicketBaseResponse-type object, should never be null
     * @return        false if the parameted respose did not request handling by this method, true otherwise.
     */
    public static boolean handleMTicketResponse(mTicketBaseResponse response, Activity callee, int handlingMode) {
        boolean handled = true;
        boolean handleAll = true;
        
        // Any mode other than HANDLE_ONLYAUTH behaves as HANDLE_ALL.
        if (handlingMode == HANDLE_ONLYAUTH) {
            handleAll = false;
        }
        
        // A return code of -1 is never handled here; false tells the caller to deal with it.
        if (response.getReturnCode() != -1) {
            // these codes send the user back to the mobile registration
            if (response.getReturnCode() == 1005 || response.getReturnCode() == 1013 ||
            		response.getReturnCode() == 1027) {
                    // With a null callee the registration screen is not opened, yet the response
                    // still counts as handled and true is returned.
                    if(callee != null) {
                        Intent intent = new Intent(callee, MobileRegPart1Activity.class);
                        intent.putExtra("reactivate",true);
                        callee.startActivity(intent);
                    }
            } else {            	
                // Only 1006 gets an alert, and only in handle-all mode. In HANDLE_ONLYAUTH mode it
                // falls through and false is returned.
                if (handleAll && response.getReturnCode() == 1006) {
                    launchFancyAlertWithErrorCode(response.getReturnCode(), DEFAULT_ERROR_HEADER_MSG, response.getErrorMsg(), callee);
                } else {
                    handled = false;
                }                
            }
        } else {
            handled = false;
        }        
        return handled;
    }

    /**
     * Single OK button with no callback.
     */
    public static void launchFancyAlertWithoutErrorCode(String title, String msg, Activity callee) {
        launchFancyAlertWithoutErrorCode(title, msg, callee, null);
    }

    /**
     * Launches a "fancy" alert with a message and a button labeled 'OK'.
     * <p/>
     * The alert can optionally also keep track of when it is closed by specifying a Handler
     * which will then get an empty message posted (msg.what == 0) once the alert is dismissed via it's button.
     *
     * @param msg             the alert message text
     * @param callee          Activity from where the alert is launched
     * @param closureCallback if specified, an empty message will be dispatched to this handler once the alert is dismissed
     */
    public static void launchFancyAlertWithoutErrorCode(String title, String msg, Activity callee, final Handler closureCallback) {
        launchFancyAlertWithoutErrorCode(title, msg, callee, "OK", closureCallback, null, null);
    }

    /**
     * The yes text goes on the negative button and the no text on the positive one. Handlers get a
     * message only on a button click, not when the dialog is cancelled another way.
     */
    public static void launchFancyAlertWithoutErrorCode(String title, String msg, Activity callee, String btnYesText, final Handler btnYesHandler, String btnNoText, final Handler btnNoHandler) {
        if (callee != null) {
            try {
            		
            		AlertDialog dialog;
            		
            		// Whether a second button appears depends on btnNoHandler, not on btnNoText.
            		// Without a no handler, btnNoText is ignored.
            		if (btnNoHandler == null) {            		
            			// SHOW ONLY A YES BTN
            			dialog = new AlertDialog.Builder(callee)
										.setTitle(title)
		                                .setMessage(msg)
		                                .setNegativeButton(btnYesText, new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int whichButton) {
		                                        if (btnYesHandler != null) {
		                                            btnYesHandler.sendEmptyMessage(0);
		                                        }
		                                        dialog.dismiss();
		                                    }
		                                })	
		                                .create();
            		} else {
            			// SHOW A YES AND AN NO BTN
            			dialog = new AlertDialog.Builder(callee)
            											.setTitle(title)
						                                .setMessage(msg)
						                                .setNegativeButton(btnYesText, new DialogInterface.OnClickListener() {
						                                    public void onClick(DialogInterface dialog, int whichButton) {
						                                        if (btnYesHandler != null) {
						                                            btnYesHandler.sendEmptyMessage(0);
						                                        }
						                                        dialog.dismiss();
						                                    }
						                                })
						                                .setPositiveButton(btnNoText,  new DialogInterface.OnClickListener() {
						                                    public void onClick(DialogInterface dialog, int whichButton) {
						                                        if (btnNoHandler != null) {
						                                        	btnNoHandler.sendEmptyMessage(0);
						                                        }
						                                        dialog.dismiss();
						                                    }
						                                }) 
						                                .create();
            		}
            		
                // Ties the dialog to the activity that launched it.
                dialog.setOwnerActivity(callee);
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // the activity's window is no longer valid, so the alert is skipped
            }
        }
    }

    /**
     * Launches a "fancy" alert with both a message and an error code attached to it. A
     * button labeled 'OK' will be shown which to dismiss the alert.
     *
     * @param errorCode a code identifying the error
     * @param msg       the alert message text
     * @param callee    Activity from where the alert is launched
     */
    public static void launchFancyAlertWithErrorCode(int errorCode, String title, String msg, Activity callee) {
        if (callee != null) {
            try {
                // The title is prefixed with the code, e.g. code 1006 and "Fejl" give "1006 Fejl".
                AlertDialog dialog = new AlertDialog.Builder(callee)
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            // Nothing to do here; an AlertDialog button click closes the dialog by
                            // itself.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setTitle(errorCode + " " + title)
                        .setMessage(msg)
                        .create();
                dialog.setOwnerActivity(callee);
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                // the activity's window is no longer valid, so the alert is skipped
            }
        }
    }

}
