/**
 * Narrows a PackIndex lookup. Every caller passes null and lookup does not read it.
 */
final class SearchFilter
{
}
