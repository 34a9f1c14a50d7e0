/*
 * Stand-in for the DIBS card-payment SDK, which cannot be had here. The app only takes this
 * class's class loader; the payment pages are loaded in a WebView.
 */
package dk.dibs.android.library;

/**
 * Empty: no member of the SDK's class is used.
 */
public class DibsPayment
{
}
