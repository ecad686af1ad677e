package app.transcript;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a SpeechRequest as JSON to the speech recognition service and hands back the service's
 * JSON answer (the shape of SpeechResponse). The service address is the setting named by
 * SERVICE_URL_PROPERTY; without it nothing is sent and there is no transcript.
 */
public class SpeechEncoder {

    public static final String SERVICE_URL_PROPERTY = "speech.service.url";

    /**
     * The answer text, or null when no service is set up. A refusal from the service (a status
     * other than 2xx) or a network failure throws IOException.
     */
    public String encode(SpeechRequest request) throws IOException {
        String serviceUrl = System.getProperty(SERVICE_URL_PROPERTY);
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            return null;
        }
        byte[] body = new Gson().toJson(request).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("speech service answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    text.write(buffer, 0, read);
                }
                return new String(text.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
