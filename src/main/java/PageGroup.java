/**
 * A holder of pages with public offset, length and count fields, none of them checked.
 */
final class PageGroup {
    public KanjiEntry[] pages;
    public int offset;
    public int length;
    public int count;

    public PageGroup() {
    }
}
