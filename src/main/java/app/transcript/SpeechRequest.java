package app.transcript;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a transcription request for one voicemail recording: the recognition settings
 * (AMR audio at 8 kHz, US English, as the voicemail server records it) and the audio itself as
 * Base64 text.
 */
public class SpeechRequest {

    public static class Config {
        @SerializedName("encoding")
        @Expose
        String encoding = "AMR";
        @SerializedName("sampleRateHertz")
        @Expose
        int sampleRateHertz = 8000;
        @SerializedName("languageCode")
        @Expose
        String languageCode = "en-US";
    }

    public static class Audio {
        @SerializedName("content")
        @Expose
        String content;
    }

    @SerializedName("config")
    @Expose
    private Config config = new Config();
    @SerializedName("audio")
    @Expose
    private Audio audio = new Audio();

    /**
     * Sets the Base64 audio content and returns this request.
     */
    public SpeechRequest build(CharSequence base64Audio) {
        audio.content = base64Audio == null ? null : base64Audio.toString();
        return this;
    }
}
