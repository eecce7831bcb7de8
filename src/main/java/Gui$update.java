/*
 * Checks in the background whether a newer build of the MIDlet exists, and if so shows a page with
 * the download link. run sends the installed MIDlet-Version to the update endpoint through fetch.
 * fetch returns either the response body or a string beginning with "ERR", so run needs only one
 * string check to tell a failure from a reply. The reply is compared directly against the
 * installed version string.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

class Gui$update implements Runnable {
    private final Gui gui;

    Gui$update(Gui gui) {
        this.gui = gui;
    }

    public void run() {
        // getAppProperty reads this attribute from the application descriptor or manifest, and the
        // value is sent as the v query parameter.
        String version = Login.main.getAppProperty("MIDlet-Version");
        String newVersion;

        try {
            // No page is shown when the server returns the same version, or when fetch reported
            // any failure as an ERR string.
            if ((newVersion = fetch("http://app-server.example/api/update.php?v=" + version)).equals(version) || newVersion.startsWith("ERR")) {
                return;
            }

            new Page("Update", "<p>A new version (" + newVersion + ") is available. <a href=\"" + "http://app-server.example/app.jad" + "\">Update</a>?</p>", this.gui);
        } catch (IOException e) {
        }
    }

    private static String fetch(String url) throws IOException {
        HttpConnection connection = null;
        InputStream inputStream = null;
        StringBuffer buffer = new StringBuffer();
        String returnValue = null;

        try {
            try {
                // The third argument asks for timeout exceptions, so a stalled server raises an
                // exception instead of blocking this thread indefinitely.
                connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            } catch (SecurityException e) {
                return "ERR " + e.getMessage();
            }

            connection.setRequestMethod(HttpConnection.GET);
            int responseCode;
            // Any status other than 200, redirects included, is reported as an ERR string rather
            // than followed.
            if ((responseCode = connection.getResponseCode()) != 200) {
                returnValue = "ERR HTTP " + responseCode + " Error";
                return returnValue;
            }

            inputStream = connection.openInputStream();
            if (inputStream == null) {
                returnValue = "ERR No Response";
                return returnValue;
            }

            int ch = 0;

            // Each byte is appended as one char, so the body is read as single-byte text.
            while ((ch = inputStream.read()) != -1) {
                buffer.append((char) ch);
            }

            returnValue = buffer.toString();
        } catch (ClassCastException e) {
            returnValue = "ERR " + e.getMessage();
        } catch (SecurityException e) {
            returnValue = "ERR Connection permission error";
        } catch (IllegalArgumentException e) {
            returnValue = "ERR No working internet connection";
        } catch (IOException e) {
            returnValue = "ERR Connection error";
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }

            if (connection != null) {
                connection.close();
            }
        }

        return returnValue;
    }
}
