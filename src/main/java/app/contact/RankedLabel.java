/*
 * Plain value holder for a label with an optional detail, rank and weight. The numbers are boxed
 * Integers, so any value not given to a constructor stays null rather than 0.
 */
package app.contact;

public class RankedLabel {

    String label;

    String detail;

    Integer rank;

    Integer weight;

    public RankedLabel(String label) {
        this.label = label;
    }

    public RankedLabel(Integer rank) {
        this.rank = rank;
    }

    public RankedLabel(String label, Integer rank, String detail, Integer weight) {
        this.label = label;
        this.rank = rank;
        this.detail = detail;
        this.weight = weight;
    }

    public Integer getWeight() {
        return this.weight;
    }

    public String getDetail() {
        return this.detail;
    }

    public Integer getRank() {
        return this.rank;
    }

    public String getLabel() {
        return this.label;
    }
}
