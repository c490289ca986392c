// Stand-in for the host platform's business event: its source text (a JSON array of the rows
// that raised it).
package kd.bos.bec.model;

public class KDBizEvent {

    private final String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
