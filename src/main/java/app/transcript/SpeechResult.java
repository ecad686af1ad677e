/*
 * Gson model for one recognition result. It holds the candidate alternatives, which are null when
 * the JSON omits "alternatives".
 */
package app.transcript;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpeechResult {

    @SerializedName("alternatives")
    @Expose
    private List<SpeechAlternative> alternatives = null;

    public List<SpeechAlternative> getAlternatives() {
        return alternatives;
    }

    public void setAlternatives(List<SpeechAlternative> alternatives) {
        this.alternatives = alternatives;
    }

}
