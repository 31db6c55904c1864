/**
 * One question: the entry index and flag bit asked about, and the choices with the correct one
 * at answer.
 */
final class PageGroup {
    public KanjiEntry[] choices;
    public int answer;
    public int flag;
    public int entryIndex;

    public PageGroup() {
    }
}
