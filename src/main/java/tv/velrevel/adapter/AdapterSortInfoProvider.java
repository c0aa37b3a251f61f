/*
 * Reports whether an adapter's rows are grouped by letter, and where each letter's section starts.
 */
package tv.velrevel.adapter;

public interface AdapterSortInfoProvider {
    int getLetterPos(String letter);
    boolean isOrdered();
}
