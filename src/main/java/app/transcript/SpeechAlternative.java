/*
 * Gson model for one recognition alternative, holding a transcript text and its confidence score.
 * Confidence is a boxed Double, so it is null when the JSON omits it.
 */
package app.transcript;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpeechAlternative {

    @SerializedName("confidence")
    @Expose
    private Double confidence;
    @SerializedName("transcript")
    @Expose
    private String transcript;

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public String getTranscript() {
        return transcript;
    }

    public void setTranscript(String transcript) {
        this.transcript = transcript;
    }

}
