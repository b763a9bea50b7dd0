/*
 * Shared constants: OBD protocol names and detail strings for the protocol picker, plus the
 * website URI that the Custom Tabs connection pre-announces.
 */
package app.obd;

import android.net.Uri;

public abstract class ObdConstants {
    public static final String[] protocolNames = {"Automatic", "SAE J1850 PWM", "ISO 9141-2", "ISO 14230-4 KWP", "ISO 15765-4 CAN", "SAE J1939 CAN"};
    public static final String[] protocolDetails = {"Automatic protocol detection", "41.6 kbaud", "10.4 kbaud", "5 baud init, 10.4 kbaud", "5 baud init, 10.4 kbaud", "fast init, 10.4 kbaud", "11 bit ID, 500 kbaud", "29 bit ID, 500 kbaud", "11 bit ID, 250 kbaud", "29 bit ID, 250 kbaud", "29 bit ID, 250 kbaud"};

    public static final Uri websiteUri = Uri.parse("https://www.vehicle-app.example");
}
