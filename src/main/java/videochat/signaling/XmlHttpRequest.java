/*
 * Requests a room token by POSTing JSON (the room id, a fixed username and the presenter role) to
 * host plus /createToken/. It returns the response body as a string. A malformed URL or an I/O
 * failure is printed and yields null, and the connection is disconnected in every case.
 */
package videochat.signaling;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class XmlHttpRequest {
    public static String execute(String host, String roomId) {
        String result = null;
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            URL url = new URL(host + "/createToken/");
            // Escape quotes and backslashes so the room id cannot break out of the JSON string
            String body = "{\"room\": \"" + String.valueOf(roomId).replace("\\", "\\\\").replace("\"", "\\\"") + "\", ";
            body += "\"username\": \"user\", ";
            body += "\"role\": \"presenter\" ";
            body += " }";

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Fixed-length streaming must be set before connect. The length is taken from the same
            // default-charset bytes that are written below, so the declared length matches the
            // body.
            connection.setFixedLengthStreamingMode(body.getBytes().length);
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.setRequestProperty("X-Request-With", "XMLHttpRequest");
            connection.connect();

            os = connection.getOutputStream();
            os.write(body.getBytes());
            os.flush();

            is = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            // Each byte read is appended as one char, so the result mirrors the raw bytes one to
            // one.
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }

            result = sb.toString();

            if (os != null) {
                os.close();
            }
            if (is != null) {
                is.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return result;
    }
}
