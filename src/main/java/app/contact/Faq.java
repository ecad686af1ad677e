/*
 * Plain question-and-answer pair that Gson maps from the "question" and "answer" JSON keys.
 */
package app.contact;

import com.google.gson.annotations.SerializedName;

public class Faq {

    @SerializedName("question")
    private String question;

    @SerializedName("answer")
    private String answer;

    /**
     * Gson can build an instance through this no-argument constructor before filling the fields.
     */
    public Faq() {
        super();
    }

    /**
     * Copies the two string references from src; a null src throws NullPointerException.
     */
    public Faq(Faq src) {
        this.question = src.question;
        this.answer   = src.answer;
    }

    public Faq(String question, String answer) {
        this.question = question;
        this.answer   = answer;
    }

    public String getAnswer() {
        return this.answer;
    }

    public String getQuestion() {
        return this.question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

} /* Faq() */
