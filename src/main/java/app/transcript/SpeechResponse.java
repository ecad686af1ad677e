/*
 * Gson model for the top of a speech recognition reply. It holds a list of results and stays null
 * when the JSON has no "results" field.
 */
package app.transcript;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpeechResponse {

    @SerializedName("results")
    @Expose
    private List<SpeechResult> results = null;

    public List<SpeechResult> getResults() {
        return results;
    }

    public void setResults(List<SpeechResult> results) {
        this.results = results;
    }

}
