/*
 * Pairs a codec name with a priority that Gson reads and writes under the JSON keys codec_name and
 * codec_priority.
 */
package app.contact;

import com.google.gson.annotations.SerializedName;

public class CodecConfig {
    @SerializedName("codec_name")
    private String codecName;

    @SerializedName("codec_priority")
    private int codecPriority;

    public CodecConfig() {
    }

    /**
     * Copy constructor; the fields are an int and an immutable String, so the copy shares nothing
     * mutable with from.
     */
    public CodecConfig(CodecConfig from) {
        this.codecName = from.codecName;
        this.codecPriority = from.codecPriority;
    }

    public CodecConfig(String codecName, int codecPriority) {
        this.codecName = codecName;
        this.codecPriority = codecPriority;
    }

    public String getCodecName() {
        return codecName;
    }

    public int getCodecPriority() {
        return codecPriority;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public void setCodecPriority(int codecPriority) {
        this.codecPriority = codecPriority;
    }
}
